/*
 * Base for network tasks that act on a user's mailbox: it holds the user, the listener and a tag
 * naming the kind of action, and supplies token refresh, connection opening and connection
 * release. Subclasses call openConnect before working, report failures through onException, and
 * call disConnect when done. Each open connection is registered with UserWrapper in openConnect
 * and removed again in disConnect.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;

public abstract class NetworkTask extends RunnableWrapper implements Gmail.RefreshTokenListener {

    protected User user = null;
    protected NetworkListener listener = null;
    /**
     * Delete is the default until a subclass calls setTag.
     */
    protected TAG tag = TAG.Delete;

    public NetworkTask(User user) {
        this.user = user;
    }

    public enum TAG {
        Move,
        Delete,
        Update,
        Archive
    }

    protected abstract void setTag(TAG tag);

    public abstract class NetworkException extends Exception {

        public NetworkException() {
        }

        public NetworkException(String message) {
            super(message);
        }

        public NetworkException(String message, Throwable cause) {
            super(message, cause);
        }

        public NetworkException(Throwable cause) {
            super(cause);
        }
    }

    public interface NetworkListener {
        void OnError(NetworkException e);
    }

    /**
     * Stores and persists a fresh token only when it is non-null and the email matches this task's
     * user, ignoring case; the token is returned either way.
     */
    protected String updateToken(String email) {
        String accessToken = AppUtils.updateToken(email);
        if (user != null && accessToken != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(accessToken);
            AppUtils.updatePass(user);
        }
        return accessToken;
    }

    protected abstract void onException(Exception e, NetworkListener listener);

    /**
     * The argument is replaced by user.getMail() on the first line, so the connection always comes
     * from the task's user; for Gmail the token is refreshed before newConnect.
     */
    protected Mail openConnect(Mail mail) throws Exception {
        mail = user.getMail();
        if (mail == null) throw new Exception("No Mail Box");
        if (mail instanceof Gmail) {
            ((Gmail) mail).setListener(this);
            String pass = AppUtils.updateToken(user.getEmail());
            if (pass != null) {
                user.setPass(pass);
            }
        }
        mail = mail.newConnect();
        UserWrapper.addNewConnection(user, mail);
        return mail;
    }

    /**
     * Errors while unregistering are only printed, so AppUtils.updateTaskID still runs after every
     * call.
     */
    protected void disConnect(Mail mail) {
        try {
            UserWrapper.removeConnection(user, mail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppUtils.updateTaskID();
    }
}
