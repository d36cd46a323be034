/*
 * Callback contract for attachment downloads: progress updates, completion, cancel checks.
 */
package com.dallavan.app.mail.lib_mail;

import java.io.File;

public interface AttachmentsListener {

    void onDownloaded(File file);

    boolean onCancel();

    void onUpdated(int read, File file);
}
