/*
 * Closes one folder on a worker and reports the result to an optional listener. A null folder
 * returns without any callback.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.utils.Flog;

import javax.mail.Folder;
import javax.mail.MessagingException;

public class CloseFolderTask extends RunnableWrapper {
    private static final String TAG = CloseFolderTask.class.getSimpleName();
    private Folder folder = null;
    private FolderCloseListener listener = null;

    public CloseFolderTask(Folder folder) {
        this.folder = folder;
    }

    public CloseFolderTask setListener(FolderCloseListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        super.run();
        if (folder == null) return;
        Flog.d(TAG, "close folder : " + folder.getFullName());
        try {

            // Passing true expunges on close, so messages flagged DELETED are removed from the
            // server.
            folder.close(true);
            if (listener != null)
                listener.OnSuccess();
        } catch (MessagingException | IllegalStateException e) {
            if (listener != null)
                listener.onError(e);
        }
    }

    public interface FolderCloseListener {
        void OnSuccess();

        void onError(Exception e);
    }
}
