/*
 * Runs one attachment download for a single message on a new mail connection and reports start,
 * progress, completion and errors to an optional listener. MailUtils.downloadEmailAttachments
 * calls back into this object: progress and completion go straight to the listener, and onCancel
 * reports the stop flag that exit() sets. For Gmail accounts a token is fetched before connecting,
 * and a new one is supplied whenever the library asks for it. The connection is registered with
 * UserWrapper while the task uses it and removed in the finally block.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import android.content.Context;
import android.os.Environment;

import com.dallavan.app.mail.lib_mail.AttachmentsListener;
import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailUtils;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.DeleteHelper;
import com.dallavan.app.mail.mailclient.utils.Flog;

import java.io.File;
import java.io.IOException;

public class DownloadFileTask extends RunnableWrapper implements AttachmentsListener, Gmail.RefreshTokenListener {

    private static final String TAG = "DownloadFileTask";
    private User user;
    private MessageView view;
    private String fileName;
    private Context context;
    public DownloadFileTask(Context context, MessageView view, User user, String fileName) {
        this.context = context;
        this.view = view;
        this.user = user;
        this.fileName = fileName;
    }

    private Mail mail = null;
    private DownloadFileListener listener = null;
    /**
     * Passed unchanged to downloadEmailAttachments; setElement replaces it.
     */
    private String element = "attachment";

    public DownloadFileTask setListener(DownloadFileListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Set only by exit() and returned by onCancel, which lets the download loop stop early.
     */
    private boolean isStop = false;
    /**
     * Stays -100 unless setFileSize is called; it is passed as is to downloadEmailAttachments.
     */
    private long fileSize = -100;

    public DownloadFileTask setElement(String element) {
        this.element = element;
        return this;
    }

    public DownloadFileTask setFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    @Override
    public void run() {
        // Returns with no listener callback and also skips AppUtils.updateTaskID at the end of
        // run.
        if(this.user==null||this.view==null) return;
        try {
            if(listener!=null) listener.OnStartDownload(user,view,fileName);
            mail = user.getMail();
            // The fresh token is stored as the password before newConnect, so the new connection
            // logs in with it.
            if (mail instanceof Gmail) {
                ((Gmail) mail).setListener(this);
                String newToken = AppUtils.updateToken(user.getEmail());
                if (newToken != null) {
                    user.setPass(newToken);
                }
            }

            // If newConnect throws, mail still holds the account's own object, and the finally
            // block removes that one instead.
            mail = mail.newConnect();
            UserWrapper.addNewConnection(user, mail);
            MailUtils.downloadEmailAttachments(mail.getMessageUID(view.getFilter(), view.getPos()), fileName, fileSize, element, this);
        } catch (Exception ex) {
            ex.printStackTrace();
            if(listener!=null) listener.OnError(fileName,ex);
        } finally {
            if (mail != null) {
                UserWrapper.removeConnection(user, mail);
            }
        }
        // Runs after the finally block, both on success and after a caught exception.
        AppUtils.updateTaskID();
    }

    public interface DownloadFileListener {

        void OnStartDownload(User user, MessageView view, String fileName);

        void OnDownloaded(File file);

        void OnUpdateStatus(int progress, String name);

        void OnError(String fileName, Exception exception);
    }

    @Override
    public void onDownloaded(File file) {
        if (listener != null) listener.OnDownloaded(file);
    }

    @Override
    public void onUpdated(int progress, File file) {

        if (listener != null) listener.OnUpdateStatus(progress, file.getPath());
    }

    @Override
    public boolean onCancel() {

        return isStop;
    }

    @Override
    public String onRefreshToken(String email) {
        // The token is always returned, possibly null; it is only stored and persisted when the
        // email matches this task's user, ignoring case.
        String newToken = AppUtils.updateToken(email);
        if (user != null && newToken != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(newToken);
            AppUtils.updatePass(user);
        }
        return newToken;
    }

    /**
     * The partial file is deleted before the stop flag is raised, and the interrupt goes to the
     * thread that calls exit.
     */
    public void exit() {
        removeFile();
        isStop = true;
        Thread.currentThread().interrupt();
    }

    private void removeFile() {
        if (fileName == null) return;
        // The file is looked for under the attachment folder on external storage; a missing name,
        // missing folder, path outside the folder or missing file all end the method without
        // deleting.
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), MailUtils.FOLDER_ATTACHMENT);
        if (!folder.exists()) {
            return;
        }
        File file = new File(folder.getAbsolutePath() + File.separator + fileName);
        if (!isInsideFolder(folder, file)) return;
        if (!file.exists()) return;
        boolean deleted = false;
        // DeleteHelper is used when a context was given, and File.delete otherwise; either way the
        // result is only logged.
        if (context != null) {
            deleted = DeleteHelper.deleteFile(context, file);
        } else {
            deleted = file.delete();
        }
        Flog.d(TAG, "deleted=" + deleted);
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // Canonical paths resolve ".." and links, and the trailing separator stops a sibling
            // such as "attachments2/x" from matching the base "attachments/". A fileName like
            // "../x" resolves outside and returns false, and so does the folder itself.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
