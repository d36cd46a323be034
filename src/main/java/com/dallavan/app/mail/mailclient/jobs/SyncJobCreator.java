/*
 * Maps a job tag to a new job for the android-job library; only SyncJob.TAG gives a SyncJob, and
 * any other tag gets null.
 */
package com.dallavan.app.mail.mailclient.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class SyncJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case SyncJob.TAG:
                return new SyncJob();
            default:
                return null;
        }
    }
}
