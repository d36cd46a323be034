/*
 * Keeps one IMAP folder of a user's mailbox open and waiting for server pushes, in a loop until
 * stopped. Each pass opens a fresh connection and registers it with UserWrapper, opens the folder
 * named by filter read-write, hands it to the listener, then blocks in IMAP IDLE. When idle
 * returns or fails, the connection is unregistered and the loop starts over. close() raises the
 * stop flag and closes the last folder on a separate executor.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.sun.mail.imap.IMAPFolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Folder;

public class OpenFolderTask extends RunnableWrapper implements CloseFolderTask.FolderCloseListener,
        Gmail.RefreshTokenListener {
    private static final String TAG = OpenFolderTask.class.getSimpleName();

    private String filter = null;
    private User user = null;

    private FolderOpenListener listener = null;

    public OpenFolderTask setListener(FolderOpenListener listener) {
        this.listener = listener;
        return this;
    }

    private IMAPFolder currentFolder = null;

    public void setStop(boolean isStop) {
        this.isStop = isStop;
        shutDown();
    }

    /**
     * Volatile because close or setStop run on another thread than the loop. The flag is checked
     * only between passes, so a pass blocked in idle runs until idle returns or throws.
     */
    private volatile boolean isStop = false;

    public OpenFolderTask(String filter, User user) {
        this.filter = filter;
        this.user = user;
    }

    private ExecutorService service = Executors.newSingleThreadExecutor();

    private Mail mail = null;

    @Override
    public void run() {
        super.run();
        while (!isStop) {
            try {
                mail = user.getMail();
                if (mail instanceof Gmail) {
                    ((Gmail) mail).setListener(this);
                    String pass = AppUtils.updateToken(user.getEmail());
                    if (pass != null) {
                        user.setPass(pass);
                    }
                }
                mail = mail.newConnect();
                UserWrapper.addNewConnection(user, mail);
                currentFolder = (IMAPFolder) mail.openFolder(filter,
                        Folder.READ_WRITE);
                if (listener != null) {
                    listener.OnFolderReady(currentFolder);
                }
                // Blocks until the server sends something or the connection drops; afterwards the
                // loop reconnects from scratch.
                currentFolder.idle();
            } catch (Exception e) {
                if (e instanceof InterruptedException)
                    break;
                if (listener != null) {
                    listener.OnFolderError(e);
                }
                try {
                    // After a reported failure, waits five seconds before reconnecting. An
                    // interrupt during this pause is only printed, and the loop goes on.
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } finally {
                // Runs on every pass, so each connection added above is removed before the next
                // one is made.
                UserWrapper.removeConnection(user, mail);
            }
        }
        setWorker(null);
        Flog.d(TAG, "close task : OpenFolderTask");
    }

    public interface FolderOpenListener {
        void OnFolderReady(Folder folder);

        void OnFolderError(Exception e);
    }

    public void close() {
        setStop(true);
        service.submit(new CloseFolderTask(currentFolder).setListener(this));
    }

    @Override
    public void OnSuccess() {
        UserWrapper.removeConnection(user, mail);
    }

    @Override
    public void onError(Exception e) {
        if (listener != null) {
            listener.OnFolderError(e);
        }
    }

    @Override
    public String onRefreshToken(String email) {
        // Stores the new token on the user only when the email matches, ignoring case; the token
        // is returned either way, possibly null.
        String pass = AppUtils.updateToken(email);
        if (user != null && pass != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(pass);
            AppUtils.updatePass(user);
        }
        return pass;
    }
}
