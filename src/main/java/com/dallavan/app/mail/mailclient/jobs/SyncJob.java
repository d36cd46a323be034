/*
 * Runs a background job through the android-job library: scheduleJob queues it to start at once,
 * and each run waits three minutes and then returns RESCHEDULE, so the library runs it again after
 * the backoff delay.
 */
package com.dallavan.app.mail.mailclient.jobs;

import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

public class SyncJob extends Job {
    public static final String TAG = "SyncJob.class";

    @Override
    protected Result onRunJob(Params params) {
        Log.d(TAG, "doInBackground");
        try {
            // 3 * 1000 * 60 = 180000 ms, three minutes; an interrupt is only printed, and the run
            // still returns RESCHEDULE.
            Thread.sleep(3 * 1000 * 60);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.RESCHEDULE;
    }

    /**
     * setUpdateCurrent replaces any pending request with this tag, and the 5000 ms exponential
     * backoff sets the delay before each rescheduled run.
     */
    public static void scheduleJob() {
        new JobRequest.Builder(SyncJob.TAG)
                .startNow()
                .setUpdateCurrent(true)
                .setBackoffCriteria(5_000L, JobRequest.BackoffPolicy.EXPONENTIAL)
                .build()
                .schedule();
    }
}
