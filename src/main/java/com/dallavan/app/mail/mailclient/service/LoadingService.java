/*
 * Keeps the user's mail accounts synchronized in the background as a sticky, bound Android service
 * driven by application event-bus messages and task callbacks. A loop on its own thread takes TASK
 * signals from a blocking queue. Those signals come from internet-state reports, reload requests
 * and folder push events, and each one can fan out a LoadNewEmailTask per account. Results come
 * back through onNewEmails, which posts notifications, saves rows through the SQL thread, plays a
 * ringtone and broadcasts to activities. User operations (move, flag, delete, download, send,
 * draft) run on separate pools and raise taskID, and waitForClose keeps the service in the
 * foreground while taskID stays above zero.
 */
package com.dallavan.app.mail.mailclient.service;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.AccountsUpdateListener;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.activities.MainActivity;
import com.dallavan.app.mail.mailclient.activities.SettingActivity;
import com.dallavan.app.mail.mailclient.jobs.SyncJob;
import com.dallavan.app.mail.mailclient.model.ItemSendWrapper;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.notifications.DownloadNotification;
import com.dallavan.app.mail.mailclient.notifications.NewMessageNotification;
import com.dallavan.app.mail.mailclient.notifications.NotificationHelper;
import com.dallavan.app.mail.mailclient.receivers.AccountReceiver;
import com.dallavan.app.mail.mailclient.receivers.ConnectivityReceiver;
import com.dallavan.app.mail.mailclient.receivers.DeleteNotificationReceiver;
import com.dallavan.app.mail.mailclient.receivers.LanguageConfigReceiver;
import com.dallavan.app.mail.mailclient.receivers.ReDownloadReceiver;
import com.dallavan.app.mail.mailclient.receivers.ReSentEmailReceiver;
import com.dallavan.app.mail.mailclient.tasks.db.DeleteDbTask;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.tasks.db.SaveDbTask;
import com.dallavan.app.mail.mailclient.tasks.network.AutoReloadNewEmail;
import com.dallavan.app.mail.mailclient.tasks.network.BindingTask;
import com.dallavan.app.mail.mailclient.tasks.network.ConnectTask;
import com.dallavan.app.mail.mailclient.tasks.network.DownloadFileTask;
import com.dallavan.app.mail.mailclient.tasks.network.ErrorTask;
import com.dallavan.app.mail.mailclient.tasks.network.FlagTask;
import com.dallavan.app.mail.mailclient.tasks.network.InternetInterruptTask;
import com.dallavan.app.mail.mailclient.tasks.network.LoadNewEmailTask;
import com.dallavan.app.mail.mailclient.tasks.network.MoveTask;
import com.dallavan.app.mail.mailclient.tasks.network.SaveDraftTask;
import com.dallavan.app.mail.mailclient.tasks.network.SendEmailTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the callback target for the tasks it starts, so results from several worker threads
 * land in these listener methods. As a Runnable it is the queue-draining loop submitted to
 * loadedEmail.
 */
public class LoadingService extends Service implements InternetInterruptTask.InternetListener, LoadNewEmailTask.NewEmailListener,
        DownloadFileTask.DownloadFileListener, ConnectivityReceiver.ConnectivityReceiverListener,
        SaveDbTask.SaveDBListener, DeleteDbTask.DeleteListener, Runnable, AutoReloadNewEmail.AutoReloadListener {

    private static final String TAG = "LoadingService";
    /**
     * Request code for the PendingIntent that opens a finished download from its notification.
     */
    private static final int INT_REQUEST_DOWNLOAD = 1001;

    /**
     * Thread count for the delete/move, flag and download pools, so at most three of each kind run
     * at once and the rest wait in the pool queue.
     */
    public static final int INT_MAX_POOL = 3;
    /**
     * Size of executorService, which is shared by per-account loads, connect tasks and folder
     * bindings; submissions beyond 15 running tasks wait for a free thread.
     */
    private static final int MAX_USER = 15;

    /**
     * Signals consumed by run(): NEW_EMAIL always triggers a load, RELOAD and NETWORK are
     * throttled to one load per 10 seconds, and OTHER ends the loop.
     */
    public enum TASK {
        RELOAD,
        NETWORK,
        NEW_EMAIL,
        OTHER
    }

    public enum STATE {
        DELETE,
        ARCHIVE,
        UPDATE,
        MOVE,
        DOWNLOAD,
        CONNECT,
        NONE
    }


    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * Last reported internet state; starting at false means the first true report counts as a
     * transition and enqueues NETWORK.
     */
    public boolean isInternet = false;

    /**
     * Runs one LoadNewEmailTask or ConnectTask per account and every BindingTask.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(MAX_USER);
    ExecutorService deleteService = Executors.newFixedThreadPool(INT_MAX_POOL);
    ExecutorService flagService = Executors.newFixedThreadPool(INT_MAX_POOL);
    /**
     * Single thread reserved for interruptTask, which reports internet status back through
     * onInternetStatus.
     */
    ExecutorService netService = Executors.newSingleThreadExecutor();
    ExecutorService downloadService = Executors.newFixedThreadPool(INT_MAX_POOL);
    ExecutorService errorService = Executors.newSingleThreadExecutor();
    /**
     * Single thread, so foreground waits run one after another, and the event-bus unregister
     * submitted in onDestroy runs only after them.
     */
    ExecutorService waitForClose = Executors.newSingleThreadExecutor();

    InternetInterruptTask interruptTask = new InternetInterruptTask();

    /**
     * Message notifications currently shown, newest first; index 0 holds the highest id and is
     * used to pick the next one.
     */
    ArrayList<NewMessageNotification> notifications = new ArrayList<>();
    LanguageConfigReceiver languageConfigReceiver = new LanguageConfigReceiver();
    AccountReceiver accountReceiver = new AccountReceiver();
    DeleteNotificationReceiver deleteNotificationReceiver = new DeleteNotificationReceiver();
    ReDownloadReceiver downloadReceiver = new ReDownloadReceiver();
    ReSentEmailReceiver reSentEmailReceiver = new ReSentEmailReceiver();
    /**
     * Base for notification ids: each message notification is posted as 100 + its own id (ids
     * start at 1), and 99 is used for the group summary and the foreground notification.
     */
    private int NOTIFICATION_NEW_EMAIL_ID = 100;
    /**
     * Fixed id for the failed-send notification, so each new failure replaces the previous one.
     */
    private int NOTIFICATION_RE_SEND_EMAIL_ID = 100;
    /**
     * Active download notifications, matched against callbacks by file name.
     */
    private ArrayList<DownloadNotification> downloadList = new ArrayList<>();

    /**
     * Folder bindings started by actionBindingFolder, kept so actionRemoveUser can unbind the one
     * for a removed account.
     */
    private ArrayList<BindingTask> tasks = new ArrayList<>();
    /**
     * Count of user operations still running: incremented on each submit (checkOption, sendEmail,
     * saveMessageToDraft) and decremented by INT_UPDATE_TASK_ID events; waitForClose polls it.
     */
    private int taskID = 0;
    private ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver(this);
    private boolean isNoEmail = true;
    private ExecutorService autoRefresh = Executors.newSingleThreadExecutor();
    private AutoReloadNewEmail autoReloadNewEmail = new AutoReloadNewEmail();
    private ExecutorService loadedEmail = Executors.newSingleThreadExecutor();
    private AccountsUpdateListener accountsUpdateListener = new AccountsUpdateListener();
    private boolean isForeground = false;
    /**
     * Messages already notified, newest first; createNotification checks it to skip a message it
     * has already shown.
     */
    private ArrayList<MessageView> newMessage = new ArrayList<>();
    /**
     * Bounded to 1024 signals; ArrayBlockingQueue.add throws IllegalStateException instead of
     * blocking when the queue is full.
     */
    private BlockingQueue<TASK> queue = new ArrayBlockingQueue<>(1024);
    private Ringtone ringtone = null;
    /**
     * Time of the last load started by run(); -1 means none yet, which lets the first throttled
     * signal through.
     */
    private long timeLoadNew = -1;
    /**
     * Time the ringtone last started; -1 means never, so the first batch of new mail always rings.
     */
    private long timeRingTone = -1;

    public LoadingService() {
    }

    public boolean isNoEmail() {
        return isNoEmail;
    }

    public void setNoEmail(boolean noEmail) {
        isNoEmail = noEmail;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the LocalBinder, so clients in the same process get this instance and call its
        // public methods directly.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Flog.d(TAG, "restart : " + startId);
        // START_STICKY makes the system recreate the service after killing it, possibly with a
        // null intent, which is fine because the intent is never read here.
        return Service.START_STICKY;
    }

    /**
     * Builds the ongoing notification that startForeground needs while operations are pending.
     */
    private Notification buildForegroundNotification() {
        String channelId = getPackageName() + "waiting";
        NewMessageNotification.createChannel(LoadingService.this, channelId, false);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        builder.setOngoing(true)
                .setContentTitle(getString(R.string.binding))
                .setContentText(getString(R.string.execute_task))
                .setSmallIcon(android.R.drawable.stat_sys_warning);
        return builder.build();
    }

    @Override
    public void onCreate() {
        // Registration must come first so onEvent receives Messages; unregistering happens in
        // onDestroy after the queued foreground waits.
        MainApplication.applicationEventBus.register(this);
        // Users are loaded only when the application already holds accounts.
        if (MainApplication.getInstance().getListAccounts().size() > 0) {
            AppUtils.loadUsers();
        }

        setupReceiverConfig();
        // Starts the queue-draining loop; signals added before it runs are buffered by the queue.
        setupLoadedEmail();

        interruptTask.setListener(LoadingService.this);
        // interruptTask reports connectivity back into onInternetStatus, which feeds NETWORK
        // signals to the loop.
        netService.submit(interruptTask);
        // The auto-reload task calls OnReload, which enqueues RELOAD signals.
        autoRefresh.submit(autoReloadNewEmail.setListener(this));
        errorService.submit(new ErrorTask(MainApplication.getInstance().getRunAbles()));
        // The periodic SyncJob is scheduled only below API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            SyncJob.scheduleJob();
        }
        super.onCreate();

        // A null handler delivers account updates on the main thread, and false skips an immediate
        // callback with the current accounts.
        AccountManager.get(LoadingService.this).addOnAccountsUpdatedListener(accountsUpdateListener, null, false);
    }

    private void setupLoadedEmail() {
        loadedEmail.execute(this);
    }


    @Override
    public void onInternetStatus(boolean isInternet) {
        if (isInternet) {
            AppUtils.updateState(MainActivity.STATUS.NETWORK_200);
        } else {
            AppUtils.updateState(MainActivity.STATUS.NETWORK_404);
        }
        if (this.isInternet != isInternet) {
            if (!this.isInternet) {
                addToLoadTask(TASK.NETWORK);
            }
            this.isInternet = isInternet;
        }
    }

    private void addToLoadTask(TASK id) {
        queue.add(id);
    }

    @Override
    public void OnReload() {
        addToLoadTask(TASK.RELOAD);
        for (User user : MainApplication.getInstance().getListAccounts()) {
            SQLUtils.updateUser(user);
        }
    }

    /**
     * Starts one inbox load per account in parallel on executorService; each result returns
     * asynchronously through onNewEmails or onError.
     */
    private void loadNewEmail() {

        final ArrayList<UserWrapper> listAccounts = MainApplication.getInstance().getListAccounts();
        if (listAccounts.isEmpty()) {
            return;
        }
        for (User user : listAccounts) {
            Flog.d(TAG, "test :" + user.getId());
            // The inbox folder name comes from the library's folder map, looked up again for each
            // account.
            String folderName = Mail.folder.get(Mail.FOLDER_EMAIL.Inbox);
            LoadNewEmailTask loadNewEmailTask = new LoadNewEmailTask(folderName, user).setListener(this);
            executorService.submit(loadNewEmailTask);
        }
    }

    @Override
    public void onNewEmails(ArrayList<MessageView> list) {

        //sort
        Collections.sort(list, new Comparator<MessageView>() {
            @Override
            public int compare(MessageView o1, MessageView o2) {
                return (int) (o1.getPos() - o2.getPos());
            }
        });

        Flog.d(TAG, "createNotification");
        for (MessageView view : list) {
            if (SettingActivity.isNotification) {
                createNotification(view);
            }
            updateNewEmail(view);
        }

        try {
            // Rings at most once every 10 seconds. A batch arriving 4 s after the last ring stays
            // silent; one arriving 12 s after rings again.
            if (System.currentTimeMillis() - timeRingTone > 10 * 1000 || timeRingTone == -1) {
                timeRingTone = System.currentTimeMillis();
                ringtone = RingtoneManager.getRingtone(this, SettingActivity.uriSoundNotify);
                ringtone.play();

                // Stopping is posted to the main looper 3 seconds later, so the sound lasts at
                // most 3 seconds.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ringtone.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Tells every activity how many messages this batch held, under the shared selected-mail
        // key.
        Message message = new Message();
        message.what = Contants.INT_LOADING_COMPLETE;
        Bundle bundle = new Bundle();
        bundle.putInt("MailFragment.Selected.Mail", list.size());
        message.setData(bundle);
        AppUtils.postAllActivity(message);
    }

    @Override
    public void onNewEmail(MessageView newMail) {

    }

    @Override
    public void onNoNewEmail() {

    }

    @Override
    public void onStartLoadNewEmail() {

    }

    @Override
    public void onError(Exception exception) {
        exception.printStackTrace();
        AppUtils.showError(exception.getMessage());
    }

    @Override
    public void onRemove(MessageView view) {
        // Deletes the row on the SQL thread; OnSuccess then broadcasts the removal.
        SQLThread.serviceSQL.submit(new DeleteDbTask(view).setListener(LoadingService.this));
    }

    private void updateNewEmail(MessageView message) {
        // Saves on the SQL thread; OnSaveComplete then broadcasts the saved message.
        SQLThread.serviceSQL.submit(new SaveDbTask(message).setListener(this));
    }


    /**
     * Unregisters everything first, so calling this again does not register a receiver twice. An
     * exception from one registration skips the registrations after it.
     */
    private void setupReceiverConfig() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

        try {
            unReceiverAll();

            // The account broadcast receiver is registered only below API 26; the AccountManager
            // listener from onCreate is added on every version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                IntentFilter accountFilter = new IntentFilter();
                accountFilter.addAction(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
                registerReceiver(accountReceiver, accountFilter);
            }


            registerReceiver(languageConfigReceiver, intentFilter);
            registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registerReceiver(deleteNotificationReceiver, new IntentFilter("action.remove.notification"));
            registerReceiver(downloadReceiver, new IntentFilter("action.redownload"));
            registerReceiver(reSentEmailReceiver, new IntentFilter("action.resent.email"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(final Message message) {
        try {
            switch (message.what) {

                case Contants.INT_UPDATE_TASK_ID:
                    actionUpdateTaskID();
                    break;

                case Contants.INT_DOWNLOAD_EMAIL_ATTACHES:
                    actionDownLoadFile(message.getData());
                    break;

                case Contants.INT_REDOWNLOAD_FILE:
                    actionReDownloadFile(message.getData());
                    break;

                case Contants.INT_DELETE_NOTIFICATION:
                    actionRemoveNotification(message.getData());
                    break;

                case Contants.INT_START_CONNECT:
                    actionConnect();
                    break;

                case Contants.INT_BIND_FOLDER:
                    actionBindingFolder(message.getData());
                    break;

                case Contants.INT_UPDATE_CONNECT_STATE:
                    actionUpdateState(message.getData());
                    break;

                case Contants.INT_REMOVE_USER:
                    actionRemoveUser(message.getData());
                    break;

                case Contants.INT_CLOSE_APP:
                    waitForClose();
                    break;

                case Contants.INT_RESENT_EMAIL:
                    actionReSentEmail(message.getData());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resends a failed email described by the bundle. The wrapper and the user must both resolve,
     * and the message may be null. Both listener callbacks run on the send task's thread, so the
     * success toast is posted to the main looper.
     */
    public void actionReSentEmail(final Bundle data) {
        if (data.isEmpty()) {
            return;
        }
        Toast.makeText(LoadingService.this, getString(R.string.email_is_sending), Toast.LENGTH_LONG).show();

        final ItemSendWrapper itemSendWrapper = (ItemSendWrapper) data.getSerializable("MailFragment.Selected.Mail");
        final MessageView message = (MessageView) data.getSerializable("NEW.MESSAGE");
        final int userID = data.getInt("userID");
        User user = AppUtils.findUserByID(userID, MainApplication.getInstance().getListAccounts());

        if (null == itemSendWrapper || null == user) {
            return;
        }

        final boolean isDraft = itemSendWrapper.isDraft;

        sendEmail(user, itemSendWrapper, message, isDraft, new SendEmailTask.SendEmailListener() {
            @Override
            public void OnSuccess(boolean isSuccess) {
                new Handler(getMainLooper()).post(() -> Toast.makeText(LoadingService.this, getString(R.string.send) + " " + getString(R.string.successful), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void OnError(Exception exception) {
                exception.printStackTrace();
                //error sent email
                NewMessageNotification.createChannel(LoadingService.this, getPackageName() + "test_send", true);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(LoadingService.this);
                // The re-send notification carries the wrapper, user id and message, so it can
                // resubmit the same email later.
                NotificationCompat.Builder notification = NotificationHelper.buildReSentNotification(getApplicationContext(), itemSendWrapper, userID, message);
                notificationManager.notify(NOTIFICATION_RE_SEND_EMAIL_ID, notification.build());
            }
        });


    }

    /**
     * Shows a toast, then goes through the same path as a first download.
     */
    private void actionReDownloadFile(Bundle bundle) {
        if (bundle.isEmpty()) {
            return;
        }
        Toast.makeText(LoadingService.this, getString(R.string.redownload), Toast.LENGTH_SHORT).show();
        actionDownLoadFile(bundle);

    }

    /**
     * The key holds the user id, and -1 means there is nothing to unbind.
     */
    private void actionRemoveUser(Bundle bundle) {
        if (bundle.isEmpty() || tasks.isEmpty()) {
            return;
        }
        final long userID = bundle.getLong("email.connect.task");
        if (userID ==  -1) {
            return;
        }
        //unbinding
        for (BindingTask task : tasks) {
            if (task.contain(userID)) {
                task.unBinding();
                tasks.remove(task);
                break;
            }
        }
    }

    private void actionUpdateTaskID() {
        // Called when an operation reports completion; when the count reaches zero, the foreground
        // wait loop ends.
        taskID--;
    }

    /**
     * Rebinds the first account whose id matches the bundle; an unknown id does nothing.
     */
    private void actionUpdateState(Bundle bundle) {
        if (null != bundle && !bundle.isEmpty()) {
            long userID = bundle.getLong("email.connect.task");
            ArrayList<UserWrapper> listAccounts = MainApplication.getInstance().getListAccounts();
            for (User user : listAccounts) {
                if (userID == user.getId()) {
                    Flog.d(TAG, "bind to account : " + user);
                    AppUtils.bindToServer(user);

                    break;
                }
            }
        }
    }

    /**
     * Needs the message and the file name, and the owning account is found from the message's user
     * id. The file size reads as 0 when the key is absent.
     */
    private void actionDownLoadFile(Bundle bundle) {
        if (bundle != null && !bundle.isEmpty()) {
            MessageView selectedMail = (MessageView) bundle.getSerializable("MailFragment.Selected.Mail");
            String fileName = bundle.getString("email.file.attach");
            long fileSize = bundle.getLong("STRING_FILE_SIZE");
            Flog.d(TAG, "downloadFile : " + fileName);
            if (selectedMail == null || fileName == null) {
                return;
            }

            User user = AppUtils.findUserByID(selectedMail.getUserID(), MainApplication.getInstance().getListAccounts());
            if (user == null) {
                return;
            }
            // Runs on the three-thread download pool at background priority; progress returns
            // through OnStartDownload, OnUpdateStatus, OnDownloaded and OnError.
            downloadService.submit(new DownloadFileTask(getApplicationContext(), selectedMail, user, fileName).setListener(LoadingService.this).setFileSize(fileSize).setPriority(Process.THREAD_PRIORITY_BACKGROUND));
            checkOption();
        }
    }

    /**
     * Counts the submitted operation. On one manufacturer it also starts the foreground wait at
     * once.
     */
    private void checkOption() {
        taskID++;
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            waitForClose();
        }
    }

    /**
     * The bundle's id is the notification's own id, without the 100 offset. Only the first
     * matching tracked entry is removed.
     */
    private void actionRemoveNotification(Bundle bundle) {
        if (null == bundle || bundle.isEmpty()) {
            return;
        }
        int id = bundle.getInt("id.notification");
        for (NewMessageNotification notification : notifications) {
            if (id == notification.getId()) {
                notifications.remove(notification);
                break;
            }
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == notificationManager) {
            return;
        }
        // Cancels the per-message notification by the same 100 + id offset used when posting. Once
        // no message notifications remain, the group summary (id 99) is cancelled as well.
        notificationManager.cancel(NOTIFICATION_NEW_EMAIL_ID + id);

        if (notifications.isEmpty()) {
            notificationManager.cancel(NOTIFICATION_NEW_EMAIL_ID - 1);
        }
    }

    /**
     * One MoveTask serves both move and archive; isArchive turns on copy mode.
     */
    public void actionMoveItem(ArrayList<MessageView> messageList, User user, String currentFolder, String newFilter, boolean isArchive, MoveTask.MoveListener listener) {
        deleteService.submit(new MoveTask(messageList, user, currentFolder, newFilter).setListener(listener).setCopy(isArchive));
        checkOption();
    }

    public void actionFlagsUpdate(ArrayList<MessageView> messageList, User user, String currentFolder, FlagTask.FlagListener listener) {
        flagService.submit(new FlagTask(messageList, user, currentFolder).setListener(listener));
        checkOption();
    }

    public void actionDeleteMessage(ArrayList<MessageView> messageList, User user, String currentFolder, final MoveTask.MoveListener listener) {
        // Delete and archive pass reserved strings in place of a destination folder, on the same
        // pool as moves.
        deleteService.submit(new MoveTask(messageList, user, currentFolder, "task#delete").setListener(listener));
        checkOption();
    }

    public void actionArchiveMessage(ArrayList<MessageView> messageList, User user, String currentFolder, final MoveTask.MoveListener listener) {
        deleteService.submit(new MoveTask(messageList, user, currentFolder, "task#archive").setListener(listener));
        checkOption();
    }

    /**
     * Starts a long-lived binding on one account's folder; the bundle must not be null, or the
     * resulting exception is caught in onEvent.
     */
    private void actionBindingFolder(Bundle bundle) {
        long userID = bundle.getLong("email.connect.task");
        String filterName = bundle.getString("INBOX_FILTER");

        User user = AppUtils.findUserByID(userID, MainApplication.getInstance().getListAccounts());

        if (user == null) {
            return;
        }
        BindingTask task = new BindingTask(user, filterName,
                new MessageCountAdapter() {
                    @Override
                    public void messagesAdded(MessageCountEvent e) {
                        super.messagesAdded(e);
                        // Each server push of added messages enqueues NEW_EMAIL, which run() loads
                        // without throttling.
                        addToLoadTask(TASK.NEW_EMAIL);
                    }

                    @Override
                    public void messagesRemoved(MessageCountEvent e) {
                        super.messagesRemoved(e);
                    }
                }
        );
        executorService.submit(task);
        // Kept so a later INT_REMOVE_USER can find and unbind it.
        tasks.add(task);
    }

    /**
     * Adds one message notification and reposts every tracked notification, so all of them are
     * refreshed together.
     */
    private void createNotification(MessageView message) {

        NewMessageNotification.createChannel(LoadingService.this, getPackageName() + "test589", true);

        NewMessageNotification.createChannel(LoadingService.this, NewMessageNotification.GROUP_KEY_WORK_EMAIL, true);
        NotificationCompat.Builder summaryNotification = null;


        //filter message item
        for (MessageView mailView : newMessage) {
            // A message counts as a duplicate only when position, id (case-insensitive) and user
            // all match an already notified message.
            if (mailView.getPos() == message.getPos() && mailView.getId().equalsIgnoreCase(message.getId())) {
                if (mailView.getUserID() == message.getUserID()) {
                    return;
                }
            }
        }
        newMessage.add(0, message);

        // One above the newest shown id, so no shown notification shares it.
        NewMessageNotification notification = NewMessageNotification.buildNotification(LoadingService.this, message, notifications.isEmpty() ? 1 : notifications.get(0).getId() + 1);
        Flog.d(TAG, "newEmail : " + message.getPos());
        notifications.add(0, notification);


        // On API 26 and above, a group summary bundles the messages, and its badge number is the
        // count of tracked notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //create summary

            boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
            int color = isDarkTheme ? Color.WHITE : UXUtils.getColorApp(LoadingService.this);
            summaryNotification = new NotificationCompat.Builder(LoadingService.this, getPackageName() + "test589");
            summaryNotification.setGroup(NewMessageNotification.GROUP_KEY_WORK_EMAIL)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setColor(color)
                    .setNumber(notifications.size());
        }


        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(LoadingService.this);

        // below API 23 only the first five notifications are shown
        for (int i = 0; i < notifications.size(); i++) {
            if (i >= 5 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                continue;
            }
            NewMessageNotification item = notifications.get(i);
            if (item == null) {
                continue;
            }
            item.setGroupSummary(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (null != notificationManager) {
                    notificationManager.notify(NOTIFICATION_NEW_EMAIL_ID + item.getId(), item.build());
                }
            } else {
                notificationManagerCompat.notify(NOTIFICATION_NEW_EMAIL_ID + item.getId(), item.build());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // summaryNotification is built only under the same API check, so it is never null
            // here.
            notificationManagerCompat.notify(NOTIFICATION_NEW_EMAIL_ID - 1, summaryNotification.build());
        }
    }

    /**
     * Clears the no-email flag and starts a connect task for each account.
     */
    private void actionConnect() throws Exception {
        this.isNoEmail = false;
        for (User user : MainApplication.getInstance().getListAccounts()) {
            executorService.submit(new ConnectTask(user, true));
        }
    }

    @Override
    public void OnStartDownload(User user, MessageView message, String fileName) {
        DownloadNotification downloadNotification = new DownloadNotification(LoadingService.this, user, message, fileName);
        downloadNotification.showStickyNotification();
        downloadNotification.updateNotification(0);
        downloadList.add(downloadNotification);
    }

    @Override
    public void OnDownloaded(File file) {
        new Handler(getMainLooper()).post(() -> Toast.makeText(LoadingService.this, getString(R.string.download_complete), Toast.LENGTH_LONG).show());
        if (downloadList.isEmpty()) {
            return;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(LoadingService.this, INT_REQUEST_DOWNLOAD, AppUtils.getIntentFromUrl(this, file), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        for (DownloadNotification downloadNotification : downloadList) {
            // The first tracked notification whose name matches case-insensitively is completed
            // and removed; the break avoids ConcurrentModificationException.
            if (downloadNotification.getFile().equalsIgnoreCase(file.getName())) {
                //finish
                downloadNotification.downloadComplete(contentIntent, file.getPath());
                downloadList.remove(downloadNotification);
                break;
            }
        }
    }

    @Override
    public void OnUpdateStatus(int percent, String file) {
        if (downloadList.isEmpty()) {
            return;
        }
        File f = new File(file);
        for (DownloadNotification downloadNotification : downloadList) {
            if (downloadNotification.getFile().equalsIgnoreCase(f.getName())) {
                downloadNotification.updateNotification(percent);
                break;
            }
        }
    }

    @Override
    public void OnError(String file, Exception exception) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoadingService.this, getString(R.string.cancel_download), Toast.LENGTH_SHORT).show();
            }
        });

        if (downloadList.isEmpty()) {
            return;
        }
        for (DownloadNotification downloadNotification : downloadList) {
            if (downloadNotification.getFile().equalsIgnoreCase(file)) {
                downloadNotification.updateNotification(-1);
                downloadList.remove(downloadNotification);
                return;
            }
        }
        AppUtils.showError(exception.getMessage());
    }

    @Override
    public void onDestroy() {
        if (interruptTask != null) {
            // The stop flag ends interruptTask's loop before its executor is shut down below.
            interruptTask.setStop(true);
        }
        // Releases what onCreate registered and started; the interrupts end the loops' waits.
        unReceiverAll();
        AccountManager.get(LoadingService.this).removeOnAccountsUpdatedListener(accountsUpdateListener);
        autoReloadNewEmail.setRun(false);
        netService.shutdownNow();
        autoRefresh.shutdownNow();
        errorService.shutdownNow();
        loadedEmail.shutdownNow();
        // The pools finish what they hold, then let their threads go.
        executorService.shutdown();
        deleteService.shutdown();
        flagService.shutdown();
        downloadService.shutdown();
        // Queues one more foreground wait, so pending operations can finish before the bus is
        // left.
        waitForClose();
        // Message 1010 lowers taskID for the wait, so the event bus is left only after it.
        waitForClose.submit(() -> MainApplication.applicationEventBus.unregister(LoadingService.this));
        waitForClose.shutdown();
        super.onDestroy();
    }

    /**
     * Deletes the cache and ignores any failure, then queues a wait only when operations are
     * pending or the service is not in the foreground.
     */
    private void waitForClose() {
        try {
            AppUtils.deleteCache(this);
        } catch (Exception e) {

        }
        if (taskID > 0 || !isForeground) {
            waitForClose.submit(new Runnable() {
                @Override
                public void run() {

                    // On the manufacturer matched here, the service enters the foreground at once
                    // and stays there. isForeground becomes true, so later calls with taskID at 0
                    // submit nothing.
                    if ("asus".equalsIgnoreCase(Build.MANUFACTURER)) {
                        startForeground(NOTIFICATION_NEW_EMAIL_ID - 1, buildForegroundNotification());
                        isForeground = true;
                        return;
                    }

                    // Example: with taskID at 2 the service enters the foreground, polls every 5
                    // seconds until two completion events bring it to 0, then leaves the
                    // foreground and removes the notification.
                    if (taskID > 0) {
                        isForeground = true;
                        startForeground(NOTIFICATION_NEW_EMAIL_ID - 1, buildForegroundNotification());
                    }
                    while (taskID > 0) {
                        try {
                            Flog.d(TAG, "taskID : " + taskID);
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    isForeground = false;
                    LoadingService.this.stopForeground(true);
                }
            });
        }
    }


    /**
     * Receivers that were never registered are skipped quietly by unReceiver, so this is safe to
     * call before setupReceiverConfig.
     */
    private void unReceiverAll() {
        unReceiver(deleteNotificationReceiver);
        unReceiver(mConnectivityReceiver);
        unReceiver(languageConfigReceiver);
        unReceiver(downloadReceiver);
        unReceiver(reSentEmailReceiver);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            unReceiver(accountReceiver);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered; it
     * is swallowed here.
     */
    private void unReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void OnSaveComplete(MessageView message) {
        Message mes = new Message();
        mes.what = Contants.INT_UPDATE_NEW_EMAIL;
        Bundle bundle = new Bundle();
        bundle.putSerializable("MailFragment.Selected.Mail", message);
        mes.setData(bundle);
        AppUtils.postAllActivity(mes);
    }

    @Override
    public void OnSuccess(MessageView message) {
        Message mes = new Message();
        mes.what = Contants.INT_UPDATE_DELETE_ITEM;
        Bundle bundle = new Bundle();
        bundle.putString("key.id", message.getId());
        bundle.putBoolean("update.item.when.update", true);
        mes.setData(bundle);
        AppUtils.postAllActivity(mes);
    }

    @Override
    public void OnError(Exception exception) {
        exception.printStackTrace();
    }


    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

    }

    /**
     * Each send gets its own new single-thread executor and counts as a pending operation.
     */
    public void sendEmail(User user, ItemSendWrapper itemSendWrapper, MessageView message, boolean isDraft, SendEmailTask.SendEmailListener listener) {
        Executors.newSingleThreadScheduledExecutor().execute(new SendEmailTask(itemSendWrapper, user).setEmail(message).setDraft(isDraft).setListener(listener));
        taskID++;
    }

    /**
     * Each draft save gets its own new single-thread executor and counts as a pending operation.
     */
    public void saveMessageToDraft(User user, ItemSendWrapper itemSendWrapper, MessageView message, SaveDraftTask.SaveDraftListener listener) {
        Executors.newSingleThreadExecutor().execute(new SaveDraftTask(itemSendWrapper, user).setMessageView(message).setListener(listener));
        taskID++;
    }

    @Override
    public void run() {
        try {
            TASK id = TASK.OTHER;
            do {
                id = queue.take();

                if (id == TASK.OTHER) {
                    break;
                }

                if (id == TASK.NEW_EMAIL) {
                    timeLoadNew = System.currentTimeMillis();
                    loadNewEmail();
                } else {
                    if (System.currentTimeMillis() - timeLoadNew > 10 * 1000 || timeLoadNew == -1) {
                        timeLoadNew = System.currentTimeMillis();
                        loadNewEmail();
                    }
                }

            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the service instance to bound clients in the same process; its methods then run on the
     * caller's thread.
     */
    public class LocalBinder extends Binder {
        public LoadingService getService() {
            return LoadingService.this;
        }
    }
}
