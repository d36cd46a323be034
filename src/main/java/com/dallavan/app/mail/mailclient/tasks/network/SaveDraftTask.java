/*
 * Saves a composed message as a draft on the IMAP server and mirrors it in the local database. run
 * connects, builds a MIME message from the ItemSendWrapper, and stamps it with a network time. It
 * then appends the message with the DRAFT flag to the first folder that MessageManager classes as
 * DRAFT. When an existing draft is being edited, DeleteTask removes the old copy, and its success
 * removes the old database row. Separately, LoadNewEmailTask fetches the new copy, and onNewEmails
 * stores it with SaveDbTask. Both paths call OnSaveDraftSuccess.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MessageManager;
import com.dallavan.app.mail.mailclient.activities.NewMessageActivity;
import com.dallavan.app.mail.mailclient.model.ItemSendWrapper;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.tasks.db.DeleteDbTask;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.tasks.db.SaveDbTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;

import org.apache.commons.net.time.TimeTCPClient;

public class SaveDraftTask extends RunnableWrapper implements Gmail.RefreshTokenListener,
        DeleteTask.DeleteListener, LoadNewEmailTask.NewEmailListener {
    private User user;
    private ItemSendWrapper itemSendWrapper;

    public SaveDraftTask(ItemSendWrapper itemSendWrapper, User user) {
        this.itemSendWrapper = itemSendWrapper;
        this.user = user;
    }

    private SaveDraftListener listener = null;

    public interface SaveDraftListener {
        void OnSaveDraftSuccess();

        void OnError(Exception e);
    }

    public SaveDraftTask setListener(SaveDraftListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The draft being replaced, if any. It supplies the original message, the folder for
     * DeleteTask and the database row removed after deletion.
     */
    private MessageView messageView = null;

    public SaveDraftTask setMessageView(MessageView messageView) {
        this.messageView = messageView;
        return this;
    }

    /**
     * Counts SaveDraftError failures. With ++count < 3, the task is queued again after the first
     * and second such failure and reported after the third, so there are three runs at most.
     */
    private int count = 0;

    @Override
    public void run() {
        super.run();
        Message message;
        try {
            if (user == null || itemSendWrapper == null)
                throw new Exception("NO Item");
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
            // When editing, the original must load. A null here raises SaveDraftError, the only
            // error the catch block retries.
            Message lastMessage = SendEmailTask.loadLastEmail(mail, messageView);
            if (messageView != null && lastMessage == null)
                throw new SaveDraftError("No Load Last Email");
            // TO, CC and BCC each need a list in the map. A missing one throws and is reported
            // without retry.
            ArrayList<String> addresses = itemSendWrapper.recipients.get(Message.RecipientType.TO);
            String[] toStrings = addresses.toArray(new String[addresses.size()]);

            addresses = itemSendWrapper.recipients.get(Message.RecipientType.CC);
            String[] ccStrings = addresses.toArray(new String[addresses.size()]);

            addresses = itemSendWrapper.recipients.get(Message.RecipientType.BCC);
            String[] bccStrings = addresses.toArray(new String[addresses.size()]);

            message = mail.getMimeMessage(toStrings, ccStrings, bccStrings,
                    NewMessageActivity.getFile(itemSendWrapper.paths),
                    itemSendWrapper.subject,
                    itemSendWrapper.text,
                    itemSendWrapper.content,
                    lastMessage,
                    true, itemSendWrapper.removeFiles);

            // Takes the sent date from the NIST time server with a 60-second timeout. On any
            // failure the error is printed, and the draft is still saved with the date it was
            // built with.
            try {
                TimeTCPClient client = new TimeTCPClient();
                try {
                    // Set timeout of 60 seconds
                    client.setDefaultTimeout(60000);
                    // Connecting to time server
                    client.connect("time.nist.gov");
                    message.setSentDate(client.getDate());

                } finally {
                    // Disconnects even when connect or getDate throws, before the outer catch
                    // prints the error.
                    client.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Folder[] folders = mail.getListAvailableFolders();
            for (Folder folder : folders) {
                MessageManager.CATEGORY category = MessageManager.parseDefaultFolder(folder);
                if (category == MessageManager.CATEGORY.DRAFT) {
                    // A folder from the listing may already be open; appendMessages needs it open,
                    // and close(true) expunges it afterwards.
                    if (!folder.isOpen())
                        folder.open(Folder.READ_WRITE);
                    message.setFlag(Flags.Flag.DRAFT, true);
                    folder.appendMessages(new Message[]{message});
                    folder.close(true);
                    if (messageView != null) {
                        ArrayList<MessageView> oldDrafts = new ArrayList<>();
                        oldDrafts.add(messageView);
                        // Deletes the old draft in the background. OnSuccess then removes its
                        // local row.
                        Executors.newSingleThreadExecutor().submit(new DeleteTask(oldDrafts, user, messageView.getFilter()).setListener(SaveDraftTask.this));
                    }
                    // Loads new messages from the drafts folder, so the copy just appended reaches
                    // the database through onNewEmails.
                    Executors.newSingleThreadExecutor().submit(new LoadNewEmailTask(folder.getFullName(), user).setListener(SaveDraftTask.this));
                    break;
                }
            }
        } catch (Exception e) {
            // Other errors, and the third SaveDraftError, reach the listener wrapped in a new
            // SaveDraftError. Its message gains a suffix.
            if (e instanceof SaveDraftError && ++count < 3) {
                AppUtils.addToErrorTask(this);
            } else {
                if (listener != null) {
                    listener.OnError(new SaveDraftError(e.getMessage()));
                }
            }
            UserWrapper.removeConnection(user, mail);
        }
    }

    public class SaveDraftError extends Exception {
        public SaveDraftError(String string) {
            // Example: "No Load Last Email" becomes "No Load Last Email : from saveDraftError".
            super(string + " : from saveDraftError");
        }
    }

    @Override
    public String onRefreshToken(String email) {
        String pass = AppUtils.updateToken(email);
        if (user != null && pass != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(pass);
            AppUtils.updatePass(user);
        }
        return pass;
    }

    @Override
    public void OnSuccess(ArrayList<MessageView> messageViews, User user, String filter, NetworkTask.TAG tag) {
        // Runs after DeleteTask removes the old draft on the server. Its database row is removed
        // on the SQL thread before success is reported.
        SQLThread.serviceSQL.submit(new DeleteDbTask(messageView).setListener(new DeleteDbTask.DeleteListener() {
            @Override
            public void OnSuccess(MessageView messageView) {
                AppUtils.updateTaskID();
                if (listener != null) {
                    listener.OnSaveDraftSuccess();
                }
            }

            @Override
            public void OnError(Exception e) {
                if (listener != null) {
                    listener.OnError(e);
                }
            }
        }));
        UserWrapper.removeConnection(user, mail);
    }

    private Mail mail = null;

    @Override
    public void OnError(NetworkTask.NetworkException exception) {
        if (listener != null) {
            listener.OnError(exception);
        }
        UserWrapper.removeConnection(user, mail);
    }

    @Override
    public void onNewEmails(ArrayList<MessageView> messageViews) {
        // Only the first new message is saved, because of the break. An empty list saves nothing
        // and reports nothing.
        for (MessageView newDraft : messageViews) {
            SQLThread.serviceSQL.submit(new SaveDbTask(newDraft).setListener(new SaveDbTask.SaveDBListener() {
                @Override
                public void OnSaveComplete(MessageView mv) {
                    if (listener != null) {
                        listener.OnSaveDraftSuccess();
                    }
                    // The connection is unregistered only once the draft is in the database.
                    UserWrapper.removeConnection(user, mail);
                    AppUtils.updateTaskID();
                }
            }));
            break;
        }
    }

    @Override
    public void onNoNewEmail() {

    }

    @Override
    public void onStartLoadNewEmail() {

    }

    @Override
    public void OnUpdate(MessageView messageView, User user, String filter, NetworkTask.TAG tag) {

    }

    @Override
    public void onRemove(MessageView messageView) {

    }

    @Override
    public void onNewEmail(MessageView messageView) {

    }

    @Override
    public void onError(Exception e) {

    }
}
