/*
 * Shows one account's messages for one folder in a pull-to-refresh list, and keeps that list in
 * step with a local Email table and the mail server. Pages are read from the table by a
 * ProducerTask. A ScheduleTask polls every 120 seconds, and network and database tasks report back
 * through the listener methods, which post adapter changes to the main thread. Rows that tasks
 * insert are sent as indices through a blocking queue to run(), which works on a consumer thread
 * started in onCreate. Swipes and selection-mode actions remove rows at once and offer a timed
 * undo before the delete or archive is sent. The user and filter must be set before the views are
 * built, because initAdapter does nothing while the user is null.
 */
package com.dallavan.app.mail.mailclient.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.activities.EmailActivity;
import com.dallavan.app.mail.mailclient.activities.NewMessageActivity;
import com.dallavan.app.mail.mailclient.activities.SettingActivity;
import com.dallavan.app.mail.mailclient.adapters.MessageAdapter;
import com.dallavan.app.mail.mailclient.adapters.RecyclerItemTouchHelper;
import com.dallavan.app.mail.mailclient.base.AllExceptions;
import com.dallavan.app.mail.mailclient.base.BaseFragment;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.service.LoadingService;
import com.dallavan.app.mail.mailclient.tasks.ProducerTask;
import com.dallavan.app.mail.mailclient.tasks.ScheduleTask;
import com.dallavan.app.mail.mailclient.tasks.db.DeleteDbTask;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.tasks.db.SaveDbTask;
import com.dallavan.app.mail.mailclient.tasks.network.AutoRefreshEmailTask;
import com.dallavan.app.mail.mailclient.tasks.network.FlagTask;
import com.dallavan.app.mail.mailclient.tasks.network.LoadNewEmailTask;
import com.dallavan.app.mail.mailclient.tasks.network.MessageSizeTask;
import com.dallavan.app.mail.mailclient.tasks.network.MoveTask;
import com.dallavan.app.mail.mailclient.tasks.network.NetworkTask;
import com.dallavan.app.mail.mailclient.tasks.network.OpenFolderTask;
import com.dallavan.app.mail.mailclient.tasks.network.UpdateEmailTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.ColorUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;
import com.dallavan.app.mail.mailclient.views.WrapContentLinearLayoutManager;
import com.dallavan.core.BUtils;
import com.google.android.material.snackbar.Snackbar;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.event.MessageChangedEvent;
import javax.mail.event.MessageChangedListener;

public class MainFragment extends BaseFragment
        implements PullLoadMoreRecyclerView.PullLoadMoreListener,
        RecyclerItemTouchHelper.RecyclerItemTouchHelperListener,
        MessageAdapter.MessageListener,
        MessageChangedListener,
        OpenFolderTask.FolderOpenListener,
        AutoRefreshEmailTask.AutoRefreshEmailListener,
        UpdateEmailTask.UpdateEmailListener,
        ProducerTask.ProducerListener,
        LoadNewEmailTask.NewEmailListener,
        SaveDbTask.SaveDBListener,
        Runnable, DeleteDbTask.DeleteListener, MessageSizeTask.FolderSizeListener, MoveTask.MoveListener, FlagTask.FlagListener, ScheduleTask.OnScheduleListener {

    /**
     * Request codes for startActivityForResult: the draft editor uses INT_NEW_EMAIL, an email
     * opened from the Unread view uses INT_UNREAD_EMAIL, and any other email uses INT_VIEW_EMAIL.
     */
    private static final int INT_NEW_EMAIL = 3000;
    protected static final int INT_UNREAD_EMAIL = 4000;
    public static final int INT_VIEW_EMAIL = 2000;
    public static final String ACTION_DELETE = "item.delete";
    public static final String ACTION_ARCHIVE = "item.archive";
    public static final String ACTION_MOVE = "item.move";
    public static final String ACTION_FLAG = "item.flag";
    /**
     * Paging limits. onLoadMore drops the first THRESHOLD_PAGE rows once the list holds that many.
     * onRefresh trims the list only when it holds more than THRESHOLD_PAGE + THRESHOLD_SIZE rows,
     * and then keeps the first THRESHOLD_SIZE rows.
     */
    private static final int THRESHOLD_PAGE = 500;
    public static final int THRESHOLD_SIZE = 100;
    private static final String TAG = "MainFragment";
    /**
     * Maps SettingActivity.currentTimeUndo to an undo-snackbar duration in milliseconds; index 0
     * gives 0, which skips the snackbar and applies the action at once. Both maps are static, so
     * they are shared by every instance, and each constructor call writes the same values again.
     */
    public static final HashMap<Integer, Integer> timeUndo = new HashMap<>();
    public static final HashMap<Integer, Integer> timeOut = new HashMap<>();
    /**
     * Shared by all instances. LOADING blocks onLoadMore, and DELETE stops onRefresh from
     * restarting the schedule and onRefreshAll from broadcasting a refresh. REFRESH is set by
     * onRefresh and cleared back to OTHER by OnRefreshComplete or onRefreshed.
     */
    public static STATE state = STATE.OTHER;
    /**
     * Written by the scroll listener: true while the list is idle, and left unchanged during
     * selection mode.
     */
    public static boolean isLoad = false;

    public enum STATE {
        LOADING,
        DELETE,
        ARCHIVE,
        OTHER,
        REFRESH
    }

    public MainFragment() {
        timeUndo.put(0, 0);
        timeUndo.put(1, 3000);
        timeUndo.put(2, 5000);
        timeUndo.put(3, 10000);
        timeUndo.put(4, 15000);

        timeOut.put(0, 15_000);
        timeOut.put(1, 30_000);
        timeOut.put(2, 60_000);
        timeOut.put(3, 120_000);
        timeOut.put(4, 180_000);
    }

    public PullLoadMoreRecyclerView recyclerView = null;
    public ArrayList<MessageView> list = new ArrayList<>();
    public LoadingService service;
    protected MessageAdapter messageAdapter = null;
    protected ImageView mNoEmail = null;
    protected TextView mTvNoEmail = null;
    protected RecyclerItemTouchHelper itemTouchRight = null;
    protected RecyclerItemTouchHelper itemTouchLeft = null;
    /**
     * Set when onLoadMore has dropped rows from the head; onRefresh then loads the newer rows
     * again above list.get(0).
     */
    boolean isLoadBack = false;
    private RecyclerView.OnScrollListener mScrollCallback;
    /**
     * Keys are original list positions and values are the removed rows. The undo action reads them
     * to put each row back at its old index.
     */
    private HashMap<Integer, MessageView> listMessageSelected = new HashMap<>();
    private User user = null;
    /**
     * Replaced by setFilter. A spec with fewer than three '#' parts is kept whole as the folder
     * name.
     */
    private String filter = "Inbox#NO";
    private CoordinatorLayout coordinatorLayout = null;
    /**
     * Recreated by each loadData call, so only the newest ProducerTask keeps running.
     */
    private ExecutorService mainService = Executors.newSingleThreadExecutor();
    private ExecutorService loadMessageSize = Executors.newSingleThreadExecutor();
    private ProducerTask task = null;
    /**
     * Third part of the filter spec. When it is "Unread", opened emails return with
     * INT_UNREAD_EMAIL, and rows marked read or seen leave the list.
     */
    private String flag = "";
    private Folder folder = null;
    private int mLastDy = 0;
    private boolean lastHideBar = false;
    private boolean isRefresh = false;
    private ProgressDialog progressDialog = null;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Indices from onInserted, taken by run(); -1 ends that loop. add throws IllegalStateException
     * once 1024 entries are waiting.
     */
    private BlockingQueue<Integer> queue = new ArrayBlockingQueue<>(1024);
    private boolean isDraft = false, isUpdate = true;
    private boolean isShow = true;
    private ExecutorService binding = Executors.newSingleThreadExecutor();
    private final ExecutorService consumer = Executors.newSingleThreadExecutor();
    private boolean isUndo = false;
    /**
     * Set by initAdapter, so the first onLoadSuccess after a rebuild runs onRefresh once.
     */
    private boolean isFist = false;
    /**
     * Draft whose raw content is still loading; onItemLoaded opens the editor when a matching
     * message arrives.
     */
    private MessageView currentMessage = null;
    private View mViewRoot = null;
    /**
     * When true, initAdapter skips setupBinding; onRefreshAll's clearConnection callback runs it
     * instead.
     */
    private boolean isReload = false;
    private int count = 0;
    private boolean isBin = false, isPause = false;
    private ScheduleTask scheduledTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the queue consumer before any view exists, so indices queued by early onInserted
        // callbacks are handled.
        consumer.submit(this);
    }

    public MainFragment setReload(boolean reload) {
        isReload = reload;
        return this;
    }

    public MainFragment setBin(boolean bin) {
        isBin = bin;
        return this;
    }

    public MainFragment setDraft(boolean draft) {
        isDraft = draft;
        return this;
    }

    public MainFragment setService(LoadingService service) {
        this.service = service;
        return this;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Parses "userId#folder#flag". For example, "12#Inbox#Unread" sets flag to "Unread" and filter
     * to "Inbox", and looks up account 12 when no user has been set. A null spec changes nothing.
     * A non-numeric first part makes Long.parseLong throw NumberFormatException.
     */
    public MainFragment setFilter(String filter) {
        if (filter == null)
            return this;
        this.filter = filter;
        String[] split = filter.split("#");
        // With only one or two parts, the whole spec stays as the filter and flag keeps its
        // earlier value.
        if (split.length < 3)
            return this;
        this.flag = split[2];
        this.filter = split[1];
        if (user == null)
            this.user = AppUtils.findUserByID(Long.parseLong(split[0]), MainApplication.getInstance().getListAccounts());
        return this;
    }

    public User getUser() {
        return user;
    }

    public MainFragment setUser(User user) {
        this.user = user;
        return this;
    }

    public ArrayList<MessageView> getList() {
        return list;
    }

    @Override
    protected void initViews(View v) throws AllExceptions {

        mViewRoot = v.findViewById(R.id.layout_fragment_main);
        coordinatorLayout = v.findViewById(R.id.coordinate);
        recyclerView = v.findViewById(R.id.rcv_main);
        mNoEmail = v.findViewById(R.id.iv_no_email);
        mTvNoEmail = v.findViewById(R.id.tv_no_email);


        // One helper per direction. A right swipe deletes and a left swipe archives (see
        // onSwiped). Both helpers are turned off in Trash and during selection mode.
        itemTouchRight = new RecyclerItemTouchHelper(0, ItemTouchHelper.RIGHT, this);
        itemTouchLeft = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchRight).attachToRecyclerView(recyclerView.getRecyclerView());
        new ItemTouchHelper(itemTouchLeft).attachToRecyclerView(recyclerView.getRecyclerView());

        initAdapter();

        applyThemeDarkIfNeeds();

        // On Android 13 and later, notifications need a runtime grant. The request is made, and
        // the empty subscribe ignores the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !BUtils.hasPermissions(getContext(), Manifest.permission.POST_NOTIFICATIONS)) {
            final RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions
                    .request(Manifest.permission.POST_NOTIFICATIONS)
                    .subscribe();
        }
    }

    private void applyThemeDarkIfNeeds() {
        // The theme is stored as an int preference; a missing value reads as 0.
        boolean isDarkMode = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
        int colorMode = isDarkMode
                ? ContextCompat.getColor(mContext, R.color.colorThemeDarkLighter)
                : Color.WHITE;
        mViewRoot.setBackgroundColor(isDarkMode
                ? colorMode : Color.WHITE);
        coordinatorLayout.setBackgroundColor(isDarkMode
                ? colorMode : Color.WHITE);
        mTvNoEmail.setTextColor(isDarkMode
                ? Color.WHITE : Color.BLACK );

        // Redraws existing rows so they take the new colours.
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the list object and adapter for the current user and filter, then starts loading
     * unless isReload is set. It returns at once when no user is set. Because list is replaced,
     * tasks created earlier still hold the old list.
     */
    public void initAdapter() {
        if (user == null)
            return;
        if (mNoEmail != null)
            mNoEmail.setVisibility(View.GONE);
        if (mTvNoEmail != null)
            mTvNoEmail.setVisibility(View.GONE);
        isFist = true;
        currentMessage = null;
        
        state = STATE.OTHER;
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            itemTouchRight.setEnable(!isBin);
            itemTouchLeft.setEnable(!isBin);
            list = new ArrayList<>();
            // Keeps selection mode across the rebuild.
            final boolean isEmailViewLong = messageAdapter != null ? messageAdapter.isLong : false;
            // The old adapter is unbound before the new one binds, so the two do not both receive
            // updates.
            if (messageAdapter != null) messageAdapter.unbindToAdapter();
            messageAdapter = (new MessageAdapter(list, getContext()).
                    setListener(this).bindToAdapter().setDraft(isDraft));
            messageAdapter.isLong = isEmailViewLong;
            recyclerView.getRecyclerView().setLayoutManager(new WrapContentLinearLayoutManager(mContext));
            recyclerView.setAdapter(messageAdapter);
            recyclerView.setOnPullLoadMoreListener(this);
            recyclerView.setFooterViewText(getString(R.string.loading));
            handleScrollRecyclerView();
            updateCountSelected();
        }
        isLoadBack = false;
        if (!isReload) {
            setupBinding();
        }
    }


    @Override
    public void onPause() {
        isPause = true;
        super.onPause();
    }

    /**
     * Loads from the newest stored row: getFistItem sorts by posMessage descending and takes one
     * row. It then restarts the 120-second schedule and clears isReload for the next rebuild.
     */
    private void setupBinding() {
        MessageView messageView = getFistItem();
        loadData(messageView.getPos(), true, false);
        updateCountSelected();
        autoRefresh();
        isReload = false;
    }


    private void handleScrollRecyclerView() {
        // Kept in a field so clear() can detach it.
        mScrollCallback = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // In selection mode, isLoad keeps whatever value it had before.
                if (messageAdapter.isLong)
                    return;
                isLoad = newState == RecyclerView.SCROLL_STATE_IDLE;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastDy = dy;
            }

        };
        recyclerView.getRecyclerView().addOnScrollListener(mScrollCallback);
    }

    public void clear() {
        if (recyclerView != null && mScrollCallback != null) {
            recyclerView.getRecyclerView().removeOnScrollListener(mScrollCallback);
        }
    }


    private void actionAnimateToolBar(boolean flag) {
        // Broadcast to every activity; a true flag asks them to hide the toolbar.
        Message message = createMessenger(Contants.INT_ACTION_TOOL_BAR);
        Bundle bundle = new Bundle();
        bundle.putBoolean("MainActivity.action.hide.toolbar", flag);
        message.setData(bundle);
        AppUtils.postAllActivity(message);
    }

    /**
     * Newest stored row for this user and folder. When the query fails, a default MessageView is
     * returned instead.
     */
    private MessageView getFistItem() {
        String query = createQuery() + " ORDER BY posMessage DESC LIMIT 1";
        MessageView messageView = new MessageView();
        try {
            messageView = SQLUtils.getItem(query);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageView;
    }

    private void removeEmail(MessageView message) {
        // Runs on the shared SQL executor, off the main thread. Completion arrives through
        // OnRemoved.
        SQLThread.serviceSQL.submit(new DeleteDbTask(message).setListener(this));
    }

    /**
     * Cancels any count still running and starts a fresh one on a new executor. The result comes
     * back through onLoadSize.
     */
    private void initFolderSize() {
        if (loadMessageSize != null && !loadMessageSize.isShutdown()) {
            loadMessageSize.shutdownNow();
        }
        loadMessageSize = Executors.newSingleThreadExecutor();
        loadMessageSize.submit(new MessageSizeTask(this.user, this.filter).setListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared so that the onResume that follows this result does not restart the schedule from
        // onRefresh.
        isRefresh = false;
        if (data == null)
            return;
        // The draft editor returned; the draft row is removed by id.
        if (INT_NEW_EMAIL == requestCode) {
            MessageView message = (MessageView) data.getSerializableExtra("MailFragment.Selected.Mail");
            if (message == null)
                return;
            if (messageAdapter == null) {
                return;
            }
            messageAdapter.removeItem(message.getId());
        } else if (INT_UNREAD_EMAIL == requestCode) {
            try {
                // A missing "flag" extra counts as true, so the returned row leaves the Unread
                // list.
                boolean flag = data.getBooleanExtra("flag", true);
                MessageView item = (MessageView) data.getSerializableExtra("MailFragment.Selected.Mail");
                if (flag && list.contains(item)) {
                    list.remove(item);
                }
                if (messageAdapter == null) {
                    return;
                }
                messageAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and passed to BaseFragment through setMainView, before the
        // superclass builds the view it returns.
        View root = inflater.inflate(R.layout.fragment_main, null);
        setMainView(root);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressDialog = AppUtils.getBuilderProgressDialog(mContext);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        // An empty click listener makes the root clickable, so taps on blank areas are consumed
        // here.
        view.setOnClickListener(v -> { });
        BUtils.loadBannerAd(getActivity(), view.findViewById(R.id.fl_banner_ad), getString(R.string.smart_banner_ad_id));
    }

    /**
     * Runs on pull-down and from onResume. After a head trim it first reloads rows newer than the
     * current top one. Example: with 700 rows held, indices 100 to 599 are removed and 200 rows
     * stay. If the newest stored pos is greater than list.get(0).getPos(), loading resumes from
     * there with loadBack set; otherwise isLoadBack is cleared.
     */
    @Override
    public void onRefresh() {
        if (isLoadBack && !list.isEmpty()) {
            if (list.size() > (THRESHOLD_PAGE + THRESHOLD_SIZE)) {
                Flog.d(TAG,"size3 : " + list.size());
                list.subList(THRESHOLD_SIZE, THRESHOLD_PAGE + THRESHOLD_SIZE).clear();
                Flog.d(TAG,"size4 : " + list.size());
            }
            MessageView messageView = getMaxItem();
            if (messageView.getPos() != -1 && messageView.getPos() > list.get(0).getPos()) {
                loadData(list.get(0).getPos(), false, true);
            } else {
                isLoadBack = false;
            }
        }
        // Restarts polling only when no back-load is pending, no delete is in progress, and the
        // fragment has come back from onStop.
        if (!isLoadBack && state != STATE.DELETE && isRefresh) {
            autoRefresh();
            state = STATE.REFRESH;
        }
        // Stops the pull-to-refresh spinner.
        recyclerView.setPullLoadMoreCompleted();
    }

    private MessageView getMaxItem() {
        // Same query as getFistItem: the newest stored row, or a default MessageView if the query
        // fails.
        String query = createQuery() + " ORDER BY posMessage DESC  LIMIT 1";
        MessageView messageView = new MessageView();
        try {
            messageView = SQLUtils.getItem(query);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before isRefresh is set, so it sees the value left by onStop (true) or by
        // onActivityResult (false).
        onRefresh();
        isRefresh = true;
        isPause = false;
    }

    /**
     * Full reload. It fetches accounts if none are held, broadcasts a refresh unless a delete is
     * in progress, and rebuilds the adapter. When the account is found, it drops its connection
     * and calls setupBinding once that is done. The account object must be a UserWrapper, or the
     * cast throws ClassCastException.
     */
    public void onRefreshAll() {
        if (MainApplication.getInstance().getListAccounts().size() == 0)
            AppUtils.updateAccounts();
        if (state != STATE.DELETE) {
            Message message = createMessenger(Contants.INT_REFRESH_MAIL);
            AppUtils.postAllActivity(message);
            state = STATE.LOADING;
        }
        initAdapter();
        if(user != null) {
            UserWrapper currentUser = (UserWrapper) AppUtils.findUserByID(user.getId(), MainApplication.getInstance().getListAccounts());
            if (currentUser != null) {
                currentUser.clearConnection(this::setupBinding);
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Reads the list and starts the next page off the main thread. The page is loaded from the
        // pos of the last row, with lastItem false.
        new Thread(() -> {
            try {
                if (state != STATE.LOADING) {
                    // The last row is read before any trim is posted, so the next page still
                    // starts after it.
                    MessageView messageView = list.get(list.size() - 1);
                    // Caps memory: once 500 or more rows are held, the oldest-loaded 500 at the
                    // head are dropped, on the main thread where the adapter is told. isLoadBack
                    // makes a later onRefresh fetch them again.
                    if (list.size() >= THRESHOLD_PAGE) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            list.subList(0, THRESHOLD_PAGE).clear();
                            messageAdapter.notifyItemRangeRemoved(0, THRESHOLD_PAGE);
                        });
                        isLoadBack = true;
                    }
                    loadData(messageView.getPos(), false, false);
                    // Blocks further load-more calls until onLoadSuccess or an error callback sets
                    // state back to OTHER.
                    state = STATE.LOADING;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        // The footer spinner is stopped after 300 ms, whether or not the page has arrived.
        new Handler(Looper.getMainLooper()).postDelayed(() -> recyclerView.setPullLoadMoreCompleted(), 300);
    }

    /**
     * Stops the running producer with setRun(false) and interrupts its executor before starting
     * the new task on a fresh executor. Earlier pages cannot keep writing into the list this way.
     * loadBack marks a load of newer rows above the top.
     */
    private void loadData(long pos, boolean lastItem, boolean loadBack) {
        if (task != null)
            task.setRun(false);
        if(mainService != null && !mainService.isShutdown())
        mainService.shutdownNow();
        task = (ProducerTask) new ProducerTask(list, this.user, pos, this.filter, this.flag, lastItem).
                setListener(this).setRun(true).setLoadBack(loadBack).setPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        mainService = Executors.newSingleThreadExecutor();
        mainService.submit(task);
    }

    public void unSelectAll() {
        if (messageAdapter != null) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setSelected(false);
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * callback when recycler view is swiped
     * item will be removed on swiped
     * undo option will be provided in snackbar to reverse the action
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        Flog.d(TAG, "direction=" + direction);
        if (direction == ItemTouchHelper.RIGHT) {
            showOptionMove(position, "task#delete");
        } else {
            showOptionMove(position, "task#archive");
        }
    }

    /**
     * Handles a single row. It is marked selected, stored in a fresh map under its index, removed
     * from the adapter, and handed to showUndo. An empty list does nothing; an index past the end
     * throws.
     */
    public void showOptionMove(int index, String action) {
        if (this.list.isEmpty())
            return;
        MessageView item = this.list.get(index);
        ArrayList<MessageView> views = new ArrayList<>();
        views.add(item);
        item.setSelected(true);
        listMessageSelected = new HashMap<>();
        listMessageSelected.put(index, item);
        messageAdapter.removeItem(item.getId());
        showUndo(new Integer[]{index}, action, views);
    }

    /**
     * Cancels a pending undo timer, then reads the undo duration for the current setting. With a
     * duration of 0 the action runs at once and no snackbar is shown. The text defaults to
     * "move_to" plus the action string; archive and delete have their own text, and a Trash folder
     * overrides both.
     */
    private void showUndo(Integer[] position, String state, ArrayList<MessageView> views) {
        if (position.length == 0)
            return;
        if (this.binding != null && !this.binding.isShutdown())
            this.binding.shutdownNow();
        int currentTimeUndo = SettingActivity.currentTimeUndo;
        final int undoTime = timeUndo.get(currentTimeUndo );
        // showing snack bar with Undo option
        if (undoTime != 0) {
            String mess = getString(R.string.move_to) + " " + state;
            if (state.equalsIgnoreCase("task#archive"))
                mess = getString(R.string.move_to_archive);
            if (state.equalsIgnoreCase("task#delete"))
                mess = getString(R.string.removed_message_to_trash);
            if (filter.contains(getString(R.string.trash)))
                mess = getString(R.string.delete_forever);
            // LENGTH_LONG is replaced by the setting's duration in milliseconds.
            Snackbar snackbar = Snackbar.make(coordinatorLayout, mess, Snackbar.LENGTH_LONG).setDuration(undoTime);
            View sbView = snackbar.getView();
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;

            sbView.setBackgroundColor(ColorUtils.lighten(UXUtils.getColorApp(mContext),0.7));
            sbView.setLayoutParams(params);

            isUndo = false;
            snackbar.setAction(getResources().getText(R.string.undo), v -> {
                // undo is selected, restore the deleted item
                for (int i = listMessageSelected.size() - 1; i >= 0; i--) {
                    if (i < position.length && listMessageSelected.containsKey(position[i])) {
                        MessageView restored = listMessageSelected.get(position[i]);
                        restored.setSelected(false);
                        list.add(position[i], restored);
                        // A row restored at the top is scrolled into view.
                        if(position[i] == 0)
                            recyclerView.getRecyclerView().scrollToPosition(0);
                        messageAdapter.notifyItemInserted(position[i]);
                    }
                }
                messageAdapter.notifyDataSetChanged();
                isUndo = true;
                listMessageSelected.clear();
            });
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // Pressing the action also dismisses the snackbar. isUndo is already true by
                    // then, so the action is not sent.
                    if (isUndo)
                        return;
                    actionState(state, views);
                    // Once the list is empty, selection mode ends and the activities are told to
                    // update their option bar.
                    if (list.isEmpty()) {
                        messageAdapter.isLong = false;
                        AppUtils.postAllActivity(createMessenger(Contants.INT_ACTION_OPTION_BAR));
                    }
                    actionNoEmail();

                    synchronized (Boolean.valueOf(isShow)) {
                        isShow = true;
                    }
                }
            });
            snackbar.show();
            onBinding();
        } else {
            actionState(state, views);
            if (list.isEmpty()) {
                // Shown while the list reloads; OnSuccess for Move or Delete, or the network
                // OnError, dismisses it.
                progressDialog.show();
                messageAdapter.isLong = false;
                AppUtils.postAllActivity(createMessenger(Contants.INT_ACTION_OPTION_BAR));
            }
            actionNoEmail();
        }
    }

    /**
     * Any action other than "task#delete" is sent as an archive.
     */
    public void actionState(String state, ArrayList<MessageView> views) {
        if (state.equalsIgnoreCase("task#delete")) {
            AppUtils.deleteItemMessage(views, this.user, getFilter(), this, service);
        } else
            AppUtils.archiveMessage(views, this.user, getFilter(), this, service);
    }


    /**
     * Background timer that sleeps the undo duration plus 400 ms. When showUndo or onDestroy shuts
     * the executor down, the sleep is interrupted and the task returns early.
     */
    void onBinding() {
        binding = Executors.newSingleThreadExecutor();
        binding.execute(() -> {
            try {
                int currentTimeUndo = SettingActivity.currentTimeUndo;
                final int undoTime = timeUndo.get(currentTimeUndo );
                Thread.sleep(undoTime + 400);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (Boolean.valueOf(isShow)) {
                if (isShow) {
                    new Handler(Looper.getMainLooper()).post(() -> {

                    });
                } else
                    return;
            }
        });
    }

    @Override
    public void onLongClicked(int pos) {
        // Tells the activities to show the option menu, then selects the pressed row.
        AppUtils.postAllActivity(createMessenger(Contants.INT_SHOW_OPTION_MENU));
        onItemSelected(pos);
    }

    @Override
    public void onItemSelected(int pos) {
        messageAdapter.updateItem(pos);
        updateCountSelected();
        if (itemTouchLeft != null && itemTouchRight != null) {
            itemTouchRight.setEnable(false);
            itemTouchLeft.setEnable(false);
            actionMark(false);
            if (scheduledTask == null)
                return;
            scheduledTask.setPause(true);
            scheduledTask.shutDown();
        }
    }

    private void updateCountSelected() {
        Message msg = createMessenger(Contants.INT_UPDATE_COUNT_OPTION_MENU);
        AppUtils.postAllActivity(msg);
    }

    @Override
    public void onItemOpened(int pos) {
        messageAdapter.notifyItemChanged(pos);
        Bundle bundle = new Bundle();
        MessageView mView = list.get(pos);
        bundle.putSerializable("MailFragment.Selected.Mail", mView);
        Intent emailView = new Intent(mContext, EmailActivity.class);
        emailView.putExtra("bin", isBin);
        if (isDraft || mView.getFlag().contains(Flags.Flag.DRAFT)) {
            if (list.get(pos).getRaw() != null && !mView.getRaw().isEmpty()) {
                showNewEmailFromDraft(mView);
                return;
            }
            progressDialog = AppUtils.getBuilderProgressDialog(mContext);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            currentMessage = mView;
            return;
        }
        if (getFlag() != null && getFlag().equalsIgnoreCase("Unread")) {
            bundle.putString("flag", getFlag());
            emailView.putExtras(bundle);
            startActivityForResult(emailView, INT_UNREAD_EMAIL);
        } else {
            emailView.putExtras(bundle);
            startActivityForResult(emailView, INT_VIEW_EMAIL);
        }
    }

    private void showNewEmailFromDraft(MessageView messageView) {
        Bundle bundle = new Bundle();
        Intent newMessage = new Intent(mContext, NewMessageActivity.class);
        bundle.putSerializable("type.size.task", "DRAFT");
        bundle.putSerializable("MailFragment.Selected.Mail", messageView);
        newMessage.putExtras(bundle);
        startActivityForResult(newMessage, INT_NEW_EMAIL);
    }

    @Override
    public void onItemLoaded(MessageView messageView) {
        if (currentMessage != null && messageView != null &&
                messageView.getFlag().contains(Flags.Flag.DRAFT)) {
            if (messageView.getUserID() == currentMessage.getUserID() &&
                    messageView.getId().equalsIgnoreCase(currentMessage.getId()) &&
                    messageView.getFilter().equalsIgnoreCase(currentMessage.getFilter())) {
                showNewEmailFromDraft(currentMessage);
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if ((progressDialog != null && progressDialog.isShowing()))
                    progressDialog.dismiss();
            }, 1000);
        }
    }


    /**
     * Leaves selection mode: restores swipes (still off in Trash) and unpauses the schedule task if one exists.
     */
    public void cancelOptionMenu() {

        // Passes false for the hide-toolbar flag.
        actionAnimateToolBar(false);

        messageAdapter.isLong = false;

        for (MessageView item : list) {
            item.setSelected(false);
        }

        messageAdapter.notifyDataSetChanged();

        itemTouchLeft.setEnable(!isBin);
        itemTouchRight.setEnable(!isBin);

        if (scheduledTask == null)
            return;
        scheduledTask.setPause(false);
    }

    /**
     * Selects every loaded row, updates the count, and recomputes the read icon without applying
     * it.
     */
    public void selectAll() {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(true);
        }

        messageAdapter.notifyDataSetChanged();

        updateCountSelected();

        actionMark(false);
    }

    /**
     * Walks a copy from the end, so the positions are stored in descending order, which the undo
     * loop in showUndo relies on. Each selected row is removed from the adapter by id before the
     * undo snackbar appears.
     */
    public void deleteMessage() {
        ArrayList<MessageView> removeMail = new ArrayList<>();
        ArrayList<MessageView> messagesCopy = new ArrayList<>(this.list);
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i = messagesCopy.size() - 1; i > -1; i--) {
            MessageView item = messagesCopy.get(i);
            if (item.isSelected()) {
                removeMail.add(item);
                messageAdapter.removeItem(item.getId());
                listMessageSelected.put(i, item);
                positions.add(i);
            }
        }
        showUndo(positions.toArray(new Integer[positions.size()]), "task#delete", removeMail);
        state = STATE.OTHER;
    }

    /**
     * Only an undo-tagged removal changes the list; otherwise the call does nothing.
     */
    public void remove(String id, boolean undo) {
        if (messageAdapter == null || list.isEmpty())
            return;
        if (undo) {
            messageAdapter.removeItem(id);
            actionNoEmail();
        }
    }

    /**
     * Counts SEEN among the selected rows. The toggle applies the opposite of the majority. A tie
     * counts as read: with 1 of 2 seen, the rows are marked unread. With apply false, only the toolbar
     * icon is updated.
     */
    public void actionMark(boolean apply) {
        new Thread(() -> {

            ArrayList<MessageView> selectItems = new ArrayList<>();
            int seenCount = 0;
            for (MessageView item : list) {
                if (!item.isSelected())
                    continue;

                selectItems.add(item);

                // A row counts as read when SEEN is among its system flags.
                Flags.Flag[] systemFlags = item.getFlag().getSystemFlags();
                for (Flags.Flag flag : systemFlags) {
                    if (flag.equals(Flags.Flag.SEEN)) {
                        seenCount++;
                        break;
                    }
                }
            }

            if (selectItems.size() <= 0)
                return;

            // true when at least half of the selected messages are already read
            final boolean isRead = seenCount >= selectItems.size() - seenCount;

            new Handler(Looper.getMainLooper()).post(() -> updateIconRead(isRead));

            if (!apply) return;

            // The toggle applies the opposite of the current majority, so a mostly read selection
            // becomes unread.
            actionMarkRead(!isRead, selectItems);
        }).start();
    }

    private void updateIconRead(final boolean isRead) {
        Message msg = createMessenger(Contants.INT_UPDATE_ICON_MARK_READ);
        Bundle bundle = new Bundle();
        bundle.putBoolean("update.item.when.update", isRead);
        msg.setData(bundle);
        AppUtils.postAllActivity(msg);
    }

    /**
     * Runs on actionMark's worker thread. False removes SEEN and adds the user flag "Unread"; true
     * adds SEEN. Rows are deselected before the update is sent to the server.
     */
    private void actionMarkRead(boolean isRead, ArrayList<MessageView> selectItems) {
        for (MessageView item : selectItems) {
            if (!isRead) {
                item.getFlag().remove(Flags.Flag.SEEN);
                item.getFlag().add("Unread");
            } else {
                item.getFlag().add(Flags.Flag.SEEN);

            }
            item.setSelected(false);
        }
        AppUtils.updateItemMessage(selectItems, this.user, getFilter(), this, this.service);
        new Handler(Looper.getMainLooper()).post(() -> {
            // the rows leave the Unread view on the main thread, where the adapter is told
            if (isRead && getFlag().equalsIgnoreCase("Unread"))
                this.list.removeAll(selectItems);
            messageAdapter.notifyDataSetChanged();
            updateCountSelected();
        });
    }


    public void updateFlagItem(MessageView messageView) {
        messageAdapter.updateItem(messageView);
    }

    /**
     * Builds the SQL by concatenation and doubles single quotes in the folder name. For example,
     * the folder Bob's becomes 'Bob''s'. The user id is compared as a quoted string.
     */
    private String createQuery() {
        return "SELECT * FROM Email WHERE userID = '" +
                this.user.getId() + "' AND " + "filterFolder" + " = '" + this.filter.replace("'", "''") + "'";
    }

    public void actionNoEmail() {
        if (mContext == null)
            return;
        // The empty check runs off the main thread. Both posts run in order on the main looper, so
        // when offline the no-network image replaces the no-email one.
        Executors.newSingleThreadExecutor().execute(() -> {
            if (list.isEmpty()) {
                updateMain(R.drawable.ic_no_email, mContext.getString(R.string.no_email));
            }
            if (!AppUtils.isOnline() && list.isEmpty()) {
                updateMain(R.drawable.ic_no_wifi, mContext.getString(R.string.no_network));
            }
        });

    }

    /**
     * Swaps the list for the placeholder image and text on the main thread.
     */
    private void updateMain(final int resId, final String text) {
        new Handler(Looper.getMainLooper()).post(() -> {
            recyclerView.setVisibility(View.GONE);
            mNoEmail.setVisibility(View.VISIBLE);
            mNoEmail.setImageResource(resId);
            mTvNoEmail.setVisibility(View.VISIBLE);
            mTvNoEmail.setText(text);
        });
    }

    /**
     * Ignores messages for another folder or account. The duplicate check and insert run on the
     * main thread, in the order of arrival, so two arrivals of the same pos cannot both be added.
     */
    public void updateNewMessage(MessageView newMessage) {
        if (messageAdapter == null || recyclerView == null)
            return;

        if (!newMessage.getFilter().equalsIgnoreCase(this.filter) ||
                user.getId() != newMessage.getUserID()) {
            return;
        }

        Flog.d(TAG,"newEmail1:" + newMessage.getPos());

        new Handler(Looper.getMainLooper()).post(() -> {
            for (MessageView item : list) {
                if (newMessage.getFilter().equalsIgnoreCase(item.getFilter()) &&
                        newMessage.getUserID() == item.getUserID() &&
                        newMessage.getPos() == item.getPos()
                ) {
                    return;
                }
            }

            Flog.d(TAG,"newEmail2 : " + newMessage.getPos());
            list.add(0, newMessage);
            // Newest toDate first, compared as whole seconds.
            Collections.sort(list, (o1, o2) -> (int) ((o2.getToDate().getTime() / 1000) - (o1.getToDate().getTime() / 1000)));
            messageAdapter.notifyDataSetChanged();
            recyclerView.scrollToTop();
        });
    }

    @Override
    public void OnFolderReady(Folder folder) {
        // Keeps the opened folder and registers this fragment for change events on it.
        this.folder = folder;
        resignListener();
    }

    private void resignListener() {
        this.folder.addMessageChangedListener(this);
    }

    @Override
    public void messageChanged(MessageChangedEvent e) {

    }

    @Override
    public void OnFolderError(Exception e) {
        onError(e);
    }

    @Override
    public void OnUpdateSuccess(MessageView messageView) {
        if (messageAdapter == null)
            return;
        if (getFlag().equalsIgnoreCase("unread") &&
                (messageView.getFilter().equalsIgnoreCase(getFilter())) && this.user.getId() == messageView.getUserID()) {
            if (messageView.getFlag().contains(Flags.Flag.SEEN)) {
                messageAdapter.removeItem(messageView.getId());
            } else {
                if (this.list.contains(messageView))
                    return;
                this.list.add(0, messageView);
                Collections.sort(this.list, (o1, o2) -> (int) ((o2.getPos() - o1.getPos())));
                messageAdapter.notifyDataSetChanged();
            }
        } else
            messageAdapter.updateItem(messageView);
    }

    @Override
    public void OnSuccess(MessageView messageView) {
        if (recyclerView == null || messageAdapter == null) {
            return;
        }
        Flog.d(TAG,"complete");
        // Removal runs on the main thread, where the adapter is changed.
        new Handler(Looper.getMainLooper()).post(() -> messageAdapter.removeItem(messageView.getId()));
    }

    @Override
    public void OnLoadedSize(User user, String filter, long size) {
        // getFilter() returns this.filter, so the second test is always true and the method
        // returns exactly when the user differs. The count is then broadcast together with the
        // account id, narrowed to int.
        if (!this.user.equals(user) && this.filter.equalsIgnoreCase(getFilter()))
            return;
        Message msg = createMessenger(Contants.INT_COUNT_NEW_EMAIL);
        Bundle bundle = new Bundle();
        bundle.putInt("new.message.size", (int) size);
        bundle.putLong("email.connect.task", (int) user.getId());
        bundle.putString("INBOX_FILTER", filter);
        msg.setData(bundle);
        AppUtils.postAllActivity(msg);
    }

    @Override
    public void OnError(Exception e) {
        e.printStackTrace();
        // Resets state so that load more is not left blocked.
        state = STATE.OTHER;
        AppUtils.showError(e.getMessage());
    }

    @Override
    public void OnRefreshComplete() {
        if (state == STATE.REFRESH) {
            state = STATE.OTHER;
        }
    }

    @Override
    public void OnRemoved(MessageView message) {
        if (messageAdapter == null)
            return;
        messageAdapter.removeItem(message.getId());
    }

    /**
     * Replaces any running schedule. The new task starts paused when selection mode is on, runs at
     * once, and then runs every 120 seconds. scheduledTask is kept so that selection mode can
     * pause it.
     */
    public void autoRefresh() {
        boolean isEmailViewLong = false;
        if (scheduledExecutorService != null) scheduledExecutorService.shutdownNow();
        if (messageAdapter != null) isEmailViewLong = messageAdapter.isLong;
        scheduledTask = new ScheduleTask(this.getFilter(), this.user, this.list).setPause(isEmailViewLong).setListener(this);
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledExecutorService.scheduleAtFixedRate(scheduledTask, 0, 120, TimeUnit.SECONDS);
    }

    @Override
    public void onLoadSuccess() {
        state = STATE.OTHER;
        if (messageAdapter == null)
            return;
        // Binds the adapter again after a page load, then shows the placeholder if the list is
        // still empty.
        messageAdapter.bindToAdapter();
        actionNoEmail();
        new Handler(Looper.getMainLooper()).post(() -> {
            // Only the first load after initAdapter triggers a follow-up refresh, which fetches
            // rows newer than the top one.
            if (isFist) {
                onRefresh();
                isFist = false;
            }
        });

    }

    @Override
    public void onError(Exception e) {
        state = STATE.OTHER;
    }

    @Override
    public void onInserted(int index, MessageView messageView) {
        if (messageAdapter == null || index > list.size() || messageView.getUserID() != this.user.getId() ||
                !messageView.getFilter().equalsIgnoreCase(getFilter()))
            return;
        queue.add(index);
    }

    @Override
    public void onNewEmail(MessageView messageView) {
        for (MessageView item : list) {
            if (messageView.getPos() == item.getPos() &&
                    messageView.getUserID() == item.getUserID() &&
                    item.getFilter().equalsIgnoreCase(messageView.getFilter())) {
                return;
            }
        }
        SQLThread.serviceSQL.submit(new SaveDbTask(messageView).setListener(MainFragment.this));
    }

    @Override
    public boolean isPause() {
        return isPause;
    }

    @Override
    public void onNewEmails(ArrayList<MessageView> messages) {
        Flog.d(TAG,"loadedNewEmail");
        // Sorts the given list by pos, lowest first, then redraws the adapter.
        Collections.sort(messages, (o1, o2) -> (int) (o1.getPos() - o2.getPos()));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onLoadNewMessageFinished(ArrayList<MessageView> newEmailList) {
        onNewEmails(newEmailList);
    }

    @Override
    public void onLoadSize(User user, String filter, long size) {
        // Forwards the count with this fragment's own filter in place of the one reported.
        OnLoadedSize(user, this.filter, size);
    }

    @Override
    public void onUpdateMessage(MessageView messageView, boolean isLoadMore) {
        if (!isLoadMore) {
            for (int i = 0; i < list.size(); i++) {
                MessageView item = list.get(i);
                if (messageView.getPos() == item.getPos() &&
                        messageView.getFilter().equalsIgnoreCase(getFilter())) {
                    list.set(i, messageView);
                    if (messageAdapter == null)
                        break;
                    messageAdapter.notifyItemChanged(i);
                    break;
                }
            }
            return;
        }
        removeEmail(messageView);
    }

    @Override
    public void onStartLoadNewEmail() {

    }

    @Override
    public void onRefreshed() {
        if (state == STATE.REFRESH) {
            state = STATE.OTHER;
        }
    }

    @Override
    public void onEndOfEmail() {

    }

    @Override
    public void onNoNewEmail() {

    }

    @Override
    protected void initActions() throws AllExceptions {

    }

    @Override
    protected void initData() throws AllExceptions {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets the onRefresh from the next onResume restart polling, unless an activity result
        // clears this first.
        isRefresh = true;
    }

    @Override
    public void OnSaveComplete(MessageView messageView) {
        if (messageAdapter != null && recyclerView != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                list.add(0, messageView);
                messageAdapter.notifyItemInserted(0);
                messageAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onRemove(MessageView messageView) {
        Flog.d("Start remove" + messageView);
        removeEmail(messageView);
    }


    @Override
    public void onDestroy() {
        clear();
        // -1 ends run() (an override of run() is interrupted); the refresh schedule and the other
        // workers stop with the fragment.
        queue.add(-1);
        consumer.shutdownNow();
        if (scheduledExecutorService != null) scheduledExecutorService.shutdownNow();
        mainService.shutdownNow();
        loadMessageSize.shutdownNow();
        binding.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void run() {
        try {
            while (true) {
                int index = queue.take();
                if (index == -1)
                    break;
                if (index > list.size() || messageAdapter == null)
                    continue;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (mTvNoEmail.isShown() && mNoEmail.isShown()) {
                        mTvNoEmail.setVisibility(View.GONE);
                        mNoEmail.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    messageAdapter.notifyItemInserted(index);
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the loaded rows by toDate, newest first, compared as whole seconds, and redraws them.
     */
    public void shortEmail(int flag) {
        if (messageAdapter == null) return;
        Collections.sort(this.list, (o1, o2) -> (int) ((o2.getToDate().getTime() / 1000) - (o1.getToDate().getTime() / 1000)));
        messageAdapter.notifyDataSetChanged();
    }

    public String getFlag() {
        return flag;
    }

    @Override
    public void OnSuccess(ArrayList<MessageView> messageViews, User user, String filter, NetworkTask.TAG tag) {
        String actionTitle = getString(R.string.update);
        if (tag == NetworkTask.TAG.Update) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
            });

        } else if (tag == NetworkTask.TAG.Move) {
            actionTitle = getString(R.string.move_to);
            if (this.list.isEmpty()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    progressDialog.dismiss();
                    isReload = true;
                    onRefreshAll();
                });
            }
        } else if (tag == NetworkTask.TAG.Delete) {
            actionTitle = getString(R.string.delete);
            if (this.list.isEmpty()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    progressDialog.dismiss();
                    isReload = true;
                    onRefreshAll();
                });
            }
        }
        if (!actionTitle.equals(getString(R.string.update))) {
            final String title = actionTitle;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mContext == null) return;
                Toast.makeText(mContext, title + " "
                        + getString(R.string.successful), Toast.LENGTH_SHORT).show();
            });
        }
        initFolderSize();
    }

    @Override
    public void OnUpdate(MessageView messageView, User user, String filter, NetworkTask.TAG tag) {
        // For updates, replaces the first row with the same pos without telling the adapter; other
        // tags are ignored.
        if (tag == NetworkTask.TAG.Update) {
            for (int i = 0; i < list.size(); i++) {
                MessageView item = list.get(i);
                if (messageView.getPos() == item.getPos()) {
                    list.set(i, messageView);
                    break;
                }
            }
            return;
        }
    }

    @Override
    public void OnError(NetworkTask.NetworkException e) {
        // Acts only when the list is empty. It reports the failure and reloads everything, unless
        // the fragment is no longer attached.
        if (this.list.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isAdded()) return;
                Toast.makeText(service, getString(R.string.unsuccessful), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                isReload = true;
                onRefreshAll();
            });
        }
    }

    /**
     * Applies the current theme again and redraws the first six rows.
     */
    public void changeColors() {
        applyThemeDarkIfNeeds();
        messageAdapter.notifyItemRangeChanged(0, 6);
    }
}
