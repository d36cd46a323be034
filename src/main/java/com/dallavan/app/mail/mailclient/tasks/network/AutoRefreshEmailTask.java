/*
 * Keeps a list of messages in step with the server by looping until stopped. Each pass waits five
 * minutes, opens a fresh IMAP connection for the user, looks up every bound message by UID and
 * copies its flags back. Changed messages go to the listener on the main thread and to the
 * database on the shared SQL executor; messages gone from the server are removed from both. Every
 * pass ends in close(), which drops the connection from UserWrapper and clears the hand-refresh
 * flag, so only the first pass after setHandRefresh(true) skips the wait.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import android.os.Handler;
import android.os.Looper;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailException;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;
import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;

/**
 * Refreshes the flags of the given messages, at least 5 minutes apart
 * unless refreshed by hand.
 */
public class AutoRefreshEmailTask extends RunnableWrapper implements CloseFolderTask.FolderCloseListener, Gmail.RefreshTokenListener {
    /**
     * volatile so that a stop set from another thread is seen by the loop.
     */
    private volatile boolean isStop = false;
    private boolean isHandRefresh = false;
    private static final String TAG = AutoRefreshEmailTask.class.getSimpleName();
    private ArrayList<MessageView> list ;
    private AutoRefreshEmailListener listener = null;
    /**
     * 5 × 60 × 1000 = 300000 ms between passes.
     */
    private static final long MAX_SLEEP = 5L*60L*1000L;//milliseconds

    @Override
    public void OnSuccess() {
        if(mail!=null)
            try {
                mail.disconnect();
            } catch (MailException e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onError(Exception e) {
        if(listener != null) listener.OnError(e);
    }

    @Override
    public String onRefreshToken(String email) {
        // Fetches a new token for the given address and saves it to the user only when the address
        // matches the user's email, ignoring case. The token is returned either way, so the caller
        // receives it even for another address.
        String pass = AppUtils.updateToken(email);
        if(user != null && pass!=null && email.equalsIgnoreCase(user.getEmail()))
        {
            user.setPass(pass);
            AppUtils.updatePass(user);
        }
        return pass;
    }

    public interface AutoRefreshEmailListener
    {
        void OnRemoved(final MessageView view);
        void OnUpdateSuccess(final MessageView view);
        void OnRefreshComplete();
        void OnError(Exception e);
    }

    private Mail mail = null;
    private User user = null;
    public AutoRefreshEmailTask(ArrayList<MessageView> list, User user) {
        this.list = list;
        this.user = user;
    }
    public AutoRefreshEmailTask setListener(AutoRefreshEmailListener listener) {
        this.listener = listener;
        return this;
    }
    public AutoRefreshEmailTask setHandRefresh(boolean handRefresh) {
        isHandRefresh = handRefresh;
        return this;
    }

    public void setStop(boolean stop) {
        isStop = stop;
        // Interrupts the loop's sleep on the thread running it, not the caller.
        shutDown();
    }

    @Override
    public void run() {
        super.run();
        while (!isStop) {
            try {
                //stop 5 minute, also before an empty list is looked at again
                if(!isHandRefresh)
                    Thread.sleep(MAX_SLEEP);
                // continue still runs the finally below, so close() resets the hand-refresh flag
                // and the next pass sleeps the full five minutes.
                if (list == null || list.isEmpty())
                    continue;
                mail = user.getMail();
                // For Gmail, the listener is attached and the token refreshed before newConnect,
                // so the connection opens with a current password.
                if(mail instanceof Gmail)
                {
                    ((Gmail)mail).setListener(this);
                    String pass = AppUtils.updateToken(user.getEmail());
                    if(pass != null)
                        user.setPass(pass);
                }
                mail = mail.newConnect();
                UserWrapper.addNewConnection(user, mail);
                for (int i = 0; i < list.size(); i++) {
                    // A dropped connection ends run entirely, not just this pass. The finally
                    // still calls close(), but the close and log line after the loop are skipped.
                    if(!mail.isConnectedIMAP()) return;
                    String filter = list.get(i).getFilter();
                    final MessageView view = list.get(i);
                    if (!view.isBound()) continue;
                    // Each message opens the folder named by its own filter, since views can carry
                    // different filters. The finally below closes that folder with expunge after
                    // every message.
                    final IMAPFolder folder = (IMAPFolder) mail.openFolder(filter, Folder.READ_WRITE);
                    Flog.d(TAG,"id : "+view.getId());
                    try {
                        // The view's position is used as the IMAP UID. A null result means that
                        // UID no longer exists, and it is handled as a removal.
                        Message msg = folder.getMessageByUID(view.getPos());
                        if(msg == null) throw new MessageRemovedException();
                        view.setFlag(msg.getFlags());
                        updateToUi(view);
                        updateToDB(view);

                    } catch (MessageRemovedException e) {
                        // Removal happens only when a listener is set. Without one, a vanished
                        // message stays in the database. The list shrinks later on the main
                        // thread, so the loop goes on to the next index.
                        if(listener != null) {
                            removeFromUi(view);
                            removeFromDb(view);
                        }
                    }catch (MessagingException e)
                    {
                        // Any other messaging error for this message (a dropped connection, a
                        // closed folder) says nothing of it; it is looked up again next pass.
                    }
                    finally {
                        folder.close(true);
                    }
                }
                updateRefreshStatus();
            } catch (Exception e) {
                // An interrupt, such as one sent by setStop during a sleep, ends the loop. Any
                // other error is reported, and the loop goes on to the next pass.
                if(e instanceof InterruptedException)
                    break;
                if(listener != null)
                    listener.OnError(e);
            }finally{
                close();
            }
        }
        close();
        Flog.d(TAG, "close task : AutoRefreshEmailTask");
    }
    private void close()
    {
        isHandRefresh = false;
        try {
            UserWrapper.removeConnection(user,mail);
        } catch (Exception e) {
            // A failure to remove the connection is reported but does not stop the loop.
            if(listener != null)
                listener.OnError(e);
        }
    }
    private void removeFromDb(final MessageView view)
    {
        // Deletes and updates both go to the single SQL thread, so they reach the database in the
        // order this loop found them.
        SQLThread.serviceSQL.submit(new Runnable() {
            @Override
            public void run() {
                SQLUtils.deleteMessage(view);

            }
        });
    }
    private void updateToDB(final MessageView view)
    {
        SQLThread.serviceSQL.submit(new Runnable() {
            @Override
            public void run() {
                SQLUtils.updateMessage(view);
            }
        });
    }
    private void updateRefreshStatus()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(listener !=null)
                    listener.OnRefreshComplete();
            }
        });
    }
    private void removeFromUi(final MessageView view)
    {
        // When offline nothing is posted, so the listener is not told of the removal, although the
        // database row is still deleted.
        if(!AppUtils.isOnline()) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.OnRemoved(view);
            }
        });

    }
    private void updateToUi(final MessageView message){
        try {
            // The 300 ms pause before each post spaces out UI updates. A pass therefore takes at
            // least n × 300 ms for n bound messages; for example, 20 messages add six seconds.
            Thread.sleep(300L);
        }catch (Exception e){}
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.OnUpdateSuccess(message);
                }

            }
        });
    }

    public void stop() {
        // Same as setStop(true): the loop ends at its next check or, if it is asleep, through the
        // interrupt.
        setStop(true);
    }
}
