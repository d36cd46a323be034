/*
 * Searches one user's mail for a keyword in the local database and on the server at once, feeding
 * hits into the shared queue. run queues an offline pass over cached rows on searchPool, opens a
 * connection and calls find on the all-mail folder, or on the inbox when there is none. find
 * splits the sequence numbers below a resume point into up to five ranges, each fetched by an
 * OnlineSearch on its own connection, whose messages are loaded through LoadEmailTask on loadPool
 * and checked in OnLoadSuccess. The listener's OnSuccess fires each time the shared count reaches
 * twenty, when the timeout ends, and in a few end cases; close stops the pools and the connection.
 */
package com.dallavan.app.mail.mailclient.tasks;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MessageManager;
import com.dallavan.app.mail.mailclient.activities.SettingActivity;
import com.dallavan.app.mail.mailclient.fragments.MainFragment;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.network.LoadEmailTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Folder;
import javax.mail.Message;

public class SearchTask implements Runnable, Gmail.RefreshTokenListener {
    private static final String TAG = "SearchTask";
    /**
     * Hits per batch: reaching it reports OnSuccess and resets count to 0, so results are reported
     * in batches of twenty.
     */
    private static final int MIN_RESULT = 20;
    /**
     * Caps one find: with 450 or more messages below the resume point, each of the five slices
     * spans 90 sequence numbers.
     */
    private static final int MAX_SEARCH = 450;
    /**
     * Slices per find; integer division gives searchPool and loadPool 2 threads each.
     */
    private static final int MAX_THREAD = 5;
    private String keyWord;
    private BlockingQueue<MessageView> queue;
    private User user;
    private volatile boolean isStop = false;
    private Mail mail = null;
    private ExecutorService searchPool = null;
    private ExecutorService loadPool = null;
    private ExecutorService timeOut = null;
    private SearchListener listener = null;
    /**
     * count and lastPosOn are shared by the offline search and the loads of every slice, on
     * several threads: their read-modify-writes hold this task's lock.
     */
    private volatile int count = 0;
    /**
     * UID where the online search resumes; -1 means it is taken from the oldest cached row of the
     * folder.
     */
    private volatile int lastPosOn = -1;
    /**
     * posMessage where the offline pass resumes; -1 means start at the newest cached row.
     */
    private int lastPosOff = -1;

    public SearchTask(String keyWord, User user, BlockingQueue<MessageView> queue) {
        this.keyWord = keyWord;
        this.user = user;
        this.queue = queue;
    }

    public SearchTask setListener(SearchListener listener) {
        this.listener = listener;
        return this;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    /**
     * Clears count and interrupts whichever thread calls this method.
     */
    public void setStop(boolean stop) {
        isStop = stop;
        count = 0;
        Thread.currentThread().interrupt();

    }

    @Override
    public void run() {
        // Without a user or keyword no pool is made and the listener is not called.
        if (user == null || keyWord == null) return;
        try {

            // Pools are made anew on every run; close acts on the ones current when it is called.
            searchPool = Executors.newFixedThreadPool(MAX_THREAD / 2);
            loadPool = Executors.newFixedThreadPool(MAX_THREAD / 2);
            timeOut = Executors.newSingleThreadExecutor();
            // Queued before connecting, so cached hits can reach the queue while the server login
            // is still under way.
            searchPool.submit(new OfflineSearch(user));
            this.mail = user.getMail();
            if (this.mail instanceof Gmail) {
                ((Gmail) mail).setListener(this);
                String newToken = AppUtils.updateToken(this.user.getEmail());
                if (newToken != null) {
                    this.user.setPass(newToken);
                }
            }
            this.mail = this.mail.newConnect();
            UserWrapper.addNewConnection(user, mail);
            Folder[] folders = this.mail.getListAvailableFolders();
            // An all-mail folder holds every message, so searching it alone covers all folders;
            // the inbox is the fallback.
            boolean isAllFolderNotFound = true;
            for (Folder f : folders) {
                if (MessageManager.parseDefaultFolder(f) == MessageManager.CATEGORY.ALL_MAIL) {
                    isAllFolderNotFound = false;
                    find(f);
                    break;
                }
            }
            if (isAllFolderNotFound) {
                for (Folder f : folders) {

                    if (isStop) {
                        break;
                    }
                    if (MessageManager.parseDefaultFolder(f) == MessageManager.CATEGORY.INBOX) {
                        find(f);
                        // As after the all-mail find, OnSuccess comes only from find, the slices
                        // or the timeout, not from below.
                        return;
                    }

                }

                // Reached when neither folder exists or stop was set mid-scan, so the listener
                // still gets an end signal.
                if (listener != null) {
                    listener.OnSuccess();
                }
            }
        } catch (Exception e) {
            // An interrupt after a stop request is a normal end and is not reported as an error.
            if (e instanceof InterruptedException && isStop) {
                return;
            }
            e.printStackTrace();
            if (listener != null) {
                listener.OnError(e);
            }
        } finally {
            // Removes only the first connection; find and each slice remove their own.
            UserWrapper.removeConnection(user, mail);
        }
    }

    /**
     * Opens its own connection, resolves the resume UID to a sequence number and queues slices
     * walking downward from it. Example: resume at sequence 103 gives slice 20 and mod 3, so
     * slices cover 103–83, 83–63, 63–43, 43–23 and 23–0, the last taking the remainder.
     */
    private void find(Folder folder) throws Exception {
        Mail mailSearch = this.mail.newConnect();
        UserWrapper.addNewConnection(user, mailSearch);
        try {
            Folder sourceFolder = mailSearch.openFolder(folder.getFullName(), Folder.READ_WRITE);
            // The first call starts at the oldest cached message of the folder, so the server
            // search covers what the offline pass cannot see.
            if (lastPosOn <= -1) {
                // quotes in folder names are doubled to keep the SQL literal intact
                String currentQuery = createQuery() + " AND filterFolder = '" + sourceFolder.getFullName().replace("'", "''") + "' ORDER BY posMessage ASC ";
                currentQuery += " LIMIT 1";
                lastPosOn = (int) SQLUtils.getItem(currentQuery).getPos();

            }
            ArrayList<Message> messages = mailSearch.getMessages(sourceFolder, false);
            if (messages != null && !messages.isEmpty()) {

                // If the lookup still leaves -1, the newest message on the server is the starting
                // point.
                if (lastPosOn <= -1) {
                    lastPosOn = (int) mailSearch.getUID(messages.get(messages.size() - 1));
                }
                final Message message = mailSearch.getMessageUID(sourceFolder.getFullName(), lastPosOn);
                if (message != null) {

                    int posMessage = message.getMessageNumber();

                    Flog.d(TAG, "lastPosOn" + posMessage);
                    int mod = 0;
                    int slice = 0;
                    if (posMessage >= MAX_SEARCH) {
                        slice = (MAX_SEARCH / MAX_THREAD);
                    } else {
                        mod = posMessage % MAX_THREAD;
                        slice = posMessage / MAX_THREAD;
                    }
                    // An earlier timer is stopped and a fresh one started, so the timeout counts
                    // from this find.
                    if (timeOut != null && !timeOut.isShutdown()) {
                        timeOut.shutdownNow();
                        timeOut = Executors.newSingleThreadExecutor();
                    }
                    timeOut.submit(new TimeOut());
                    // split the range below the last position into one slice per thread; the last slice takes the remainder
                    for (int i = 1; i <= MAX_THREAD && count <= MIN_RESULT; i++) {
                        // The fifth slice also subtracts mod, so its lower bound comes out at 0
                        // whenever fewer than 450 messages lie below, later clamped to 1.
                        if (i == MAX_THREAD) {
                            searchPool.submit(new OnlineSearch(mailSearch.newConnect(), sourceFolder,
                                    posMessage - ((i - 1) * slice),
                                    posMessage - (slice * i + mod)));
                        } else {
                            searchPool.submit(new OnlineSearch(mailSearch.newConnect(), sourceFolder,
                                    posMessage - ((i - 1) * slice),
                                    posMessage - (slice * i)));
                        }


                    }
                    // The next find resumes from this message's UID, unless OnLoadSuccess has
                    // already lowered it further.
                    synchronized (this) {
                        lastPosOn = Math.min(lastPosOn, (int) mailSearch.getUID(message));
                    }
                    Flog.d(TAG, "lastPosOnUpdate : " + lastPosOn);

                }
            } else {
                // An empty folder ends the search with OnSuccess.
                if (listener != null) {
                    listener.OnSuccess();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.OnError(e);
            }
        } finally {
            UserWrapper.removeConnection(user, mailSearch);
        }
    }

    public void close() {
        // Set first so running offline passes see the stop. The flag and the results are dealt
        // with here, and the thread below stops the pools and connection this run has now, so a
        // run that starts before the thread gets to them keeps its own.
        isStop = true;
        queue.clear();
        final ExecutorService searchPool = this.searchPool;
        final ExecutorService loadPool = this.loadPool;
        final ExecutorService timeOut = this.timeOut;
        final Mail mail = this.mail;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (searchPool != null && !searchPool.isShutdown()) {
                    searchPool.shutdownNow();
                }
                if (loadPool != null && !loadPool.isShutdown()) {
                    loadPool.shutdownNow();
                }
                if (timeOut != null && !timeOut.isShutdown()) {
                    timeOut.shutdownNow();
                }
                UserWrapper.removeConnection(user, mail);

            }
        }).start();
    }

    /**
     * Clears both resume points so the next run starts over from the newest cached row and the
     * oldest cached UID, then closes like close.
     */
    public void reset() {
        count = 0;
        lastPosOn = -1;
        lastPosOff = -1;
        close();
    }

    @Override
    public String onRefreshToken(String email) {
        String newToken = AppUtils.updateToken(email);
        if (user != null && newToken != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(newToken);
            AppUtils.updatePass(user);
        }
        return newToken;
    }

    /**
     * A message matches when the keyword occurs, ignoring case, in any text field or in a date's
     * toString; the first hit short-circuits the rest.
     */
    private boolean searchKey(MessageView messageView, String keyWord) {
        return match(messageView.getFrom(), keyWord, true) ||
                match(messageView.getFrom(), keyWord, true) ||
                match(messageView.getAttaches(), keyWord, true) ||
                match(messageView.getTitle(), keyWord, true) ||
                match(messageView.getBody(), keyWord, true) ||
                match(messageView.getTo(), keyWord, true) ||
                match(messageView.getSendDate().toString(), keyWord, true) ||
                match(messageView.getToDate().toString(), keyWord, true);
    }

    /**
     * Tries each start offset where the keyword still fits: a source of length 10 and keyword of
     * length 3 tries offsets 0 to 7. A keyword longer than the source makes last negative, so the
     * loop does not run and false is returned.
     */
    private boolean match(String source, String subString, boolean ignoreCase) {
        for (int i = 0, last = source.length() - subString.length(); i <= last; i++) {
            if (source.regionMatches(ignoreCase, i, subString, 0, subString.length())) {
                return true;
            }
        }
        return false;
    }

    private String createQuery() {
        return "SELECT * FROM Email WHERE userID = '" + user.getId() + "'";
    }

    public class OfflineSearch implements Runnable {
        User user;

        public OfflineSearch(User user) {
            this.user = user;
        }

        /**
         * Reads the user's cached rows in pages of up to 101, newest posMessage first, adding hits
         * to the queue, and calls itself again until MIN_RESULT hits are counted, stop is set or a
         * page comes back empty.
         */
        @Override
        public void run() {
            String query = createQuery();
            query += " ORDER BY posMessage DESC ";
            query += " LIMIT 1";
            MessageView firstMessage = new MessageView();
            try {
                firstMessage = SQLUtils.getItem(query);
            } catch (Exception e) {
                // An interrupted lookup hands this pass to AppUtils.addToErrorTask and ends it.
                if (e instanceof InterruptedException) {
                    AppUtils.addToErrorTask(this);
                    return;
                }
            }
            // The first page includes the newest row with <=; later pages use < so the previous
            // page's last row is not read again.
            String operator = " <= ";
            if (lastPosOff == -1) {
                lastPosOff = (int) firstMessage.getPos();
            } else {
                operator = operator.replace("=", "");
            }
            String currentQuery = createQuery() + " AND posMessage" + operator + lastPosOff + " ORDER BY posMessage DESC";
            currentQuery += " LIMIT 0,101";
            try {
                ArrayList<MessageView> messageViews = SQLUtils.loadAllMessage(currentQuery);

                Flog.d(TAG, "query : " + currentQuery);


                if (messageViews.isEmpty()) {
                    return;
                }
                for (MessageView messageView : messageViews) {
                    Flog.d("Search : " + searchKey(messageView, keyWord));
                    if (searchKey(messageView, keyWord)) {
                        synchronized (SearchTask.this) {
                            ++count;
                        }
                        queue.add(messageView);
                    }
                }
                Flog.d(TAG, "count1=" + count);
                // Pages are sorted descending, so the last row holds the lowest posMessage read so
                // far.
                lastPosOff = (int) messageViews.get(messageViews.size() - 1).getPos();
                Flog.d(TAG, "lastPosOff=" + lastPosOff);
                if (count < MIN_RESULT && !isStop) {
                    run();
                } else {
                    // When the pass ends on stop, count may be below MIN_RESULT and nothing is
                    // reported; the check holds the lock because the slices raise and reset count
                    // too.
                    synchronized (SearchTask.this) {
                        if (listener != null && count >= MIN_RESULT) {
                            count = 0;
                            listener.OnSuccess();
                        }
                    }
                }
            } catch (Exception e) {

                if (e instanceof InterruptedException && isStop) {
                    return;
                }
                e.printStackTrace();
            }


        }
    }

    /**
     * Fetches one sequence-number range on its own connection. Each message goes to a
     * LoadEmailTask on the load pool, which calls back OnLoadSuccess.
     */
    public class OnlineSearch implements Runnable, LoadEmailTask.LoadEmailListener {
        private Mail mail;
        private Folder folder;
        private int from;
        private int to;

        public OnlineSearch(Mail mail, Folder folder, int from, int to) {

            this.mail = mail;
            this.folder = folder;
            this.from = from;
            this.to = to;
        }

        @Override
        public void run() {
            // A slice with a -1 bound or no connection or folder returns at once.
            if (mail == null || folder == null || this.from == -1 || this.to == -1) {
                return;
            }
            try {
                this.folder = this.mail.openFolder(this.folder.getFullName(), Folder.READ_WRITE);


                Message[] messages = load(from, to, this.mail, this.folder);
                if (messages != null) {
                    for (Message message : messages) {
                        // Each message is loaded by its sequence number in a task of its own;
                        // results come back through OnLoadSuccess.
                        loadPool.submit(new LoadEmailTask(user, this.folder.getFullName(), message.getMessageNumber()).setListener(OnlineSearch.this));
                    }
                }
            } catch (Exception e) {
                if (null != listener) {
                    listener.OnError(e);
                }
            } finally {
                UserWrapper.removeConnection(user, mail);
            }
        }

        /**
         * from is the higher sequence number and to the lower, since slices walk downward: from 23
         * and to 0 become low 1 and high 23.
         */
        private Message[] load(int from, int to, Mail mail, Folder sourceFolder) throws Exception {

            int high = from;
            int low = to;
            // Lower bounds below 1 are clamped to 1.
            if (low < 1) {
                low = 1;
            }
            Flog.d(TAG, "start " + high);
            Flog.d(TAG, "end " + low);
            // Equal bounds after clamping, e.g. from 1 and to 0, return null and the slice loads
            // nothing.
            if (high == low) {
                return null;
            }
            // Bounds are passed low first: low, then high.
            return mail.getMessages(sourceFolder, low, high, false);

        }


        @Override
        public void OnLoadSuccess(MessageView messageView) {
            Flog.d(TAG, "count4=" + messageView.getId());
            synchronized (SearchTask.this) {
                if (searchKey(messageView, keyWord)) {
                    queue.add(messageView);
                    ++count;
                    Flog.d(TAG, "count2=" + count);
                }
                // Keeps the lowest position loaded, so the next find resumes below every message
                // seen.
                if (lastPosOn > messageView.getPos()) {
                    lastPosOn = (int) messageView.getPos();
                }
                if (count >= MIN_RESULT) {
                    if (null != listener) {
                        count = 0;
                        listener.OnSuccess();
                    }
                }
            }
        }

        @Override
        public void OnEmailRemoved() {

        }

        @Override
        public void OnError(Exception e) {
            if (null != listener) {
                listener.OnError(e);
            }
        }
    }

    public class TimeOut implements Runnable {

        @Override
        public void run() {
            // Waits for the delay chosen in settings, looked up in MainFragment.timeOut by
            // SettingActivity.currentTimeOut, then reports whatever was found and closes the whole
            // search. If close or a new find interrupts the sleep first, the catch ends it with no
            // report.
            try {
                Thread.sleep(MainFragment.timeOut.get(SettingActivity.currentTimeOut));
                count = 0;
                Flog.d(TAG, "on1");
                if (listener != null) {
                    listener.OnSuccess();
                }
                close();
            } catch (Exception e) {
                // interrupted when the search is closed before the timeout
            }
        }
    }

    /**
     * OnSuccess may come many times per search, once per batch and again on timeout; OnError may
     * come from run, find or any slice.
     */
    public interface SearchListener {
        void OnError(Exception e);

        void OnSuccess();
    }

}
