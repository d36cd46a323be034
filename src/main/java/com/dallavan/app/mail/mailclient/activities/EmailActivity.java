/*
 * Shows one mail message and lets the user reply, forward, delete, archive, move, flag, mark read
 * or unread, print, and download attachments or inline images. onCreate binds LoadingService, and
 * the connection callback starts LoadDataBindingTask. That task's OnSuccess stores the message in
 * mEmail, marks it seen, requests the account's folders and posts setUpView to the main thread.
 * setUpView fills both header copies, the recipient lists and the attachment strip. It then either
 * fetches the body with LoadBodyTask, whose onSuccess renders it, or renders the stored body at
 * once. Inline images are read from the attachment folder or downloaded, and their cid: references
 * are rewritten to file URIs. Each change to the message is sent through the bound service and
 * broadcast to other screens by updateToMain.
 */
package com.dallavan.app.mail.mailclient.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.lib_mail.MailUtils;
import com.dallavan.app.mail.lib_mail.MessageManager;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.adapters.AddressAdapter;
import com.dallavan.app.mail.mailclient.adapters.AddressAdapter1;
import com.dallavan.app.mail.mailclient.adapters.FilesAdapter;
import com.dallavan.app.mail.mailclient.adapters.FolderAdapter;
import com.dallavan.app.mail.mailclient.base.AllExceptions;
import com.dallavan.app.mail.mailclient.base.BaseActivity;
import com.dallavan.app.mail.mailclient.base.FlagsWrapper;
import com.dallavan.app.mail.mailclient.dialogs.CheckingDialog;
import com.dallavan.app.mail.mailclient.dialogs.MoveDialog;
import com.dallavan.app.mail.mailclient.model.ItemAttachment;
import com.dallavan.app.mail.mailclient.model.ItemInboxNav;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.Person;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.service.LoadingService;
import com.dallavan.app.mail.mailclient.tasks.CaptureViewTask;
import com.dallavan.app.mail.mailclient.tasks.LoadDataBindingTask;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.tasks.db.UpdateDbTask;
import com.dallavan.app.mail.mailclient.tasks.network.DownloadFileTask;
import com.dallavan.app.mail.mailclient.tasks.network.FlagTask;
import com.dallavan.app.mail.mailclient.tasks.network.ListFolderTask;
import com.dallavan.app.mail.mailclient.tasks.network.LoadBodyTask;
import com.dallavan.app.mail.mailclient.tasks.network.MoveTask;
import com.dallavan.app.mail.mailclient.tasks.network.NetworkTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.Parser;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;
import com.dallavan.app.mail.mailclient.utils.app.NavigationHelper;
import com.dallavan.app.mail.mailclient.views.LogoView;
import com.dallavan.app.mail.mailclient.views.WebLoader;
import com.dallavan.app.mail.mailclient.views.webview_scroll.ObservableScrollViewCallbacks;
import com.dallavan.app.mail.mailclient.views.webview_scroll.ObservableWebView;
import com.dallavan.app.mail.mailclient.views.webview_scroll.ScrollState;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Flags.Flag;
import javax.mail.Folder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of every task, adapter and dialog it starts, so results come
 * back here. Several tasks run on executor or plain threads, so the callbacks that touch views
 * post their work to the main looper.
 */
public class EmailActivity extends BaseActivity
        implements
        View.OnClickListener,
        LoadDataBindingTask.OnBindingDataListener, PopupMenu.OnMenuItemClickListener,
        ListFolderTask.ListFolder,
        FolderAdapter.FolderListener, FilesAdapter.ItemListener,
        AddressAdapter.AddressListener, LoadBodyTask.LoadBodyListener,
        MoveTask.MoveListener, FlagTask.FlagListener,
        DownloadFileTask.DownloadFileListener,
        CaptureViewTask.CaptureListener {

    /**
     * Action of the broadcast sent from OnSuccess, carrying the extras of the launching intent.
     */
    public static final String ACTION_REMOVE_NOTIFICATION = "action.remove.notification";
    /**
     * Request code used when a clicked link is opened with startActivityForResult;
     * onActivityResult only reacts to this code.
     */
    private static final int REQUEST_CODE_OPEN_LINK_WEBVIEW = 291;
    /**
     * Extra key under which the clicked URL travels with the view intent, so onActivityResult can
     * load it in the body web view.
     */
    private static final String EXTRA_PATH_CLICK = "EXTRA_PATH_CLICK";
    /**
     * Set only in onServiceConnected. mEmail is assigned only after the connection starts
     * LoadDataBindingTask, so the actions guarded by a mEmail null check see a bound service
     * unless it has disconnected since.
     */
    public LoadingService mService = null;
    ImageView ivMove = null, ivArchive = null, ivDelete = null, ivOther = null;
    FloatingActionButton ivRely = null, ivRelyAll = null, ivForward = null;
    TextView tvFrom = null, tvFrom2 = null;
    TextView tvTitle = null, tvTitle2 = null;
    TextView tvTime = null, tvTime2 = null;
    ObservableWebView mBodyWeb = null;
    View myToolbar = null, mHeader = null, mHeader2 = null;
    private FloatingActionMenu mMenuFab;
    private View mLineBot;
    LogoView ivUser = null, ivUser2 = null;
    MessageView mEmail = null;
    ImageView ivBack = null;
    /**
     * Three worker threads, shared by LoadDataBindingTask, ListFolderTask, the inline image
     * downloads and CaptureViewTask. onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);
    PopupMenu popup = null;
    View mContainer = null;
    CircleImageView ivNew = null, ivNew2 = null;
    ImageView ivFlag = null, ivFlag2 = null;
    /**
     * Folders of the message's account, filled by onReceiver. While it is null, actionMove shows a
     * loading dialog instead of the move dialog.
     */
    Folder[] folders = null;
    /**
     * Holds either the print progress dialog or the MoveDialog, whichever was shown last.
     * onItemClick, OnSuccessPrinted and OnErrorPrinted dismiss it.
     */
    Dialog dialog = null;
    ProgressDialog dialogLoading = null;
    /**
     * Each recipient type has two lists, one in mHeader and one in its copy mHeader2, and both are
     * filled from the same data.
     */
    RecyclerView rcvFiles = null, rcvTo = null, rcvTo2 = null, rcvCc = null, rcvCc2 = null, rcvBcc = null, rcvBcc2 = null;
    FilesAdapter adapter = null;
    /**
     * Attachments parsed by initFilesList, indexed by adapter position for download clicks and
     * numbered in the printed page.
     */
    ArrayList<ItemAttachment> list = null;
    View mTo = null, mTo2 = null;
    ImageView ivMore = null, ivMore2 = null;
    /**
     * last is the adapter position of the last attachment tapped, -1 before any tap. closeAppCode
     * comes from the "close.app" extra; onDestroy sends INT_CLOSE_APP only when it equals that
     * constant.
     */
    private int last = -1, closeAppCode = -1;
    /**
     * mBound guards unbindService in onDestroy. isPrint is set after a print job starts, so
     * onResume can reload the normal body in place of the print page.
     */
    private boolean mBound = false, isPrint = false;
    private ProgressBar bar = null;
    /**
     * Maps an inline image's file name to its content id. updateImageLoad uses it to find the cid:
     * reference to replace, and its size is the number of images the progress bar waits for.
     */
    private final HashMap<String, String> inLines = new HashMap<>();
    /**
     * Filled from the "bin" boolean extra in initLoadData; it defaults to false.
     */
    private boolean isBin = false;

    /**
     * Loading waits for the service. Nothing is read from the intent until onServiceConnected
     * submits LoadDataBindingTask, so the screen stays empty until the binding completes.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LoadingService.LocalBinder binder = (LoadingService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            executor.submit(new LoadDataBindingTask(getIntent()).setListener(EmailActivity.this));
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    /**
     * elapsedRealtime in milliseconds of the last accepted print job, used for the one-second
     * guard in createWebPrintJob.
     */
    private long mLastClickTime;
    /**
     * Count of inline images that have finished, whether loaded, downloaded or failed.
     * updateImageLoad hides the progress bar once it reaches inLines.size().
     */
    private int size = 0;
    /**
     * True after onBottomReached and cleared by the next scroll change. While true on scrollable
     * content, up and down gestures leave the header and FAB as they are.
     */
    private boolean isEnd = false;
    /**
     * True once a downward gesture has cleared the body's bottom margin, so later downward
     * gestures skip the layout request. onBottomReached resets it when it adds the margin back.
     */
    private boolean isAnim = false;
    /**
     * Every inline download task started by downloadInLine, kept so onDestroy can call exit on
     * each. Only DownloadFileTask objects are added, which makes the cast in onDestroy hold.
     */
    private final ArrayList<Runnable> downloadTasks = new ArrayList<>();
    /**
     * On content taller than the screen, scrolling up hides the header and FAB and scrolling down
     * brings them back. Reaching the bottom gives the body a bottom margin so the FAB does not
     * cover the last lines. On short content only the FAB's return on a downward gesture and the
     * bottom-reached FAB check apply.
     */
    private final ObservableScrollViewCallbacks mScrollViewCallbacks = new ObservableScrollViewCallbacks() {
        @Override
        public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            isEnd = false;
        }

        @Override
        public void onDownMotionEvent() {

        }

        @Override
        public void onUpOrCancelMotionEvent(ScrollState scrollState) {
            boolean isScrollable = isScrollable();
            Flog.d(TAG_2, "onUpOrCancelMotionEvent: isScrollable=" + isScrollable
                    + "_isEnd=" + isEnd);
            // At the bottom of scrollable content the gesture is ignored, which keeps the FAB and
            // margin set by onBottomReached.
            if (isScrollable && isEnd) {
                return;
            }
            if (scrollState == ScrollState.UP) {
                if (isScrollable && mHeader.getVisibility() == View.VISIBLE) {
                    mHeader.setVisibility(View.GONE);
                    mHeader2.setVisibility(View.GONE);
                }
                if (mMenuFab.getVisibility() == View.VISIBLE && isScrollable) {
                    mMenuFab.setVisibility(View.GONE);
                }
            } else if (scrollState == ScrollState.DOWN) {
                // Restores the header pair to the state set in initViews: the main header visible
                // and its copy invisible.
                if (isScrollable && mHeader.getVisibility() == View.GONE) {
                    mHeader.setVisibility(View.VISIBLE);
                    mHeader2.setVisibility(View.INVISIBLE);

                }
                // The FAB comes back on any downward gesture, even on content too short to scroll.
                if (mMenuFab.getVisibility() == View.GONE) {
                    mMenuFab.setVisibility(View.VISIBLE);
                }
                Flog.d(TAG_2, "mBodyWeb=" + mBodyWeb.getTop());
                // Drops the bottom margin that onBottomReached added. isAnim limits this to one
                // layout request until the bottom is reached again.
                if (isScrollable && !isAnim) {
                    float d = getResources().getDimension(R.dimen.icon_size_xxlarge);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBodyWeb
                            .getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    mBodyWeb.requestLayout();
                    isAnim = true;
                }
            }
        }

        @Override
        public void onBottomReached(View source) {
            isEnd = true;
            isAnim = false;
            if (isScrollable()) {
                if (mMenuFab.getVisibility() == View.GONE) {
                    mMenuFab.setVisibility(View.VISIBLE);
                }
                // The dimension is truncated to whole pixels by the int cast, so a value of 84.5
                // becomes a margin of 84.
                float d = getResources().getDimension(R.dimen.icon_size_xxlarge);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBodyWeb
                        .getLayoutParams();
                params.setMargins(0, 0, 0, (int) d);
                mBodyWeb.requestLayout();
            }
        }
    };
    /**
     * Starts as the link-handling client. OnSuccessPrinted swaps in a WebLoader for the print
     * page, and onResume restores a fresh link client.
     */
    private WebViewClient viewClient = getWebClient();
    /**
     * Returned to the caller as "flag" in onBackPressed. It is true unless the user picks
     * mark-unread, and mark-read sets it back to true.
     */
    private boolean isRead = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before the base class's onCreate runs. Binding with BIND_AUTO_CREATE
        // creates the service if needed, and onServiceConnected then starts the load.
        setContentView(R.layout.activity_email);
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LoadingService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Replaces the FAB menu's icon toggle animation. The icon shrinks to 20% over 50 ms, then
     * grows back to full size over 150 ms with an overshoot of 2. The icon is swapped as the
     * growth starts.
     */
    private void createCustomAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(mMenuFab.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(mMenuFab.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(mMenuFab.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(mMenuFab.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // isOpened is read when the growth starts, after the menu has changed state, so an
                // open menu shows the close icon and a closed one shows the reply icon.
                mMenuFab.getMenuIconView().setImageResource(mMenuFab.isOpened()
                        ? R.drawable.ic_close : R.drawable.ic_rep);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // The growth pair is chained after scaleOutX, so shrink and grow run one after the other
        // rather than at once.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        mMenuFab.setIconToggleAnimatorSet(set);
        mMenuFab.setClosedOnTouchOutside(true);
    }

    @Override
    protected void initViews() throws AllExceptions {

        mMenuFab = findViewById(R.id.menu_function);
        createCustomAnimation();

        ivMove = findViewById(R.id.iv_move);
        ivDelete = findViewById(R.id.iv_delete);
        ivArchive = findViewById(R.id.iv_read);
        ivOther = findViewById(R.id.iv_more);

        ivRely = findViewById(R.id.iv_reply);
        ivRelyAll = findViewById(R.id.iv_reply_all);
        ivForward = findViewById(R.id.iv_forward);

        tvFrom = findViewById(R.id.tv_from);
        tvFrom2 = findViewById(R.id.tv_from_2);
        tvTime = findViewById(R.id.tv_time);
        tvTime2 = findViewById(R.id.tv_time_2);
        tvTitle = findViewById(R.id.tv_sub);
        tvTitle2 = findViewById(R.id.tv_sub_2);

        mBodyWeb = findViewById(R.id.web);
        myToolbar = findViewById(R.id.toolbar);

        mHeader = findViewById(R.id.layout_header);
        mHeader2 = findViewById(R.id.layout_header_2);
        // The copy header starts invisible; the scroll callbacks and actionPrint change it later.
        mHeader2.setVisibility(View.INVISIBLE);

        ivUser = findViewById(R.id.iv_user);
        ivUser2 = findViewById(R.id.iv_user_2);
        ivBack = findViewById(R.id.iv_back);
        mContainer = findViewById(R.id.container_email);

        ivNew = findViewById(R.id.iv_unread);
        ivNew2 = findViewById(R.id.iv_unread_2);
        ivFlag = findViewById(R.id.iv_flag);
        ivFlag2 = findViewById(R.id.iv_flag_2);

        rcvFiles = findViewById(R.id.rcv_files);
        rcvTo = findViewById(R.id.rcv_to);
        rcvTo2 = findViewById(R.id.rcv_to_1);
        rcvCc = findViewById(R.id.rcv_cc);
        rcvCc2 = findViewById(R.id.rcv_cc_1);
        rcvBcc = findViewById(R.id.rcv_bcc);
        rcvBcc2 = findViewById(R.id.rcv_bcc_1);

        mTo = findViewById(R.id.container_all);
        mTo2 = findViewById(R.id.container_all_1);

        ivMore = findViewById(R.id.iv_expanse);
        ivMore2 = findViewById(R.id.iv_expanse_1);
        bar = findViewById(R.id.pro_load);
        mLineBot = findViewById(R.id.view_bot);
        View viewTop = findViewById(R.id.view_top);

        TextView tvBcc = findViewById(R.id.tv_bcc), tvBcc1 = findViewById(R.id.tv_bcc_1),
                tvTo = findViewById(R.id.tv_to), tvTo1 = findViewById(R.id.tv_to_1),
                tvCc = findViewById(R.id.tv_cc), tvCc1 = findViewById(R.id.tv_cc_1);

        bar.setVisibility(View.GONE);
        UXUtils.applyColor(this, tvFrom, myToolbar, mMenuFab, ivRely, ivRelyAll, ivForward, bar);
        // The theme is stored as an int under "EXTRA_THEME_STYLE_SELECTED", defaulting to 0. It
        // counts as dark only when it equals THEME_STYLE_DARK, and the same test recurs in
        // actionMore, actionPrint and actionShowDialogMove.
        boolean isDark = SharedPrefUtil.getInstance().getInt(
                "EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
        View group1 = findViewById(R.id.group_1);
        group1.setBackgroundColor(isDark ? ContextCompat.getColor(this, R.color.colorThemeDarkLighter)
                : Color.WHITE);

        tvTime.setTextColor(isDark ? Color.WHITE
                : ContextCompat.getColor(this, R.color.colorBrow));
        tvTime2.setTextColor(ContextCompat.getColor(this, R.color.colorBrow));
        tvTitle.setTextColor(isDark ? Color.WHITE
                : Color.BLACK);
        tvTitle2.setTextColor(Color.BLACK);

        mLineBot.setBackgroundColor(ContextCompat.getColor(this, isDark ?
                R.color.colorBrow : R.color.colorGray));
        viewTop.setBackgroundColor(ContextCompat.getColor(this, isDark ?
                R.color.colorBrow : R.color.colorGray));

        tvBcc.setTextColor(isDark ? Color.WHITE
                : Color.BLACK);
        tvBcc1.setTextColor(Color.BLACK);
        tvTo.setTextColor(isDark ? Color.WHITE
                : Color.BLACK);
        tvTo1.setTextColor(Color.BLACK);
        tvCc.setTextColor(isDark ? Color.WHITE
                : Color.BLACK);
        tvCc1.setTextColor(Color.BLACK);

        ivMore.setColorFilter(isDark ? Color.WHITE
                : ContextCompat.getColor(this, R.color.colorBrow), PorterDuff.Mode.SRC_IN);
        if (isDark) {
            // In dark mode the FAB buttons get the theme colours a second time, and the body web
            // view gets the dark background before any HTML loads.
            UXUtils.applyColorFAM(this, mMenuFab, ivRely, ivRelyAll, ivForward);
            tvFrom.setTextColor(Color.WHITE);
            tvFrom2.setTextColor(Color.BLACK);
            mBodyWeb.setBackgroundColor(ContextCompat.getColor(this, R.color.colorThemeDarkLighter));
        }
        UXUtils.setThemeNavigationBar(this);
    }

    @Override
    protected void initActions() {
        ivOther.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
        ivMove.setOnClickListener(this);
        ivArchive.setOnClickListener(this);
        ivForward.setOnClickListener(this);
        ivRelyAll.setOnClickListener(this);
        ivRely.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        ivMore.setOnClickListener(this);
    }

    @Override
    protected void initLoadData() {
        // Read here from the launching intent; it is false when the extra is absent.
        isBin = getIntent().getBooleanExtra("bin", false);
    }

    @Override
    protected void initPermission() {

    }

    @Override
    public void onPermissionGranted() {

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: iv_read runs archive and iv_more opens the popup menu. The three
        // compose actions close the FAB menu first, so it is not left open when the user comes
        // back.
        switch (v.getId()) {
            case R.id.iv_move:
                actionMove();
                break;
            case R.id.iv_more:
                actionMore();
                break;
            case R.id.iv_delete:
                actionDelete();
                break;
            case R.id.iv_reply:
                closeFabIfNeeds();
                actionRely();
                break;
            case R.id.iv_reply_all:
                closeFabIfNeeds();
                actionRelyAll();
                break;
            case R.id.iv_forward:
                closeFabIfNeeds();
                actionForward();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_read:
                actionArchive();
                break;
            case R.id.iv_expanse:
                actionExpanse();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("flag", isRead);
        i.putExtra("MailFragment.Selected.Mail", mEmail);
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    private void closeFabIfNeeds() {
        if (mMenuFab != null && mMenuFab.isOpened()) {
            mMenuFab.close(true);
        }
    }

    /**
     * Shows the full recipient blocks in both headers and hides both expand icons. It cannot be
     * undone on this screen, and actionPrint calls it so the captured header lists every
     * recipient.
     */
    private void actionExpanse() {
        ivMore.setVisibility(View.GONE);
        mTo.setVisibility(View.VISIBLE);

        ivMore2.setVisibility(View.GONE);
        mTo2.setVisibility(View.VISIBLE);
    }

    private void actionForward() {
        // Reply, reply-all and forward do nothing until the message has loaded.
        if (mEmail == null) {
            return;
        }
        openNewMessageActivity("FORWARD");
    }

    private void actionRelyAll() {
        if (mEmail == null) {
            return;
        }

        openNewMessageActivity("RELY.ALL");
    }

    private void actionRely() {
        if (mEmail == null) {
            return;
        }
        openNewMessageActivity("RELY");
    }

    /**
     * NewMessageActivity reads the compose mode from "type.size.task". The values sent here are
     * "RELY", "RELY.ALL" and "FORWARD", and newEmailIntent sends "HREF_LINK".
     */
    private void openNewMessageActivity(String action) {
        Intent intent = new Intent(this, NewMessageActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("MailFragment.Selected.Mail", mEmail);
        b.putSerializable("type.size.task", action);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Builds the popup from the message's current flags, offering the opposite of each state plus
     * print. onMenuItemClick tells the items apart only by their title text, so the titles must
     * stay equal to these strings.
     */
    private void actionMore() {
        if (mEmail == null) {
            return;
        }
        boolean isDark = SharedPrefUtil.getInstance().getInt(
                "EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
        if (isDark) {
            // In dark mode the popup is themed through a ContextThemeWrapper, since the menu takes
            // its style from the context it is given.
            Context context = new ContextThemeWrapper(this,
                    R.style.CustomPopupTheme);
            popup = new PopupMenu(context, mContainer);
        } else {
            popup = new PopupMenu(this, mContainer);
        }
        Flag[] flags = mEmail.getFlag().getSystemFlags();
        boolean isFlag = false, isSeen = false;
        // Scans the system flags once. FLAGGED chooses between the flag and unflag items, and SEEN
        // chooses between mark-unread and mark-read.
        for (Flag f : flags) {
            if (f == Flag.FLAGGED) {
                isFlag = true;
            }
            if (f == Flag.SEEN) {
                isSeen = true;
            }
        }

        if (isFlag) {
            popup.getMenu().add(getString(R.string.unFlag));
        } else {
            popup.getMenu().add(getString(R.string.flag));
        }

        if (isSeen) {
            popup.getMenu().add(getString(R.string.mark_unread));
        } else {
            popup.getMenu().add(getString(R.string.mark_read));
        }
        popup.getMenu().add(getString(R.string.print));

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    private void actionDelete() {
        if (mEmail == null) {
            return;
        }
        // Builds a prompt from two lowercased strings joined by a space and a question mark, for
        // example "delete email?".
        String dialogMessage = getString(R.string.delete).toLowerCase();
        String email = getString(R.string.email).toLowerCase();
        dialogMessage = dialogMessage + " " + email + "?";
        new CheckingDialog(this, dialogMessage).setListener(() -> {
            // After confirmation the message is marked selected and sent as a one-item list to
            // AppUtils.deleteItemMessage with its account and folder filter. The other screens are
            // then told with "item.delete", and this screen closes.
            mEmail.setSelected(true);
            Toast.makeText(this, getString(R.string.delete_email), Toast.LENGTH_LONG).show();
            ArrayList<MessageView> list = new ArrayList<>();
            list.add(mEmail);
            User user = AppUtils.findUserByID(mEmail.getUserID(), MainApplication.getInstance().getListAccounts());
            String filter = mEmail.getFilter();
            AppUtils.deleteItemMessage(list, user, filter, this, mService);
            updateToMain(mEmail, "item.delete");
            finish();
        });
    }

    private void actionMove() {
        if (mEmail == null) {
            return;
        }
        // With no folders yet, a cancelable loading dialog is shown and the method returns.
        // onReceiver later dismisses that dialog and calls actionMove again. If the user cancels
        // first, nothing follows, and the next tap goes straight to the move dialog once folders
        // exist.
        final boolean isSave = folders != null;
        if (!isSave) {
            dialogLoading = AppUtils.getBuilderProgressDialog(this);
            dialogLoading.setCancelable(true);
            dialogLoading.setMessage(getString(R.string.loading));
            dialogLoading.show();
            return;
        }
        actionShowDialogMove(folders);
    }

    private void actionArchive() {
        if (mEmail == null) {
            return;
        }
        // Same flow as actionDelete: confirm, mark selected, archive through AppUtils with the
        // service, broadcast "item.archive" and close.
        String dialogMessage = getString(R.string.archive).toLowerCase();
        String email = getString(R.string.email).toLowerCase();
        dialogMessage = dialogMessage + " " + email + "?";
        new CheckingDialog(this, dialogMessage).setListener(() -> {
            mEmail.setSelected(true);
            Toast.makeText(this, getString(R.string.archive_email), Toast.LENGTH_SHORT).show();

            ArrayList<MessageView> list = new ArrayList<>();
            list.add(mEmail);
            User user = AppUtils.findUserByID(mEmail.getUserID(),
                    MainApplication.getInstance().getListAccounts());
            String filter = mEmail.getFilter();

            AppUtils.archiveMessage(list, user, filter, this, mService);
            updateToMain(mEmail, "item.archive");
            finish();
        });
    }

    @Override
    public void OnSuccess(MessageView mail) {
        mEmail = mail;
        updateEmail(mEmail);
        Intent intent = getIntent();
        executor.submit(new ListFolderTask(mEmail.getUserID()).setListener(this));
        new Handler(Looper.getMainLooper()).post(EmailActivity.this::setUpView);
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            try {
                // Bundle.getInt yields 0 when "close.app" is absent, so closeAppCode then becomes
                // 0 instead of staying -1.
                closeAppCode = intent.getExtras().getInt("close.app");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent removeIntent = new Intent(ACTION_REMOVE_NOTIFICATION);
            removeIntent.putExtras(intent.getExtras());
            sendBroadcast(removeIntent);
        }
    }

    private void updateToMain(MessageView email, String action) {
        // Sends the message object and an action tag to every activity through
        // AppUtils.postAllActivity, with what set to INT_UPDATE_CURRENT_EMAIL. The tags sent here
        // are "item.delete", "item.archive", "item.move" and "item.flag".
        Message message = new Message();
        message.what = Contants.INT_UPDATE_CURRENT_EMAIL;
        Bundle data = new Bundle();
        data.putString("action", action);
        data.putSerializable("MailFragment.Selected.Mail", email);
        message.setData(data);
        AppUtils.postAllActivity(message);
    }

    private void updateEmail(MessageView mail) {
        // Opening a message marks it seen. An already-seen message sends nothing, while an unread
        // one gets SEEN added and is pushed through the service and broadcast as "item.flag".
        // Because this runs before setUpView, the unread dots stay hidden for a message opened
        // here.
        FlagsWrapper flagsWrapper = mail.getFlag();
        if (flagsWrapper.contains(Flags.Flag.SEEN)) {
            return;
        }
        flagsWrapper.add(Flags.Flag.SEEN);
        // mail and mEmail are the same object at this point, since OnSuccess assigns it just
        // before the call.
        mEmail.setFlag(flagsWrapper);

        ArrayList<MessageView> list = new ArrayList<>();
        list.add(mEmail);
        User user = AppUtils.findUserByID(mail.getUserID(), MainApplication.getInstance().getListAccounts());
        String filter = mail.getFilter();
        AppUtils.updateItemMessage(list, user, filter, this, mService);
        updateToMain(mEmail, "item.flag");
    }

    private void setUpView() {
        // Runs on the main thread after OnSuccess. It fills both headers, the recipients and the
        // attachments, then starts or renders the body, and last sets the flag and unread markers.
        if (mEmail == null) {
            return;
        }

        tvTitle.setText(mEmail.getTitle());
        tvTitle2.setText(mEmail.getTitle());
        // The pattern gives the full weekday name, day-month-year, 24-hour time and an AM/PM
        // marker, in the device's default locale.
        String time = new SimpleDateFormat("EEEE dd-MM-yyyy HH:mm aaa").format(mEmail.getToDate());
        tvTime.setText(time);
        tvTime2.setText(time);

        // The sender line falls back in order: display name, then bare address, then the "none"
        // string when neither can be parsed.
        String from = Parser.getUsername(mEmail.getFrom());
        boolean isNoFrom = from == null || from.equalsIgnoreCase("");
        if (isNoFrom) {
            from = Parser.getEmailAddress(mEmail.getFrom());
            if (from == null)
                from = getString(R.string.none);
        }

        tvFrom.setText(from);
        tvFrom2.setText(from);
        ivUser.setUpUsingText(from, mEmail.getIcon());
        ivUser2.setUpUsingText(from, mEmail.getIcon());
        // The attachment strip starts hidden, and initFilesList shows it only when the JSON has at
        // least one entry.
        rcvFiles.setVisibility(View.GONE);

        if (mEmail.isAttaches()) {
            initFilesList();
        }

        initAdapters(mEmail.getTo());

        // A missing or empty body is fetched on a separate thread with display priority, and
        // onSuccess renders it. A stored body is rendered now, after its inline images are
        // resolved and the long-press and scroll hooks are attached.
        if (mEmail.getRaw() == null || mEmail.getRaw().equalsIgnoreCase("")) {
            bar.setVisibility(View.VISIBLE);
            User user = AppUtils.findUserByID(mEmail.getUserID(),
                    MainApplication.getInstance().getListAccounts());
            // A thread of its own, which ends when the task does.
            new Thread(
                    new LoadBodyTask(user, mEmail).
                            setListener(this)
                            .setPriority(Process.THREAD_PRIORITY_DISPLAY)).start();
        } else {
            try {
                loadInLine();
            } catch (Exception e) {
                e.printStackTrace();
            }
            listenDownloadOnWebview();
            setCallbackScrollWebview();
            loadWebview(mEmail.getRaw());
        }

        // FLAGGED shows both flag icons. Reaching SEEN returns before the unread dots are shown,
        // so the dots appear only when no SEEN flag is present.
        Flag[] flags = mEmail.getFlag().getSystemFlags();
        for (Flag f : flags) {
            if (f == Flag.FLAGGED) {
                ivFlag.setVisibility(View.VISIBLE);
                ivFlag2.setVisibility(View.VISIBLE);
            }

            if (f == Flag.SEEN) {
                return;
            }
        }

        ivNew.setVisibility(View.VISIBLE);
        ivNew2.setVisibility(View.VISIBLE);
    }

    private void listenDownloadOnWebview() {
        // Long presses on the body now reach onCreateContextMenu.
        registerForContextMenu(mBodyWeb);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final WebView.HitTestResult webViewHitTestResult = mBodyWeb.getHitTestResult();
        Flog.d(TAG_2, "webViewHitTestResult=" + webViewHitTestResult.getType());
        if (webViewHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                webViewHitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
        ) {

            final String url = webViewHitTestResult.getExtra();
            if (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) {
                menu.setHeaderTitle(getString(R.string.tittle_download));

                menu.add(0, 1, 0, R.string.download)
                        .setOnMenuItemClickListener(item -> {
                            if (URLUtil.isValidUrl(url)) {
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                if (dm != null) {
                                    dm.enqueue(request);
                                    Toast.makeText(this, getString(R.string.download_complete), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, getString(R.string.error_download), Toast.LENGTH_LONG).show();
                            }

                            // Returning false lets the system go on with its default handling of
                            // the menu item.
                            return false;
                        });
            } else if (URLUtil.isValidUrl(url)) {
                // Non-http links (e.g. local files) are opened directly; a link that names no file
                // the FileProvider shares (e.g. content:) shows the error instead
                try {
                    File file = new File(new URI(url));
                    Intent intent = AppUtils.getIntentFromUrl(this, file);
                    startActivity(intent);
                } catch (URISyntaxException | IllegalArgumentException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void setCallbackScrollWebview() {
        mBodyWeb.setScrollViewCallbacks(mScrollViewCallbacks);
    }

    private void initAdapters(String to) {
        // The recipient JSON holds every type together. Each type is pulled out with
        // AppUtils.getAddressFromRecipient and fills the lists of both headers. Any parse failure
        // leaves all the lists unset.
        try {
            JSONArray data = new JSONArray(to);

            JSONArray BCC_Objs = AppUtils.getAddressFromRecipient(data, javax.mail.Message.RecipientType.BCC);
            JSONArray CC_Objs = AppUtils.getAddressFromRecipient(data, javax.mail.Message.RecipientType.CC);
            JSONArray TO_Objs = AppUtils.getAddressFromRecipient(data, javax.mail.Message.RecipientType.TO);

            initAdapter(BCC_Objs, rcvBcc, R.id.tv_bcc);
            initAdapter1(BCC_Objs, rcvBcc2, R.id.tv_bcc_1);
            initAdapter(CC_Objs, rcvCc, R.id.tv_cc);
            initAdapter1(CC_Objs, rcvCc2, R.id.tv_cc_1);
            initAdapter(TO_Objs, rcvTo, R.id.tv_to);
            initAdapter1(TO_Objs, rcvTo2, R.id.tv_to_1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAdapter(JSONArray data, RecyclerView view, int id) {
        // An empty type hides its label by id and never gets an adapter.
        if (data.length() == 0) {
            findViewById(id).setVisibility(View.GONE);
            return;
        }
        AddressAdapter adapter = new AddressAdapter(this, data).setListener(this);
        view.setLayoutManager(new LinearLayoutManager(this));
        view.setAdapter(adapter);
    }

    private void initAdapter1(JSONArray data, RecyclerView view, int id) {
        if (data.length() == 0) {
            findViewById(id).setVisibility(View.GONE);
            return;
        }
        // Taps in this adapter go to onItemClick(JSONObject), the same handler AddressAdapter
        // reaches through setListener(this).
        AddressAdapter1 adapter = new AddressAdapter1(this, data).setListener(this::onItemClick);
        view.setLayoutManager(new LinearLayoutManager(this));
        view.setAdapter(adapter);
    }

    private void initFilesList() {
        // The separator line is hidden first and shown again only with the list. setUpView and
        // onSuccess can both call this, and each call rebuilds list and adapter from the current
        // JSON.
        mLineBot.setVisibility(View.GONE);
        try {
            JSONArray attaches = new JSONArray(this.mEmail.getAttaches());
            list = new ArrayList<>();
            for (int i = 0; i < attaches.length(); i++) {
                JSONObject att = attaches.getJSONObject(i);
                ItemAttachment item = AppUtils.getItemFile(att);
                list.add(item);
            }

            if (list.isEmpty()) {
                return;
            }
            rcvFiles.setVisibility(View.VISIBLE);
            mLineBot.setVisibility(View.VISIBLE);

            adapter = new FilesAdapter(EmailActivity.this, list).setListener(EmailActivity.this);
            // Attachments are laid out horizontally, one adapter position per JSON entry, and that
            // position is what onItemClick(int) receives.
            rcvFiles.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            rcvFiles.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnError(Exception e) {
        // Logs the failure and shows its message through AppUtils.showError.
        e.printStackTrace();
        AppUtils.showError(e.getMessage());
    }

    @Override
    protected void onDestroy() {
        // The inline download tasks are told to exit before shutdownNow interrupts the executor's
        // threads. The close-app message goes out only when the intent asked for it, and the
        // service is unbound only if it was bound.
        for (Runnable runnable : downloadTasks) {
            ((DownloadFileTask) runnable).exit();
        }
        executor.shutdownNow();
        if (closeAppCode == Contants.INT_CLOSE_APP) {
            sendMessenger(Contants.INT_CLOSE_APP);
        }
        if (mBound) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Items are told apart by comparing their titles, ignoring case, with the same strings
        // actionMore used to build them. An unknown title returns false.
        if (mEmail == null) {
            return false;
        }
        String title = item.getTitle().toString();
        Flog.d(TAG_2, "title : " + title);
        if (title.equalsIgnoreCase(getString(R.string.mark_read))) {
            actionUpdateUnread(true);
            return true;
        } else if (title.equalsIgnoreCase(getString(R.string.mark_unread))) {
            actionUpdateUnread(false);
            return true;
        } else if (title.equalsIgnoreCase(getString(R.string.flag))) {
            actionUpdateFlag(true);
            return true;
        } else if (title.equalsIgnoreCase(getString(R.string.unFlag))) {
            actionUpdateFlag(false);
            return true;
        } else if (title.equalsIgnoreCase(getString(R.string.print))) {
            actionPrint();
            return true;
        }
        return false;
    }

    private void actionUpdateUnread(boolean flag) {
        // Marking read adds SEEN and hides the unread dots. Marking unread removes SEEN, adds the
        // user flag "Unread" and shows the dots. Either way, isRead records the choice for
        // onBackPressed and update pushes the change.
        Flags seenFlag = mEmail.getFlag();
        isRead = flag;
        if (flag) {
            if (!seenFlag.contains(Flags.Flag.SEEN)) {
                seenFlag.add(Flags.Flag.SEEN);
            }
            ivNew.setVisibility(View.GONE);
            ivNew2.setVisibility(View.GONE);
        } else {
            seenFlag.remove(Flags.Flag.SEEN);
            seenFlag.add("Unread");
            ivNew.setVisibility(View.VISIBLE);
            ivNew2.setVisibility(View.VISIBLE);
        }
        mEmail.setFlag(seenFlag);
        update();
    }

    private void actionPrint() {
        // Printing first expands the recipients so the captured header shows them all. A message
        // without a body is not printed.
        actionExpanse();
        if (mEmail == null || mEmail.getRaw() == null || mEmail.getRaw().equalsIgnoreCase("")) {
            return;
        }

        dialog = AppUtils.getBuilderProgressDialog(this);
        // The cast assumes getBuilderProgressDialog returns a ProgressDialog. The dialog cannot be
        // cancelled, so it stays until OnSuccessPrinted's listener or OnErrorPrinted dismisses it.
        if (!dialog.isShowing()) {
            ((ProgressDialog) dialog).setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        }

        boolean isDark = SharedPrefUtil.getInstance().getInt(
                "EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
        // The header that is captured follows the theme: the copy header in dark mode and the main
        // header otherwise. It is made visible so it has content to draw.
        View view = findViewById(isDark ? R.id.layout_header_2 : R.id.layout_header);
        if (!isDark) {
            mHeader.setVisibility(View.VISIBLE);
        } else {
            mHeader2.setVisibility(View.VISIBLE);
        }
        // Capture the header, then print it together with the body
        new Handler(getMainLooper()).postDelayed(() -> executor.submit(new CaptureViewTask(view).setListener(this)), 500);
    }

    private void actionUpdateFlag(boolean b) {
        // Flagging adds FLAGGED only if it is missing, and unflagging removes it. The flag icons
        // become INVISIBLE rather than GONE. update then pushes the change.
        Flags seen = mEmail.getFlag();
        if (b) {
            if (!seen.contains(Flags.Flag.FLAGGED)) {
                seen.add(Flags.Flag.FLAGGED);
            }
            ivFlag.setVisibility(View.VISIBLE);
            ivFlag2.setVisibility(View.VISIBLE);
        } else {
            seen.remove(Flags.Flag.FLAGGED);
            ivFlag.setVisibility(View.INVISIBLE);
            ivFlag2.setVisibility(View.INVISIBLE);
        }
        mEmail.setFlag(seen);
        update();
    }

    private void update() {
        // Pushes the current message as a one-item list through AppUtils.updateItemMessage with
        // its account and folder filter, then broadcasts it as "item.flag".
        ArrayList<MessageView> list = new ArrayList<>();
        list.add(mEmail);
        User user = AppUtils.findUserByID(mEmail.getUserID(), MainApplication.getInstance().getListAccounts());
        String filter = mEmail.getFilter();
        AppUtils.updateItemMessage(list, user, filter, this, mService);
        updateToMain(mEmail, "item.flag");
    }

    @Override
    public void onReceiver(Folder[] folders) {
        this.folders = folders;

        AppUtils.runOnUI(() -> {
            boolean isShowing = dialogLoading != null && dialogLoading.isShowing();
            if (isShowing) {
                dialogLoading.setOnDismissListener(dialogInterface -> actionMove());
                dialogLoading.dismiss();
            }
        });
    }

    private void actionShowDialogMove(Folder[] folders) {
        // Walks the list backwards so removing an item does not skip the next one. The message's
        // own folder and the Inbox, Draft and Starred categories are dropped. Items without a path
        // are kept.
        ArrayList<ItemInboxNav> list = NavigationHelper.getListItemInbox(this, folders);
        if (mEmail != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                ItemInboxNav item = list.get(i);
                String filter = mEmail.getFilter();
                if (item.path == null) {
                    continue;
                }
                if (item.path.equalsIgnoreCase(filter)
                        || item.getCategory() == MessageManager.CATEGORY.INBOX || item.getCategory() == MessageManager.CATEGORY.DRAFT
                        || item.getCategory() == MessageManager.CATEGORY.STARRED) {
                    list.remove(item);
                }
            }
        }

        int themeSelect = SharedPrefUtil.getInstance().getInt(
                "EXTRA_THEME_STYLE_SELECTED", 0);
        boolean isDark = themeSelect == Contants.THEME_STYLE_DARK;

        int theme = isDark ? R.style.AlertDialogDarkTheme : R.style.DefaultDialog;
        // MoveDialog reports the chosen folder to onItemClick(ItemInboxNav), since this activity
        // is passed as its listener.
        dialog = new MoveDialog(this, theme, list, this).show();
    }

    @Override
    public void onSuccess(MessageView mail) {
        SQLThread.serviceSQL.submit(new UpdateDbTask(mail));
        mEmail = mail;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bar != null && bar.isShown()) {
                bar.setVisibility(View.GONE);
            }
            loadWebview(mEmail.getRaw());
            setCallbackScrollWebview();
            initFilesList();
        });
        try {
            loadInLine();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadInLine() {
        // The message's inline list is parsed from JSON. Items carry "name", "id" and "state". A
        // missing or bad value means no inline work and leaves the progress bar untouched.
        JSONArray inLineArray;
        try {
            inLineArray = new JSONArray(mEmail.getInLine());
        } catch (Exception e) {
            inLineArray = null;
            e.printStackTrace();
        }
        if (inLineArray == null || inLineArray.length() == 0) {
            return;
        }
        AppUtils.runOnUI(() -> {
            Flog.d(TAG_2, "barrrr=" + bar);
            if (bar != null && !bar.isShown()) {
                bar.setVisibility(View.VISIBLE);
            }
        });
        User user = AppUtils.findUserByID(mEmail.getUserID(),
                MainApplication.getInstance().getListAccounts());

        // Each item is handled on its own, and any exception in one counts it as done in size, so
        // the progress bar can still hide after the rest finish.
        for (int i = 0; i < inLineArray.length(); i++) {
            try {
                JSONObject item = new JSONObject(inLineArray.getString(i));
                // File names come from the message, so a name that resolves outside the attachment
                // folder, such as one starting with "../", is skipped. Such a name is never added
                // to inLines.
                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                        MailUtils.FOLDER_ATTACHMENT);
                File file = new File(folder.getAbsolutePath() + File.separator + item.getString("name"));
                if (!isInsideFolder(folder, file)) {
                    continue;
                }
                // The name-to-id entry is recorded before loading, because updateImageLoad looks
                // up the id by the file's name once the image is ready.
                inLines.put(item.getString("name"), item.getString("id"));

                // A file not yet on disk is downloaded. A cached one is decoded with Glide, and a
                // failed decode starts a download instead. get() waits for each decode before the
                // next item.
                if (!isCache(item.getString("name"))) {
                    downloadInLine(user, item);

                } else {
                    Glide.with(this).asBitmap().load(Uri.fromFile(file)).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            try {
                                downloadInLine(user, item);
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // A cached image that decodes counts as finished and has its cid:
                            // reference rewritten at once.
                            size++;
                            updateImageLoad(file);
                            return false;
                        }
                    }).submit().get();
                }
            } catch (Exception error) {
                size++;
                error.printStackTrace();
            }
        }
    }

    private void downloadInLine(User user, JSONObject item) throws JSONException {
        // The item's "state" value is handed to the task through setElement. The task reports back
        // to OnDownloaded, and it is kept in downloadTasks so onDestroy can stop it.
        DownloadFileTask task = new DownloadFileTask(this, mEmail, user, item.getString("name"))
                .setElement(item.getString("state")).setListener(EmailActivity.this);
        downloadTasks.add(task);
        executor.submit(task.setPriority(-19));
    }

    private boolean isCache(String name) {
        // True only when the name is present, the attachment folder exists, the name stays inside
        // that folder and the file exists.
        if (name == null) {
            return false;
        }
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                MailUtils.FOLDER_ATTACHMENT);
        if (!folder.exists()) {
            return false;
        }
        File file = new File(folder.getAbsolutePath() + File.separator + name);
        return isInsideFolder(folder, file) && file.exists();
    }

    private static boolean isInsideFolder(File folder, File file) {
        // Canonical paths resolve ".." and symbolic links before comparing. The base gets a
        // trailing separator so a sibling folder does not pass: with base "/sd/att",
        // "/sd/attx/a.png" fails and "/sd/att/a.png" passes.
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onError(Exception e) {
        // Shared error path for the task callbacks. It dismisses the folder loading dialog and the
        // progress bar on the main thread, then shows the message.
        e.printStackTrace();
        AppUtils.runOnUI(() -> {
            if (dialogLoading != null && dialogLoading.isShowing()) {
                dialogLoading.dismiss();
            }
            if (bar != null && bar.isShown()) {
                bar.setVisibility(View.GONE);
            }
        });
        AppUtils.showError(e.getMessage());
    }

    @Override
    public void onItemClick(ItemInboxNav item) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (mEmail == null || mService == null) {
            return;
        }
        final String dialogMessage = getString(R.string.move_to).toLowerCase() + " " + getString(R.string.email).toLowerCase() + "?";
        new CheckingDialog(this, dialogMessage).setListener(() -> {
            String message = getString(R.string.moving);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            ArrayList<MessageView> list = new ArrayList<>();
            list.add(mEmail);
            User user = AppUtils.findUserByID(mEmail.getUserID(), MainApplication.getInstance().getListAccounts());
            String filter = mEmail.getFilter();
            boolean isImportantAction = item.getCategory() == MessageManager.CATEGORY.IMPORTANT;
            mService.actionMoveItem(list, user, filter, item.path, isImportantAction, EmailActivity.this);
            if (!isImportantAction) {
                updateToMain(mEmail, "item.move");
                finish();
            }
        });
    }

    @Override
    public void onItemClick(int pos) {
        // Tapping the same position twice in a row is ignored. The same file can be requested
        // again only after another file has been tapped.
        if (last == pos) {
            return;
        }
        last = pos;

        if (list != null && mEmail != null && !list.isEmpty()) {
            new Handler(getMainLooper()).post(() -> Toast.makeText(EmailActivity.this,
                    list.get(pos).name + " " + getString(R.string.downloading), Toast.LENGTH_LONG).show());
            // The download runs outside this screen: the message, file name and size go to the
            // application event bus under INT_DOWNLOAD_EMAIL_ATTACHES.
            Message message = createMessenger(Contants.INT_DOWNLOAD_EMAIL_ATTACHES);
            Bundle data = new Bundle();
            data.putSerializable("MailFragment.Selected.Mail", mEmail);
            data.putString("email.file.attach", list.get(pos).name);
            data.putLong("STRING_FILE_SIZE", list.get(pos).size);
            message.setData(data);
            MainApplication.applicationEventBus.post(message);
        }
    }

    private boolean createWebPrintJob(WebView webView) {
        // Ignore a print request made too soon after the previous one
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " Document";
        // Get a print adapter instance
        PrintDocumentAdapter printAdapter;
        // The print adapter is built from the web view now showing the print page, and the job
        // prints with default attributes. False means no PrintManager was available. isPrint tells
        // onResume to put the normal body back.
        printAdapter = webView.createPrintDocumentAdapter(jobName);
        Flog.d(TAG_2, "printAdapter=" + jobName);
        if (printManager == null) {
            return false;
        }
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        isPrint = true;
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mEmail == null) return;
        // After a print job, the link client is restored and the stored body reloaded, since the
        // web view is still showing the print page.
        if (mEmail.getRaw() != null && isPrint) {
            viewClient = getWebClient();
            loadWebview(mEmail.getRaw());
        }
        isPrint = false;
    }

    @Override
    public void onItemClick(JSONObject item) {
        try {
            String name = item.getString("name");
            String email = item.getString("address");
            name = AppUtils.convertUTF8(name);
            email = AppUtils.convertUTF8(email);
            AppUtils.addAsContactConfirmed(this, new Person(name, email));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnSuccess(ArrayList<MessageView> mails, User user, String action, NetworkTask.TAG tag) {
        // Only move and delete results show a success toast; any other tag leaves name as the
        // update string and returns silently.
        String name = getString(R.string.update);
        if (tag == NetworkTask.TAG.Move) {
            name = getString(R.string.move_to);
        } else if (tag == NetworkTask.TAG.Delete) {
            name = getString(R.string.delete);
        }
        if (name.equals(getString(R.string.update))) {
            return;
        }
        String finalName = name;
        new Handler(getMainLooper()).post(() -> {
            Toast.makeText(mService, finalName + " " +
                    getString(R.string.successful), Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void OnUpdate(MessageView mail, User user, String action, NetworkTask.TAG tag) {
        // Only logs the position of the updated item.
        Flog.d(TAG_2, "update on item : " + mail.getPos());
    }

    @Override
    public void OnError(NetworkTask.NetworkException e) {
        Flog.d(TAG_2, "e" + e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void OnError(String action, Exception e) {

    }

    @Override
    public void OnStartDownload(User user, MessageView email, String file) {
        Flog.d(TAG_2, "start : " + file);
    }

    @Override
    public void OnDownloaded(File file) {
        size++;
        updateImageLoad(file);
    }

    @Override
    public void OnUpdateStatus(int status, String file) {
        File image = new File(file);
    }

    // Replaces the cid: reference of an inline image with its local file URI
    private void updateImageLoad(File image) {
        // Looks up the content id by file name, strips angle brackets and replaces every "cid:"
        // reference with the file's URI. For example, id "<img1@x>" gives key "cid:img1@x", which
        // becomes a file: URI. The body is stored and reloaded after each image. With three inline
        // images, the bar hides only once size reaches 3.
        String id = inLines.get(image.getName());
        String html = mEmail.getRaw();
        String key = "cid:" + id.replaceAll("<", "").replaceAll(Pattern.quote(">"), "");
        Uri src = Uri.fromFile(image);
        html = html.replaceAll(Pattern.quote(key), src.toString());
        mEmail.setRaw(html);
        String finalHtml = html;
        new Handler(getMainLooper()).post(() -> {
            if (bar != null && bar.isShown() && (size >= inLines.size())) {
                bar.setVisibility(View.GONE);
            }
            loadWebview(finalHtml);
        });
    }

    @Override
    public void onEvent(Message message) {
    }

    @Override
    public void OnSuccessPrinted(File image) {
        String bodyHtml = "<hr>" + mEmail.getRaw();
        String html = "<img style=\"height:150px\"src=\"" + Uri.fromFile(image).toString() + "\">" + bodyHtml;

        if (mEmail.isAttaches()) {
            html += "<hr>";
            // The numbered list reads the list filled by initFilesList, in adapter order.
            for (int i = 0; i < list.size(); i++) {
                ItemAttachment attachment = list.get(i);
                html += "<br/>";
                html += "<p> (" + (i + 1) + "): " + attachment.name + " - " + Formatter.formatFileSize(this, attachment.size);
            }
        }
        Flog.d(TAG_2, "test : " + html);
        final String printHtml = html;
        AppUtils.runOnUI(() -> {
            viewClient = new WebLoader().setListener((view, url) -> {
                if (!createWebPrintJob(view)) {
                    Toast.makeText(mService, getText(R.string.error), Toast.LENGTH_SHORT).show();
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
            loadWebview(printHtml);
        });
    }

    @Override
    public void OnErrorPrinted(Exception e) {
        // A failed capture dismisses the print progress dialog and shows a generic error toast.
        e.printStackTrace();
        AppUtils.runOnUI(() -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            Toast.makeText(mService, getString(R.string.error), Toast.LENGTH_SHORT).show();
        });
    }

    private void loadWebview(String data) {
        // Renders with whatever client viewClient holds at call time, which decides between link
        // handling and the print trigger.
        AppUtils.displayHtmlText(data, mBodyWeb, viewClient);
        mBodyWeb.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a non-OK return from the link viewer with data loads the clicked URL, read from
        // EXTRA_PATH_CLICK, inside the body web view.
        if (requestCode == REQUEST_CODE_OPEN_LINK_WEBVIEW && resultCode != RESULT_OK) {
            if (data == null) {
                return;
            }
            String url = data.getStringExtra(EXTRA_PATH_CLICK);
            mBodyWeb.loadUrl(url);
        }
    }

    private Intent newEmailIntent(String address, String subject, String body, String cc) {
        // Builds a compose intent in "HREF_LINK" mode with the address under "STRING_MAIL_TO".
        Intent intent = new Intent(EmailActivity.this, NewMessageActivity.class);
        intent.putExtra("STRING_MAIL_TO", address);
        intent.putExtra("type.size.task", "HREF_LINK");
        return intent;
    }

    @Override
    public void onRemoveItemClicked(ItemAttachment item) {

    }

    public boolean isScrollable() {
        // Compares the web view's content height with the screen height from
        // AppUtils.getScreenSize. For example, content 2500 against screen 1920 is scrollable, and
        // content 1800 is not.
        int heightScreen = AppUtils.getScreenSize(this)[1];
        int heightWebview = mBodyWeb.getHeightOfContent();
        Flog.d(TAG_2, "heightScreen=" + heightScreen + "_heightWebview=" + heightWebview);
        return heightWebview > heightScreen;
    }

    public WebViewClient getWebClient() {
        // mailto: links open the compose screen with the parsed address, and the body is reloaded.
        // Other URLs go to an ACTION_VIEW activity with the link-open request code. If starting it
        // throws, false lets the web view load the URL itself.
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    if (mt == null) {
                        return false;
                    }
                    Flog.d(TAG_2, "MailTo: to=" + mt.getTo()
                            + "_subject=" + mt.getSubject() + "_cc=" + mt.getCc());
                    Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    startActivity(i);
                    view.reload();
                    return true;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.putExtra(EXTRA_PATH_CLICK, url);
                    startActivityForResult(intent, REQUEST_CODE_OPEN_LINK_WEBVIEW);
                    return true;
                } catch (Exception ignored) {

                }
                return false;
            }
        };
    }
}
