/*
 * Fills a caller-owned list of message rows for one user and folder, first from the local Email
 * table and then, when the cache yields fewer than MIN_ITEM matches, by paging older messages from
 * the IMAP server. Rows are filtered by checkFlag, deduplicated in updateItem and announced to a
 * ProducerListener with their index. Server rows are buffered, queued for saving through
 * SaveDbTask, and merged newest first in loadSuccess. loadFromServer and load recurse into each
 * other, bounded by MAX_LOAD, isRun, message 1 and MAX_TRY retries.
 */
package com.dallavan.app.mail.mailclient.tasks;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.activities.MainActivity;
import com.dallavan.app.mail.mailclient.activities.SettingActivity;
import com.dallavan.app.mail.mailclient.fragments.MainFragment;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.tasks.db.SaveDbTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProducerTask extends RunnableWrapper implements Comparator<MessageView>, Gmail.RefreshTokenListener, SaveDbTask.SaveDBListener {

    /**
     * Page size for server fetches, in message numbers, and the matched-row count at which server
     * paging stops.
     */
    public static final int MAX_LOAD = 100;

    private User user = null;
    /**
     * Position boundary, compared with posMessage and holding message UIDs: the database pass
     * reads below or above it, and each page moves it down to the oldest row seen.
     */
    private long taskID = 0;

    private static final String TAG = ProducerTask.class.getSimpleName();
    /**
     * Retries allowed after failed server attempts; the counter is a field, so the limit covers
     * the whole run, not each page.
     */
    private static final int MAX_TRY = 3;
    private static final int MIN_ITEM = 7;
    private String filter = null;
    /**
     * Cleared by setRun(false) or by TimeOut; once false, load buffers no further messages and
     * stops paging.
     */
    private boolean isRun = true;
    private String flag = null;
    private int mSize = 0;
    private Folder folder = null;
    private ProducerListener listener = null;
    /**
     * The caller's list, stored by reference and changed in place by updateItem.
     */
    private ArrayList<MessageView> list = null;
    private ArrayList<MessageView> messageViews = new ArrayList<>();
    private boolean isFirst;
    private ExecutorService timeOut = Executors.newSingleThreadExecutor();
    private boolean isLoadBack = false;
    private int countTry = 0;
    public ProducerTask(ArrayList<MessageView> arrayList, User user, long taskID, String filter, String flag, boolean isFirst) {
        this.user = user;
        this.taskID = taskID;
        this.filter = filter;
        this.flag = flag;
        this.list = arrayList;
        this.isFirst = isFirst;
    }

    public ProducerTask setLoadBack(boolean loadBack) {
        isLoadBack = loadBack;
        return this;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public ProducerTask setListener(ProducerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Load-back mode ends after one database pass. Otherwise the database pass runs, the
     * attachment timeout starts, and the server is asked only while running and with fewer than
     * MIN_ITEM matches; any exception ends the run quietly.
     */
    @Override
    public void run() {
        super.run();
        AppUtils.updateState(MainActivity.STATUS.LOADING);
        try {
            if(isLoadBack){
                loadBackFromDb();
                loadSuccess();
                return;
            }
            loadMoreFromDb();
            setTimeOut();
            if (!isRun||mSize >= MIN_ITEM) {
                loadSuccess();
            } else {
                mSize = 0;
                String query = createQuery();
                query+= " ORDER BY posMessage ASC LIMIT 1";
                MessageView messageView = new MessageView();
                try {
                    messageView = SQLUtils.getItem(query);
                }catch (Exception e){
                    if(e instanceof InterruptedException){
                        Flog.d(TAG,"close task : "+TAG);
                        return;
                    }
                }
                loadFromServer(messageView.getPos());
            }
        }catch (Exception e){
        }
        Flog.d(TAG,"close task : "+TAG);
    }

    /**
     * Reads up to 101 rows above taskID in ascending order; each match is inserted at index 0, so
     * rows 51, 52, 53 end up as 53, 52, 51 at the top.
     */
    private void loadBackFromDb() {
        String query = createQuery();
        query+= " AND posMessage > " +taskID+ " ORDER BY posMessage ASC LIMIT 0,101";
        Flog.d(TAG,"query " +query);
        try {
            ArrayList<MessageView> data = SQLUtils.loadAllMessage(query);
            for(MessageView messageView : data){
                if(checkFlag(messageView,flag))
                    updateItem(messageView);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the Attach filter gets a time limit; any earlier timer is shut down, which interrupts
     * its sleep, before a fresh one starts.
     */
    private void setTimeOut() {
        if (flag == null) return;
        if (flag.equalsIgnoreCase("Attach")) {
            if (timeOut != null && !timeOut.isShutdown())
                timeOut.shutdownNow();
            timeOut = Executors.newSingleThreadExecutor();
            timeOut.execute(new TimeOut());
        }
    }

    private String createQuery() {
        // Quotes in the folder name are doubled so they stay inside the SQL literal
        return "SELECT * FROM Email WHERE userID = '" + user.getId() + "' AND filterFolder = '"
                + String.valueOf(filter).replace("'", "''") + "'";
    }

    /**
     * Reads up to 101 cached rows at or below taskID, highest first, and pages down recursively
     * while fewer than five rows match and the oldest cached position is not reached.
     */
    private void loadMoreFromDb() {
        String where = " ORDER BY posMessage ASC  LIMIT 1";
        String query = createQuery() + where;
        MessageView messageView = new MessageView();
        try {
            messageView = SQLUtils.getItem(query);
        }catch (Exception e){
            if(e instanceof InterruptedException)return;
            // Any other failure of the boundary lookup registers this task with
            // AppUtils.addToErrorTask and carries on with the paging query.
            AppUtils.addToErrorTask(this);
        }
        // Strips the '=' from ' <= ', giving ' < ' for later pages, so with taskID 5000 the query
        // reads posMessage < 5000 and skips the row already shown.
        String operator = !isFirst && taskID>0?" <= ".replace("=",""):" <= ";
        where = " ORDER BY posMessage DESC LIMIT 0,101";
        query = createQuery() + " AND posMessage"+operator+"" + taskID+""+ where;
        Flog.d(TAG, "query " + query);
        try {
            ArrayList<MessageView> data = SQLUtils.loadAllMessage(query);
            for (MessageView row : data) {
                if(checkFlag(row,flag)){
                    updateItem(row);
                    mSize++;
                }
            }
            if(data.isEmpty()){
                return;
            }
            taskID = data.get(data.size()-1).getPos();
            // isFirst is never changed here, so a first load fetches the boundary row again;
            // updateItem drops it as a duplicate.
            if (mSize < 5) {
                if(taskID>messageView.getPos()){
                    loadMoreFromDb();
                }
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                throw e;
            }
            e.printStackTrace();
        }
    }

    /**
     * Values match case-insensitively: an empty string or "all" accepts every row, "Unread"
     * rejects SEEN, "Flag" requires USER among the system flags, "Attach" requires attachments,
     * and any other value rejects all; flag must not be null.
     */
    public static boolean checkFlag(MessageView messageView, String flag) {
        if (!flag.equalsIgnoreCase("")) {
            if (flag.equalsIgnoreCase("Unread")) {
                Flags.Flag[] flags = messageView.getFlag().getSystemFlags();
                for (Flags.Flag systemFlag : flags) {
                    if (systemFlag.equals(Flags.Flag.SEEN))
                        return false;
                }
                return true;
            } else if (flag.equalsIgnoreCase("Flag")) {
                Flags.Flag[] flags = messageView.getFlag().getSystemFlags();
                for (Flags.Flag systemFlag : flags) {
                    if (systemFlag.equals(Flags.Flag.USER))
                        return true;
                }
                return false;
            } else if (flag.equalsIgnoreCase("Attach")) {
               return messageView.isAttaches();
            }
            else if (flag.equalsIgnoreCase("all")) {
                return true;
            }
        } else return true;
        return false;
    }

    /**
     * A row matching a listed one in position, user and folder name (case ignored) is skipped;
     * others are appended, or put at index 0 in load-back mode, and announced with that index.
     */
    private void updateItem(MessageView messageView) {
        for (MessageView item : list) {
            if (item.getPos() == messageView.getPos()
                    && item.getUserID() == messageView.getUserID() && item.getFilter().equalsIgnoreCase(messageView.getFilter()))
                return;
        }
        int index = list.size();
        if(isLoadBack)index = 0;
        list.add(index, messageView);
        if (listener != null) listener.onInserted(index, messageView);
    }


    /**
     * Opens a fresh connection, registered with UserWrapper while in use, and works out the next
     * page. A uidNext above -1 pages below that message; otherwise paging starts at the newest.
     * Gmail accounts first get this task as token refresher and a current token as password.
     */
    private void loadFromServer(long uidNext) throws InterruptedException{
        boolean isException = false;
        Mail mail = null;
        try {
            mail = user.getMail();
            if (mail instanceof Gmail) {
                ((Gmail) mail).setListener(this);
                String token = AppUtils.updateToken(user.getEmail());
                if (token != null)
                    user.setPass(token);
            }
            mail = mail.newConnect();
            UserWrapper.addNewConnection(user, mail);
            folder = mail.openFolder(filter, Folder.READ_WRITE);
            ArrayList<Message> messageArrayList = mail.getMessages(folder,false);
            if(messageArrayList.isEmpty()){
                loadSuccess();
               return;
            }
            Message message = messageArrayList.get(messageArrayList.size()-1);
            // Newest message number 500 gives start 500 and end 400, a first page of 101 messages.
            long start = message.getMessageNumber(),end = message.getMessageNumber()-MAX_LOAD;
            if(uidNext>-1){
                message = mail.getMessageUID(filter,uidNext);
                // The message for uidNext is excluded: number 400 gives start 399 and end 300.
                start = message.getMessageNumber() - 1;
                end = message.getMessageNumber()- MAX_LOAD;
            }
            load(start,end);
        }catch (Exception e){
            isException = true;
            if (e instanceof InterruptedException) {
                UserWrapper.removeConnection(user, mail);
                throw new InterruptedException();
            }
            if (listener != null) {
                listener.onError(e);
            }
        }finally {
            UserWrapper.removeConnection(user, mail);
        }
        // After a failure the whole attempt is repeated while countTry stays within MAX_TRY; with
        // no failure or no retries left, the buffered rows are merged.
        if(isException && ++countTry<=MAX_TRY){
            loadFromServer(uidNext);
        }else loadSuccess();
        loadSuccess();
    }

    public ProducerTask setRun(boolean run) {
        isRun = run;
        if (!run) {
          closeFolder();
        }
        Thread.currentThread().interrupt();
        return this;
    }

    private void closeFolder() {
        if (saveDb != null && !saveDb.isShutdown())
            saveDb.shutdownNow();
        if (folder == null) return;
        try {
            folder.close(true);
        } catch (Exception ignore) {
        }
    }

    /**
     * Fetches message numbers end to start over a new connection, buffers and saves those that
     * pass checkFlag, then either asks loadFromServer for the next older page or merges the
     * results.
     */
    private void load(long start, long end) throws InterruptedException {
        if (end <= 1) {
            end = 1;
        }
        Flog.d(TAG, "start " + start);
        Flog.d(TAG, "end " + end);
        // Start 0 means the previous page already reached message 1, e.g. a boundary message
        // number 1 gives start 0; the listener is then told there is no older mail.
        if ((start == end && start != 1) || start == 0) {
            loadSuccess();
            if (listener != null)
                listener.onEndOfEmail();
            return;
        }
        Mail mail = null;
        try {
            mail = user.getMail();
            if (mail instanceof Gmail) {
                ((Gmail) mail).setListener(this);
                String token = AppUtils.updateToken(user.getEmail());
                if (token != null)
                    user.setPass(token);
            }
            mail = mail.newConnect();
            UserWrapper.addNewConnection(user, mail);
            Folder emailFolder = mail.openFolder(filter, Folder.READ_WRITE);
            ArrayList<MessageView> arrayList = getItemsNoBody((int) end,(int) start,emailFolder,user,filter);
            for (MessageView messageView : arrayList) {
                if(checkFlag(messageView,flag) && isRun){
                    messageViews.add(messageView);
                    SQLThread.serviceSQL.submit(new SaveDbTask(messageView).setListener(this));
                    mSize++;
                }
            }
            Flog.d(TAG,"size "+mSize);
            // Paging goes on while fewer than MAX_LOAD rows matched and the page did not reach
            // message 1; sorted newest first, the last row's UID sets the next boundary.
            if(mSize< MAX_LOAD && end!=1){
                Collections.sort(arrayList,this);
                taskID = arrayList.get(arrayList.size()-1).getPos();
                Flog.d(TAG,"taskID : "+taskID);
                if(isRun)
                loadFromServer(taskID);
            }else {
                loadSuccess();
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                throw new InterruptedException();
            }
        } finally {
            UserWrapper.removeConnection(user, mail);
        }

    }
    /**
     * Builds header-only rows for message numbers start to end inclusive, start being the lower
     * bound; the folder is opened if needed and always closed, and a failing message stops the
     * loop, returning the rows built so far.
     */
    public static ArrayList<MessageView> getItemsNoBody(int start, int end, Folder folder, User user, String filter) throws Exception {
        ArrayList<MessageView> arrayList = new ArrayList<>();
        if (!folder.isOpen())
            folder.open(Folder.READ_WRITE);
        Message[] messages = folder.getMessages(start, end);
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.ENVELOPE);
        profile.add(FetchProfile.Item.FLAGS);
        profile.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(messages, profile);
        try {
            for (Message message : messages) {
                long id = ((IMAPFolder) folder).getUID(message);
                Address[] froms = message.getFrom();
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(AppUtils.getRecipientFromType(message, Message.RecipientType.BCC));
                jsonArray.put(AppUtils.getRecipientFromType(message, Message.RecipientType.CC));
                jsonArray.put(AppUtils.getRecipientFromType(message, Message.RecipientType.TO));
                // Recipients are stored as a JSON array of three entries in the fixed order BCC,
                // CC, TO; senders as an array of name and address objects.
                String to = jsonArray.toString();
                JSONArray senders = new JSONArray();
                for (Address from : froms) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", ((InternetAddress) from).getPersonal());
                    jsonObject.put("address", ((InternetAddress) from).getAddress());
                    senders.put(jsonObject);
                }
                arrayList.add(new MessageView()
                        .setPos(id)
                        .setType(user.getType())
                        .setIcon(AppUtils.randomColor())
                        .setSave(false)
                        .setTitle(message.getSubject())
                        .setFrom(senders.toString())
                        .setSendDate(message.getSentDate())
                        .setToDate(message.getReceivedDate())
                        .setId(((IMAPMessage) message).getMessageID())
                        .setFlag(message.getFlags())
                        .setUserID(user.getId())
                        .setFilter(filter)
                        .setTo(to));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            folder.close(true);
        }
        return arrayList;
    }

    /**
     * Sorts buffered server rows newest first and merges them through updateItem, which appends
     * them; it may run more than once per run, each time reporting success and COMPLETE.
     */
    private void loadSuccess() {
        Collections.sort(messageViews,this);
        for(MessageView messageView : messageViews){
            updateItem(messageView);
        }
        messageViews.clear();
        if (listener != null) {
            listener.onLoadSuccess();
        }
        AppUtils.updateState(MainActivity.STATUS.COMPLETE);
    }

    /**
     * Newest first by received time in whole seconds: o1 at 100 s and o2 at 160 s give 60, so o2
     * sorts ahead.
     */
    @Override
    public int compare(MessageView o1, MessageView o2) {
        return (int) (o2.getToDate().getTime()/1000 - o1.getToDate().getTime()/1000);
    }

    @Override
    public String onRefreshToken(String email) {
        String token = AppUtils.updateToken(email);
        if (user != null && token != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(token);
            AppUtils.updatePass(user);
        }
        return token;
    }
    private ExecutorService saveDb = Executors.newSingleThreadExecutor();
    @Override
    public void OnSaveComplete(MessageView messageView) {

    }

    /**
     * onError may fire once per failed server attempt, onInserted once per added row with its list
     * index, and onLoadSuccess more than once per run.
     */
    public interface ProducerListener {
        void onError(Exception e);

        void onInserted(int pos, MessageView messageView);

        void onEndOfEmail();

        void onLoadSuccess();
    }

    /**
     * After the configured timeout, zeroes mSize, clears isRun so load stops paging, and marks the
     * state COMPLETE; an interrupted sleep, as from shutdownNow, skips all of that.
     */
    public class TimeOut implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(MainFragment.timeOut.get(SettingActivity.currentTimeOut));
                mSize = 0;
                isRun = false;
                Flog.d(TAG, "on1");
                AppUtils.updateState(MainActivity.STATUS.COMPLETE);
            } catch (Exception ignored) {
            }
        }
    }

}
