/*
 * Loads one message from an IMAP folder on a worker thread, looked up by its message number, and
 * turns it into a MessageView whose position field holds the message's IMAP UID. run connects with
 * a fresh copy of the user's mailbox connection, refreshing the OAuth token first for Gmail
 * accounts, and registers that connection with UserWrapper while it works. It then builds the view
 * with or without body content, depending on setLoadBody. The result, a deleted or out-of-range
 * message, or any other failure is reported through LoadEmailListener, and the connection
 * registration is dropped in the finally block whichever way run ends.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailUtils;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadEmailTask extends RunnableWrapper implements Gmail.RefreshTokenListener {
    private static final String TAG = LoadEmailTask.class.getSimpleName();
    private User user;
    private String filter;
    /**
     * Message number inside the folder, as passed to Folder.getMessage (so 1-based); -1 is
     * rejected by run before any network work.
     */
    private int pos;
    private LoadEmailListener listener = null;
    /**
     * Defaults to true, so a full body fetch happens unless setLoadBody(false) is called before
     * the task runs.
     */
    private boolean isLoadBody = true;


    public LoadEmailTask(
            User user,
            String filter,
            int pos
    ) {
        this.user = user;
        this.filter = filter;
        this.pos = pos;
    }

    public LoadEmailTask setListener(LoadEmailListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Callbacks are invoked on whatever thread executes run, not on a UI thread.
     */
    public interface LoadEmailListener {
        void OnEmailRemoved();

        void OnLoadSuccess(MessageView email);

        void OnError(Exception e);
    }

    /**
     * Opens the folder read-write, prefetches the message and builds a full MessageView including
     * body, raw text, inline parts and attachment names; exceptions propagate to the caller, and
     * run maps them to listener callbacks.
     */
    public static MessageView getItem(int index, Mail mail, User user, String filter) throws Exception {
        Message rawMessage;
        String body = null;
        Folder folderMail = mail.openFolder(filter, Folder.READ_WRITE);
        rawMessage = folderMail.getMessage(index);
        // A single fetch call with envelope, flags, whole message content and UID lets the server
        // return everything in one round trip instead of one request per getter below.
        FetchProfile fetchProfile = new FetchProfile();
        fetchProfile.add(FetchProfile.Item.ENVELOPE);
        fetchProfile.add(FetchProfile.Item.FLAGS);
        fetchProfile.add(IMAPFolder.FetchProfileItem.MESSAGE);
        fetchProfile.add(UIDFolder.FetchProfileItem.UID);
        Message[] messages = new Message[1];
        messages[0] = rawMessage;
        folderMail.fetch(messages, fetchProfile);
        rawMessage = messages[0];
        // The UID, not the message number, is stored as pos because message numbers shift when
        // earlier messages are expunged, while LoadNewEmailTask later looks stored rows up again
        // by this UID.
        long pos = ((IMAPFolder) folderMail).getUID(rawMessage);
        Address[] froms = rawMessage.getFrom();
        // The array always holds three entries in the order BCC, CC, TO, so code reading the
        // stored "to" JSON relies on that position rather than on a key.
        JSONArray receivers = new JSONArray();
        receivers.put(AppUtils.getRecipientFromType(rawMessage, Message.RecipientType.BCC));
        receivers.put(AppUtils.getRecipientFromType(rawMessage, Message.RecipientType.CC));
        receivers.put(AppUtils.getRecipientFromType(rawMessage, Message.RecipientType.TO));
        String jsonToAllRecipient = receivers.toString();
        JSONArray senders = new JSONArray();
        // Each From address is written as an object with "name" (the personal part, possibly null)
        // and "address".
        for (Address from : froms) {
            JSONObject sender = new JSONObject();
            InternetAddress address = (InternetAddress) from;
            sender.put("name", address.getPersonal());
            sender.put("address", address.getAddress());
            senders.put(sender);
        }
        // The raw text is extracted first and the displayed body is derived from it, so both
        // setBody and setRaw describe the same content.
        String raw = MailUtils.getText(rawMessage);
        body = MailUtils.getBodyText(raw);
        String files = MailUtils.getFilesName(rawMessage);
        String inLine = MailUtils.getInLine(rawMessage);

        MessageView messageView = new MessageView()
                .setPos(pos)
                .setType(user.getType())
                .setSave(false)
                .setTitle(rawMessage.getSubject())
                .setFrom(senders.toString())
                .setSendDate(rawMessage.getSentDate())
                .setToDate(rawMessage.getReceivedDate())
                .setId(((IMAPMessage) rawMessage).getMessageID())
                .setFlag(rawMessage.getFlags())
                .setBody(body)
                .setRaw(raw)
                .setInLine(inLine)
                .setUserID(user.getId())
                .setFilter(filter)
                .setTo(jsonToAllRecipient)
                .setAttaches(MailUtils.hasAttachments(rawMessage))
                .setAttaches(files);
        // Closing with false leaves messages marked deleted in place instead of expunging them.
        folderMail.close(false);
        return messageView;
    }

    public LoadEmailTask setLoadBody(boolean loadBody) {
        isLoadBody = loadBody;
        return this;
    }

    /**
     * Same lookup as getItem but without the MESSAGE fetch item, so the content is not downloaded
     * and body, raw, inline and attachment fields stay unset; used when only list-level data is
     * needed.
     */
    public static MessageView getItemNoBody(int index, Mail mail, User user, String filter) throws Exception {
        Message rawMessage;
        Folder folderMail = mail.openFolder(filter, Folder.READ_WRITE);
        rawMessage = folderMail.getMessage(index);
        FetchProfile fetchProfile = new FetchProfile();
        fetchProfile.add(FetchProfile.Item.ENVELOPE);
        fetchProfile.add(FetchProfile.Item.FLAGS);
        fetchProfile.add(UIDFolder.FetchProfileItem.UID);
        Message[] messages = new Message[1];
        messages[0] = rawMessage;
        folderMail.fetch(messages, fetchProfile);
        rawMessage = messages[0];
        long pos = ((IMAPFolder) folderMail).getUID(rawMessage);
        Address[] froms = rawMessage.getFrom();
        JSONArray receivers = new JSONArray();
        receivers.put(AppUtils.getRecipientFromType(rawMessage, Message.RecipientType.BCC));
        receivers.put(AppUtils.getRecipientFromType(rawMessage, Message.RecipientType.CC));
        receivers.put(AppUtils.getRecipientFromType(rawMessage, Message.RecipientType.TO));
        String jsonToAllRecipient = receivers.toString();
        JSONArray senders = new JSONArray();
        for (Address from : froms) {
            JSONObject sender = new JSONObject();
            InternetAddress address = (InternetAddress) from;
            sender.put("name", address.getPersonal());
            sender.put("address", address.getAddress());
            senders.put(sender);
        }

        MessageView messageView = new MessageView()
                .setPos(pos)
                .setType(user.getType())
                .setSave(false)
                .setTitle(rawMessage.getSubject())
                .setFrom(senders.toString())
                .setSendDate(rawMessage.getSentDate())
                .setToDate(rawMessage.getReceivedDate())
                .setId(((IMAPMessage) rawMessage).getMessageID())
                .setFlag(rawMessage.getFlags())
                .setUserID(user.getId())
                .setFilter(filter)
                .setTo(jsonToAllRecipient);
        folderMail.close(false);
        return messageView;
    }

    @Override
    public void run() {
        MessageView messageView = null;
        Mail mail = null;
        try {
            // A position of -1 goes straight to the generic catch and reaches the listener as
            // OnError.
            if (pos == -1) {
                throw new Exception("position correct");
            } else {
                mail = user.getMail();
                if (mail == null) throw new Exception("NO MAILBOX");
                // For Gmail the task registers itself as the token listener and refreshes the
                // token through onRefreshToken before connecting, so the new connection
                // authenticates with a current access token.
                if (mail instanceof Gmail) {
                    ((Gmail) mail).setListener(this);
                    String pass = onRefreshToken(user.getEmail());
                    user.setPass(pass);
                }
                // newConnect gives this task its own connection; registering it lets UserWrapper
                // track open connections until the finally block removes it.
                mail = mail.newConnect();
                UserWrapper.addNewConnection(user, mail);
                if (isLoadBody)
                    messageView = getItem(pos, mail, user, filter);
                else messageView = getItemNoBody(pos, mail, user, filter);
                if (messageView == null) throw new Exception("no Email");
                if (listener != null)
                    listener.OnLoadSuccess(messageView);
            }
        } catch (MessageRemovedException e) {
            // A message removed on the server while being read is reported as OnEmailRemoved, not
            // as an error.
            e.printStackTrace();
            if (listener != null) listener.OnEmailRemoved();
        } catch (IndexOutOfBoundsException e) {
            // Getting a number beyond the folder's current count, e.g. after other messages were
            // deleted, is treated the same way as a removed message.
            e.printStackTrace();
            if (listener != null) listener.OnEmailRemoved();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) listener.OnError(e);
        } finally {
            // Runs on success and on every failure path.
            UserWrapper.removeConnection(user, mail);
        }
        Flog.d(TAG, "close task : " + TAG);
    }

    /**
     * Fetches a new access token; it is stored on the user and persisted only when it is non-null
     * and the email matches this task's user, ignoring case, but it is returned in every case.
     */
    @Override
    public String onRefreshToken(String email) {
        String accessToken = AppUtils.updateToken(email);
        if (user != null && accessToken != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(accessToken);
            AppUtils.updatePass(user);
        }
        return accessToken;
    }
}
