/*
 * Deletes a batch of messages on the server and then in the database. run opens a connection and
 * turns each view's position into a UID. It then flags the matching messages DELETED in the
 * filter's folder, queues one DeleteDbTask per view on the SQL executor, and closes the folder
 * with expunge. The listener hears OnSuccess for the batch as soon as the deletes are queued, and
 * OnUpdate later, from the SQL thread, as each row goes. Folder-closed and mail-library errors go
 * to AppUtils.addToErrorTask; other errors reach the listener as DeleteException.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailException;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.tasks.db.DeleteDbTask;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;

public class DeleteTask extends NetworkTask implements DeleteDbTask.DeleteListener {
    protected ArrayList<MessageView> messageViews;
    protected String filter;
    protected DeleteListener listener = null;
    private static final String LOG_TAG = DeleteTask.class.getSimpleName();
    public DeleteTask(ArrayList<MessageView> views, User user, String filter) {
        super(user);
        this.filter = filter;
        this.messageViews = views;
        // The Delete tag is passed back in OnSuccess and OnUpdate.
        setTag(TAG.Delete);
    }
    @Override
    protected void setTag(TAG tag) {
        this.tag = tag;
    }

    public DeleteTask setListener(DeleteListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        Mail mail = null;
        try {
            mail = user.getMail();
            mail = openConnect(mail);
            long[] ids = getListUID();
            IMAPFolder folder = (IMAPFolder) mail.openFolder(filter, Folder.READ_WRITE);
            Message[] msgs = mail.getMessageUIDs(folder,ids);
            Flags flag = new Flags();
            flag.add(Flags.Flag.DELETED);
            // The flag is set before the database work is queued, but the messages leave the
            // server only when the folder is closed with expunge below.
            folder.setFlags(msgs,flag,true);
            updateToDb();
            folder.close(true);
        } catch (Exception e) {
            onException(e,this.listener);
        }finally {
            // disConnect runs on success and failure alike.
            disConnect(mail);
        }
    }


    protected void updateToDb(){
        for (MessageView view : messageViews) {
            SQLThread.serviceSQL.submit(new DeleteDbTask(view).setListener(this));
        }
        // OnSuccess fires right after queuing, before any row is actually deleted. Per-row results
        // arrive later through OnUpdate or OnError.
        if(listener != null) listener.OnSuccess(messageViews,user,filter,tag);
        AppUtils.updateTaskID();
    }
    protected long[] getListUID()
    {
        // Positions are copied in list order; for example, views at positions 12 and 40 give the
        // UID array {12, 40}.
        long[] uids = new long[messageViews.size()];
        for(int i=0; i < messageViews.size();i++)
        {
            uids[i] = messageViews.get(i).getPos();
        }
        return uids;
    }

    @Override
    public String onRefreshToken(String email) {
        return updateToken(email);
    }

    @Override
    public void OnSuccess(MessageView view) {
        if(listener !=null)
            listener.OnUpdate(view,user,filter,tag);
    }

    /**
     * Database failures reach the listener with the message "DB Exception", which sets them apart
     * from network failures.
     */
    @Override
    public void OnError(Exception e) {
        if(listener !=null)
            listener.OnError(new DeleteException("DB Exception",e));
    }

    @Override
    protected void onException(Exception e, final NetworkListener listener) {
        e.printStackTrace();
        if(e instanceof FolderClosedException)
        {
            AppUtils.addToErrorTask(this);
        }else if(e instanceof MailException){
            AppUtils.addToErrorTask(this);
        }else if (listener != null)
            listener.OnError(new DeleteException(e));
    }

    public interface DeleteListener extends NetworkListener
    {
        void OnSuccess(ArrayList<MessageView> view,User user, String filter,TAG tag);
        void OnUpdate(MessageView view, User user,String filter, TAG tag);
    }
    public class DeleteException extends NetworkException
    {
        public DeleteException(String message, Throwable throwable) {
            super(message, throwable);
        }
        public DeleteException(Throwable throwable)
        {
            super("DeleteException",throwable);
        }
    }
}
