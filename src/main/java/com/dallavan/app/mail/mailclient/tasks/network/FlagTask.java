/*
 * Pushes the read and flagged state of a list of message views to the IMAP server and then updates
 * their local database rows. It extends DeleteTask and reuses its fields (messageViews, user,
 * filter, tag), its connect and disconnect helpers and its error reporting, overriding run and
 * updateToDb. The tag is set to Update at construction.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.tasks.db.UpdateDbTask;
import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;

public class FlagTask extends DeleteTask implements UpdateDbTask.UpdateListener {
    private static final String LOG_TAG = "FlagTask";
    private FlagListener listener = null;

    public FlagTask(ArrayList<MessageView> list, User user, String folder) {
        super(list, user, folder);
        setTag(NetworkTask.TAG.Update);
    }

    public FlagTask setListener(FlagListener listener) {
        this.listener = listener;
        // The listener is also handed to DeleteTask so the superclass's own callbacks reach the
        // same object.
        super.setListener(listener);
        return this;
    }

    @Override
    public void run() {
        Mail mail = null;
        try {
            mail = openConnect(user.getMail());
            // For an empty list the task only connects and disconnects, with no success callback.
            if (!messageViews.isEmpty()) {
                long[] uidNumbers = getListUID();
                IMAPFolder folder = (IMAPFolder) mail.openFolder(filter, Folder.READ_WRITE);
                Message[] messages = mail.getMessageUIDs(folder, uidNumbers);
                // messages is in the order of messageViews, so each message gets its own view's flags.
                for (int i = 0; i < messageViews.size(); i++) {
                    Flags newFlag = messageViews.get(i).getFlag();
                    // Each message gets two setFlags calls that set or clear SEEN and FLAGGED to
                    // match its view. For example, a view whose flags hold only SEEN ends with
                    // SEEN set and FLAGGED cleared, and any other flags are left as they are.
                    Message[] message = {messages[i]};
                    Flags toAdd = new Flags(Flags.Flag.SEEN);
                    folder.setFlags(message, toAdd, newFlag.contains(Flags.Flag.SEEN));
                    toAdd = new Flags(Flags.Flag.FLAGGED);
                    folder.setFlags(message, toAdd, newFlag.contains(Flags.Flag.FLAGGED));
                }
                // The database work is queued and OnSuccess fires before the folder is closed;
                // close(true) also expunges messages marked deleted.
                updateToDb();
                folder.close(true);
            }

        } catch (Exception ex) {
            // Any failure is wrapped in FlagException and passed, with the listener, to
            // DeleteTask's onException.
            onException(new FlagException(ex), listener);
        } finally {
            disConnect(mail);
        }
    }



    // Replaces DeleteTask's database step: the rows are updated with their flags, not deleted.
    @Override
    protected void updateToDb() {
        for (MessageView view : messageViews) {
            // Each row is written on SQLThread.serviceSQL, so OnSuccess below fires once the
            // writes are queued, not after they finish.
            SQLThread.serviceSQL.submit(new UpdateDbTask(view).setListener(this));
        }
        if (listener != null) listener.OnSuccess(messageViews, user, filter, tag);
    }

    @Override
    public void OnSuccess() {

    }

    public interface FlagListener extends MoveTask.MoveListener {

    }

    public class FlagException extends NetworkTask.NetworkException {


        public FlagException(String message, Throwable cause) {
            super(message, cause);
        }

        public FlagException(Throwable cause) {
            super("FlagException", cause);
        }
    }
}
