/*
 * Drives the main mail screen. It binds to LoadingService and hosts a MainFragment for the message
 * list, plus a SearchFragment on demand, keeping the toolbar, option bar, status text and progress
 * bar in step with them. When the service connects, bindToService fills the navigation drawer and
 * creates the main fragment, or points it at the current account's inbox. Background work reports
 * back through onEvent messages, each routed by its what code to an action method that reads keys
 * from the message Bundle. Drawer picks and toolbar clicks become userId#folder#flag filter keys
 * that the main fragment reloads from, and the static state map and isSelectAll flag are shared by
 * every instance.
 */
package com.dallavan.app.mail.mailclient.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.UMPController;
import com.dallavan.app.mail.mailclient.base.AllExceptions;
import com.dallavan.app.mail.mailclient.base.BaseActivity;
import com.dallavan.app.mail.mailclient.base.BaseFragment;
import com.dallavan.app.mail.mailclient.fragments.MainFragment;
import com.dallavan.app.mail.mailclient.fragments.SearchFragment;
import com.dallavan.app.mail.mailclient.model.ItemInboxNav;
import com.dallavan.app.mail.mailclient.model.ItemOtherMail;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.service.LoadingService;
import com.dallavan.app.mail.mailclient.tasks.LoadDataBindingTask;
import com.dallavan.app.mail.mailclient.tasks.network.ConnectTask;
import com.dallavan.app.mail.mailclient.utils.AnimUtils;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.ColorUtils;
import com.dallavan.app.mail.mailclient.utils.FirebaseHelper;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;
import com.dallavan.app.mail.mailclient.utils.app.NavigationHelper;
import com.dallavan.core.BRateApp;
import com.dallavan.core.BUtils;
import com.dallavan.core.adv2.AdmobManager;

import java.util.HashMap;

/**
 * Serves as the click listener for the toolbar icons, the drawer listener for NavigationHelper and
 * the result listener for LoadDataBindingTask; the menu-item, OnSuccess and Runnable callbacks do
 * nothing.
 */
@SuppressWarnings({"ConstantConditions", "unused"})
public class MainActivity extends BaseActivity implements View.OnClickListener,
        Toolbar.OnMenuItemClickListener, NavigationHelper.NavigationListener
        , LoadDataBindingTask.OnBindingDataListener
        , LifecycleOwner, Runnable {
    private static final String TAG = "MainActivity";
    // Request code for the lock screen started in onCreate; onActivityResult acts only on
    // INT_CODE_SETTING.
    public static final int INT_PASS_CODE = 2000;
    private static final int INT_CODE_SETTING = 1000;
    // Static, so every instance shares it; actionUpdateCountOptionMenu recomputes it from the
    // selections in whichever list is on screen.
    public static boolean isSelectAll = false;
    // Filled in initLoadData for COMPLETE, LOADING and CHECKING only, so the two network statuses
    // map to null and leave the status text unchanged.
    public static final HashMap<STATUS, String> state = new HashMap<STATUS, String>();

    public ProgressBar bar = null;
    public boolean isStart = false;
    // Null until onServiceConnected assigns it; the fragments created here receive whatever value
    // it holds at that moment.
    public LoadingService mService = null;
    private BRateApp bRateApp;

    private View toolbar = null;
    private View optionTool = null;
    private View layoutNoConnection = null;
    private MainFragment mainFragment = null;

    private ImageView
            ivSelectAll = null, ivDelete = null, ivRead = null,
            ivSearch = null, ivCancel = null, ivNavigation = null
            , ivAds = null
            , ivSend = null;

    private TextView tvTitle = null;
    private TextView tvAbout = null;
    private TextView tvCount = null;
    private NavigationHelper mNavigationHelper = null;
    // Snapshots of the status and title text, taken in onStop and actionFolder and written back in
    // onResume and actionRemoveSearch.
    private String lastStatus = null, lastTitle = null;

    // Each tag is used both to add its fragment and to show it again through showFragmentByTag.
    private static final String STRING_SEARCH_FRAGMENT_TAG = "mainActivity.searchFragment";
    private static final String STRING_MAIN_FRAGMENT_TAG = "mainActivity.mobileFragment";
    private SearchFragment searchFragment = null;
    // True from actionSearch until actionRemoveSearch; it decides which fragment onResume shows
    // and whose list actionUpdateCountOptionMenu and actionCancel work on.
    private boolean isSearch = false;

    // Joins user id, folder and flag with '#'; user 7, folder Inbox and flag Unread give
    // 7#Inbox#Unread, and a null part is written as the text null.
    public static String createFilter(long userId, String folder, String flag) {
        return userId + "#" + folder + "#" + flag;
    }

    /**
     * init all simple values
     *
     * @param savedInstanceState bundle save
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        // The lock screen is started for a result on top of this screen, whose setup carries on
        // underneath.
        if (SettingActivity.isEnableLock) {
            startActivityForResult(new Intent(this, LockAppActivity.class).putExtra("Login", "Login"), INT_PASS_CODE);
        }
        new UMPController(this).requestConsentInfo();
        initAds();

        // BIND_AUTO_CREATE creates the service if needed; onDestroy unbinds only when
        // onServiceConnected has set mBound.
        Intent intent = new Intent(this, LoadingService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        FirebaseHelper.logEvent("on_screen_main");
    }

    private void initAds() {
        // The callback given to BRateApp finishes this activity; onBackPressed shows this dialog
        // when nothing else takes the back press.
        bRateApp = new BRateApp.Builder(this, getString(R.string.ad_native_id), () -> MainActivity.this.finish())
                .isPremium(false).displayDoNotShowAgain(false).build();
    }

    public void showFullAds() {
        // The singleton can be null, so the interstitial is skipped rather than dereferenced.
        if (AdmobManager.getInstance() != null) {
            AdmobManager.getInstance().showInterstitialAd(this);
        }
    }

    /**
     * connect service to receive all message from server
     */

    private boolean mBound = false;
    // Set mBound only after mService is assigned, so onDestroy never unbinds a connection that did
    // not complete.
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // We've bound to LoadingService, cast the IBinder and get
            // LoadingService instance
            LoadingService.LocalBinder binder = (LoadingService.LocalBinder) iservice;
            mService = binder.getService();
            // Must follow the assignment above, because bindToService returns at once while
            // mService is null.
            bindToService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; mService keeps its last reference.
            mBound = false;
        }
    };

    private void bindToService() {
        // The method ends by pushing the account list into the drawer and calling initDefaultMail,
        // which creates the main fragment on first use and otherwise just retargets it.
        if (mService == null) return;
        // With no accounts, the account list is reloaded. Otherwise new mail for the current
        // account is fetched on a thread of its own, off the main thread, which ends when the task
        // does.
        if (mService.isNoEmail()) {
            AppUtils.updateAccounts();
            AppUtils.loadUsers();
        } else {
            //  get new messages from server
            new Thread(new ConnectTask(MainApplication.getInstance().getCurrentAccount(), false)).start();
        }
        // update data to navigation
        mNavigationHelper.setData(MainApplication.getInstance().getListAccounts());
        // init default ui
        initDefaultMail(MainApplication.getInstance().getCurrentAccount());
    }

    private void initNavigation() {
        // Registers this activity as listener, so drawer taps come back through
        // onItemInboxNavClicked and onUserSelected.
        mNavigationHelper = new NavigationHelper(this).setListener(this);
    }

    public void lockDrawerLayout() {
        mNavigationHelper.lockDrawerLayout();
    }

    public void unlockDrawerLayout() {
        mNavigationHelper.unlockDrawerLayout();
    }

    @Override
    protected void initViews() throws AllExceptions {
        this.toolbar = findViewById(R.id.toolbar);
        this.optionTool = findViewById(R.id.toolbar_options);
        this.layoutNoConnection = findViewById(R.id.layout_no_connect);

        this.ivRead = findViewById(R.id.iv_read);
        this.ivDelete = findViewById(R.id.iv_delete);
        this.ivNavigation = findViewById(R.id.iv_navigator);
        this.ivSearch = findViewById(R.id.iv_find);
        this.ivAds = findViewById(R.id.iv_ads);
        this.ivSend = findViewById(R.id.iv_send);// send new message
        this.ivSelectAll = findViewById(R.id.iv_select_all);

        this.tvCount = findViewById(R.id.tv_count);
        this.tvTitle = findViewById(R.id.tv_title);
        this.tvAbout = findViewById(R.id.tv_about);
        this.ivCancel = findViewById(R.id.iv_cancel);
        // The status starts as checking and the indeterminate bar stays visible until a COMPLETE
        // status hides it.
        this.tvAbout.setText(getString(R.string.checking));
        this.tvTitle.setText(getString(R.string.inbox));
        this.bar = findViewById(R.id.pro_load);
        this.bar.setIndeterminate(true);
        this.bar.setVisibility(View.VISIBLE);

        // Must run before displayOption, which locks or unlocks the drawer through
        // mNavigationHelper.
        initNavigation();
        // display default option menu
        displayOption(false);
        // change color theme from setting
        changeColors();
    }

    // Re-applies the app color and theme; called from initViews and again whenever the settings
    // screen returns.
    private void changeColors() {
        UXUtils.applyColor(this, this.toolbar, this.bar);
        ImageView iv = findViewById(R.id.iv_cover);
        iv.setBackgroundColor(UXUtils.getColorApp(this));
        // Any stored value other than the dark constant counts as light, which gives the container
        // a white background; dark uses colorThemeDarkLighter.
        int themeStyle = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK ? Contants.THEME_STYLE_DARK : Contants.THEME_STYLE_LIGHT;
        int bg = ContextCompat.getColor(this, R.color.colorThemeDarkLighter);
        findViewById(R.id.container).setBackgroundColor(themeStyle == Contants.THEME_STYLE_LIGHT ? Color.WHITE : bg);
        UXUtils.setThemeNavigationBar(this);
    }

    @Override
    protected void initActions() {
        this.ivCancel.setOnClickListener(this);
        this.ivSelectAll.setOnClickListener(this);
        this.ivNavigation.setOnClickListener(this);
        this.ivSearch.setOnClickListener(this);
        this.ivAds.setOnClickListener(this);
        this.ivSend.setOnClickListener(this);
        this.ivDelete.setOnClickListener(this);
        this.ivRead.setOnClickListener(this);
    }

    @Override
    protected void initPermission() {

    }

    @Override
    public void onPermissionGranted() {

    }

    @Override
    protected void initLoadData() {
        // Strings are resolved at runtime so they follow the current locale; because the map is
        // static, each new instance overwrites the same three entries.
        MainActivity.state.put(STATUS.COMPLETE, getString(R.string.updated));
        MainActivity.state.put(STATUS.LOADING, getString(R.string.loading));
        MainActivity.state.put(STATUS.CHECKING, getString(R.string.checking));
    }

    @Override
    public void onEvent(Message event) throws AllExceptions {
        // The base class handles the message first; codes not listed in the switch are then
        // ignored here.
        super.onEvent(event);
        switch (event.what) {
            case Contants.INT_ERROR: {
                actionShowError(event.getData());
                break;
            }

            case Contants.INT_UPDATE_NEW_EMAIL: {
                actionNewMessage(event.getData());
                break;
            }
            // update all status
            case Contants.INT_UPDATE_STATUS: {
                actionUpdateStatus(event.getData());
                break;
            }
            // update state
            case Contants.INT_UPDATE_CONNECT_STATE: {
                actionUpdateState(event.getData());
                break;
            }
            // update new count message to status
            case Contants.INT_COUNT_NEW_EMAIL: {
                actionUpdateCountNewEmail(event.getData());
                break;
            }
            // refresh search
            case Contants.INT_REMOVE_SEARCH_FRAGMENT: {
                actionRemoveSearch();
                break;
            }
            // update all selected option and count in option toolbar
            case Contants.INT_UPDATE_DELETE_ITEM: {
                actionUpdateDeleteItem(event.getData());
                break;
            }
            case Contants.INT_REFRESH_MAIL: {
                actionRefresh(event.getData());
                break;
            }
            case Contants.INT_UPDATE_COUNT_OPTION_MENU: {
                actionUpdateCountOptionMenu(event.getData());
                break;
            }

            case Contants.INT_SHOW_OPTION_MENU: {
                actionShowOption();
                break;
            }

            case Contants.INT_BIND_FOLDER: {
                actionUpdateTitle(event.getData());
                break;
            }
            // update flag all ui
            case Contants.INT_UPDATE_FLAG_MESSAGE: {
                actionUpdateFlagItem(event.getData());
                break;
            }

            case Contants.INT_ACTION_TOOL_BAR: {
                Bundle b = event.getData();
                // Ignored while a search fragment is visible, because actionSearch hides the
                // toolbar for it and this must not bring it back.
                if (!b.isEmpty() && mainFragment != null &&
                        (searchFragment == null || searchFragment.isHidden())) {
                    // A missing key reads as false, which shows the toolbar; the value is inverted
                    // because animate takes a visibility flag.
                    boolean isHide = b.getBoolean("MainActivity.action.hide.toolbar");
                    AnimUtils.animate(toolbar, !isHide, true);
                }
                break;
            }

            case Contants.INT_REMOVE_USER: {
                actionRemoveUser(event.getData());
                break;
            }

            case Contants.INT_UPDATE_ICON_MARK_READ: {
                actionUpdateIconRead(event.getData());
                break;
            }

            case Contants.INT_LOADING_COMPLETE: {
                actionUpdatedNewEmail(event.getData());
                break;
            }

            case Contants.INT_UPDATE_CURRENT_EMAIL: {
                actionUpdateCurrentEmail(event.getData());
                break;
            }

            case Contants.INT_ACTION_OPTION_BAR: {
                // Closes the option bar the same way the cancel icon does.
                actionCancel();
                break;
            }
        }
    }

    // back from current mail
    private void actionUpdateCurrentEmail(Bundle bundle) {
        // Applies the outcome of an action on one opened message: an action containing item.move,
        // item.archive or item.delete removes it by id from both lists, and any other action
        // updates it in place.
        if (mainFragment != null && !bundle.isEmpty()) {
            MessageView messageView = (MessageView) bundle.getSerializable("MailFragment.Selected.Mail");
            String action = "";
            // A missing message or action, or any failure while reading them, returns without
            // changing either list.
            try {
                action = bundle.getString("action");
                if (messageView == null || action == null) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            if (action.contains("item.move") ||
                    action.contains("item.archive") ||
                    action.contains("item.delete")
            ) {
                mainFragment.remove(messageView.getId(), true);
                if (searchFragment != null)
                    searchFragment.remove(messageView.getId(), true);
            } else {
                if (searchFragment != null)
                    searchFragment.OnUpdateSuccess(messageView);
                mainFragment.OnUpdateSuccess(messageView);
            }
        }
    }

    private void actionUpdatedNewEmail(Bundle b) {
        if (!b.isEmpty() && mainFragment != null) {
            Flog.d(TAG, "shorted : ");
            // Read as an int under the same key other events use for a MessageView; getInt returns
            // 0 when the key is absent or holds another type.
            int index = b.getInt("MailFragment.Selected.Mail");
            mainFragment.shortEmail(index);
        }
    }

    private void actionUpdateIconRead(Bundle b) {
        if (b != null && !b.isEmpty()) {
            // False, which is also what an absent key reads as, shows the read icon; true shows
            // the unread icon.
            if (!b.getBoolean("update.item.when.update"))
                ivRead.setImageResource(R.drawable.ic_read_message);
            else
                ivRead.setImageResource(R.drawable.ic_unread_message);
        }
    }

    private void actionRemoveUser(Bundle bundle) {
        if (mNavigationHelper == null) return;
        // Reloads the drawer from the account list; if none remain the activity closes, otherwise
        // the first remaining account is selected as if it had been picked.
        mNavigationHelper.setData(MainApplication.getInstance().getListAccounts());
        if (mNavigationHelper.mListUsers.isEmpty()) finish();
        else
            onUserSelected(mNavigationHelper.mListUsers.get(0));
    }

    private void actionRemoveSearch() {
        if (searchFragment != null) {
            // Background search work is stopped and the option bar hidden before the fragment is
            // removed, and then the main fragment and its saved title and status are brought back.
            searchFragment.stopBackGround();
            if (optionTool != null && optionTool.isShown()) {
                this.optionTool.setVisibility(View.GONE);
            }
            baseFragmentManager.removeFragment(searchFragment, this);
        }
        try {
            showFragmentByTag(STRING_MAIN_FRAGMENT_TAG);
        } catch (AllExceptions e) {
            e.printStackTrace();
        }
        if (lastTitle != null) {
            tvTitle.setText(lastTitle);
        }

        if (lastStatus != null) tvAbout.setText(lastStatus);
        toolbar.setVisibility(View.VISIBLE);
        // actionSearch hid the bar, so it is shown again only when the restored status equals the
        // loading text, ignoring case.
        if (tvAbout.getText().toString().equalsIgnoreCase(getString(R.string.loading))) {
            bar.setVisibility(View.VISIBLE);
        }
        isSearch = false;
    }

    private void actionUpdateCountNewEmail(Bundle bundle) {
        // The count is applied only when the event's filter matches the main fragment's filter,
        // ignoring case, and its account equals the fragment's user; updates for any other folder
        // or account are dropped.
        if (bundle.isEmpty() || mainFragment == null) return;
        long id = bundle.getLong("email.connect.task");
        String key = bundle.getString("INBOX_FILTER");
        User u = AppUtils.findUserByID(id, MainApplication.getInstance().getListAccounts());
        if (key == null || u == null) return;
        int count = bundle.getInt("new.message.size");
        if (key.equalsIgnoreCase(mainFragment.getFilter()) && u.equals(mainFragment.getUser())) {
            updateTitle(mainFragment.getFilter(), count);
        }
    }

    // Attach and Unread flags get a fixed title with no count; otherwise the key becomes the label
    // of the first drawer item whose path contains it, Inbox is localized, and the count is
    // appended, so label Sent with count 3 gives Sent(3).
    private void updateTitle(String key, int count) {
        String title = "";
        if (mainFragment.getFlag().equalsIgnoreCase("Attach"))
            actionUpdateTitle(getString(R.string.attachments));
        else if (mainFragment.getFlag().equalsIgnoreCase("Unread")) actionUpdateTitle(getString(R.string.unread));
        else {
            if (mNavigationHelper != null) {
                for (ItemInboxNav item : mNavigationHelper.items) {
                    if (item.path != null && key != null && item.path.contains(key)) {
                        key = item.label;
                        break;
                    }
                }
            }
            // Without a key the title is left as it is.
            if (key == null) return;
            title = key.equalsIgnoreCase("Inbox") ? getString(R.string.inbox) : key;
            actionUpdateTitle(title + "(" + count + ")");
        }
    }

    private void actionUpdateFlagItem(Bundle bundle) {
        if (bundle != null && !bundle.isEmpty() && mainFragment != null) {
            MessageView m = (MessageView) bundle.getSerializable("item.update");
            mainFragment.updateFlagItem(m);
        }
    }

    private void actionNewMessage(Bundle bundle) {
        if (bundle == null || bundle.isEmpty() || mainFragment == null)
            return;
        MessageView m = (MessageView) bundle.getSerializable("MailFragment.Selected.Mail");
        mainFragment.updateNewMessage(m);
    }

    // Errors are only logged; the screen shows nothing.
    private void actionShowError(Bundle bundle) {
        String error = bundle.getString("error.title");
        Flog.d(TAG, "error : " + error);
    }

    private void actionUpdateStatus(Bundle bundle) {
        if (bundle.isEmpty()) return;
        // The status text is set first from the state map, and the branches below then adjust the
        // bar, status text and connection banner; a missing status reads as null, so nothing
        // changes.
        STATUS status = (STATUS) bundle.getSerializable("key.status.mainActivity");
        actionUpdateAbout(MainActivity.state.get(status));
        if (status == STATUS.COMPLETE) {
            if (bar != null) {
                bar.setVisibility(View.GONE);
                // With an empty list the title is rebuilt with count 0 and the status keeps the
                // updated text already set from the map.
                if (mainFragment != null && mainFragment.getList().isEmpty()) {
                    updateTitle(mainFragment.getFilter(), 0);
                } else tvAbout.setText(getString(R.string.updated));
            }
        }

        if (status == STATUS.LOADING) {
            if (bar != null) {
                bar.setVisibility(View.VISIBLE);
                tvAbout.setText(getString(R.string.loading));
            }
        }

        if (status == STATUS.NETWORK_404) {
            showLayoutNoConnection(true);
        }

        if (status == STATUS.NETWORK_200) {
            showLayoutNoConnection(false);
        }
    }

    private void actionRefresh(Bundle bundle) {
        // Only an empty bundle sets the checking text; refreshes that carry data are ignored here.
        if (bundle.isEmpty()) {
            actionUpdateAbout(getString(R.string.checking));
        }
    }

    private void actionSercurity() {

    }

    private void actionSubscription() {

    }

    // Tolerates null because the network statuses have no entry in the state map.
    private void actionUpdateAbout(String about) {
        if (about != null)
            this.tvAbout.setText(about);
    }

    private void actionUpdateDeleteItem(Bundle bundle) {
        if (mainFragment == null) return;
        boolean isUpdate = bundle.getBoolean("update.item.when.update");
        String id = bundle.getString("key.id");
        mainFragment.remove(id, isUpdate);
        // Passing null is fine, since the recount never reads its bundle.
        actionUpdateCountOptionMenu(null);
    }

    private void actionUpdateCountOptionMenu(Bundle bundle) {

        // Counts the selected items in the visible list; isSelectAll is true when every item is
        // selected, so 3 of 3 gives true and an empty list, 0 of 0, also gives true with a count
        // of 0.
        int i = 0;
        if (isSearch && searchFragment != null) {
            for (MessageView mess : searchFragment.list) {
                if (mess.isSelected()) i++;
            }
            isSelectAll = i == searchFragment.list.size();
            this.tvCount.setText("" + i);
        } else {
            if (mainFragment == null) return;
            for (MessageView mess : mainFragment.list) {
                if (mess.isSelected()) i++;
            }
            isSelectAll = i == mainFragment.list.size();
            this.tvCount.setText("" + i);
        }
        this.ivSelectAll.setImageResource(isSelectAll ? R.drawable.ic_sellect_all : R.drawable.ic_sellect_none);
    }

    private void actionShowOption() {
        // Colors the option bar before it is shown.
        this.optionTool.setBackgroundResource(R.color.colorBrow);
        displayOption(true);
    }

    private void displayOption(boolean isShow) {
        // The option bar and the toolbar swap visibility, the drawer is locked while the option
        // bar is up, and the status bar is tinted colorDarkBrow or the app color to match.
        if (isShow) lockDrawerLayout();
        else unlockDrawerLayout();
        this.optionTool.setVisibility(isShow ? View.VISIBLE : View.GONE);
        this.toolbar.setVisibility(isShow ? View.GONE : View.VISIBLE);
        int color = isShow ? ContextCompat.getColor(this, R.color.colorDarkBrow) : UXUtils.getColorApp(this);
        ColorUtils.setTintStatusBarApp(this, color);
    }


    private void actionUpdateState(Bundle bundle) {
        if (bundle == null || mainFragment == null) return;
        long id = bundle.getLong("email.connect.task");
        if (id == MainApplication.getInstance().getCurrentAccount().getId()) {
        }
    }

    private void initDefaultMail(User u) {
        // The folder list is fetched for the user first; the fragment is created and added once,
        // and every call then points it at the inbox and the given user, so the service it holds
        // is the one from its creation.
        mNavigationHelper.doGetListAvaiFolders(u);
        if (mainFragment == null) {
            mainFragment = new MainFragment();

            mainFragment.setFilter(Mail.folder.get(Mail.FOLDER_EMAIL.Inbox))
                    .setService(mService)
                    .setUser(u);
            addFragment(mainFragment, STRING_MAIN_FRAGMENT_TAG);
        }

        mainFragment.setFilter(Mail.folder.get(Mail.FOLDER_EMAIL.Inbox)).setUser(u);
    }

    private void addFragment(BaseFragment fragment, String tag) {
        baseFragmentManager.addFragmentByTag(tag,
                R.id.container, fragment, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All fragments are hidden first, then only the search or the main fragment is shown,
        // depending on isSearch; with the search fragment the bar stays hidden.
        ivSearch.setVisibility(View.VISIBLE);
        try {
            baseFragmentManager.hideAllFragment();
            if (isSearch) {
                try {
                    showFragmentByTag(STRING_SEARCH_FRAGMENT_TAG);
                    bar.setVisibility(View.GONE);
                } catch (AllExceptions e) {
                    e.printStackTrace();
                }
            } else {
                if (mainFragment != null) {
                    showFragmentByTag(STRING_MAIN_FRAGMENT_TAG);
                    if (lastTitle != null) {
                        tvTitle.setText(lastTitle);
                    }

                    if (lastStatus != null) tvAbout.setText(lastStatus);

                }
            }
        } catch (AllExceptions e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Text is captured before the screen stops, so onResume can restore it.
        lastStatus = tvAbout.getText().toString();
        lastTitle = tvTitle.getText().toString();
        //save last time update
        SettingActivity.saveSetting(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A failure saving the current user is caught, so the service is still unbound and the
        // drawer destroyed afterwards.
        try {
            //save last index position current user login
            AppUtils.saveCurrentUser();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        mNavigationHelper.destroy();
        // INT_CLOSE_APP goes out after the service is unbound and the drawer destroyed.
        sendMessenger(Contants.INT_CLOSE_APP);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the ids wired in initActions; the ads icon opens the more-apps dialog and
        // then tries an interstitial.
        switch (view.getId()) {
            case R.id.iv_ads: {
                actionAds();
                showFullAds();
                break;
            }
            case R.id.iv_send: {
                openNewMessageActivity();
                break;
            }
            case R.id.iv_find: {
                actionSearch();
                break;
            }

            case R.id.iv_select_all: {
                actionSelectAll();
                break;
            }

            case R.id.iv_cancel: {
                actionCancel();
                break;
            }

            case R.id.iv_navigator: {
                openNavigationBar();
                break;
            }

            case R.id.iv_delete: {
                actionDelete();
                break;
            }

            case R.id.iv_read: {
                actionMarkRead();
                break;
            }
        }
    }

    /**
     * start new message activity with empty data
     */
    private void openNewMessageActivity() {
        Intent intent = new Intent(this, NewMessageActivity.class);
        Bundle bundle = new Bundle();
        // The intent carries the marker NEW.MESSAGE under type.size.task and no message data.
        bundle.putSerializable("type.size.task", "NEW.MESSAGE");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void actionAds() {
        BUtils.showMoreAppDialog(getSupportFragmentManager());
    }

    private void actionSetting() {
        // Any return from settings re-applies colors, because onActivityResult checks only the
        // request code.
        startActivityForResult(new Intent(this, SettingActivity.class), INT_CODE_SETTING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity, the main fragment and the drawer are each re-themed, since each applies
        // its own colors.
        if (requestCode == INT_CODE_SETTING) {
            //change colors
            changeColors();
            if (mainFragment != null)
                mainFragment.changeColors();
            mNavigationHelper.changeColors();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    private void actionFolder(String folder, int icon, String title) {
        if (mainFragment == null) return;
        // Any name containing INBOX becomes Inbox before titles and keys are built.
        if (folder.contains("INBOX")) folder = "Inbox";

        if (folder.equalsIgnoreCase("Unread")) {
            actionUpdateTitle(getString(R.string.unread));
        } else if (folder.equalsIgnoreCase("Attach")) {
            actionUpdateTitle(getString(R.string.attachments));
        } else actionUpdateTitle(title);

        tvAbout.setVisibility(View.VISIBLE);
        // Saves status and title so onResume and actionRemoveSearch can restore them.
        lastStatus = tvAbout.getText().toString();
        lastTitle = tvTitle.getText().toString();
        ivSearch.setVisibility(View.VISIBLE);
        User u = MainApplication.getInstance().getCurrentAccount();
        String key = "";
        // Unread, Flag and Attach are flags on the inbox, so for user 7 Unread becomes
        // 7#Inbox#Unread with folder Inbox; Outbox maps to the sent-mail folder with flag all, and
        // any other folder gets its own name with flag all.
        if (folder.equalsIgnoreCase("Unread")
                || folder.equalsIgnoreCase("Flag") ||
                folder.equalsIgnoreCase("Attach")) {
            key = MainActivity.createFilter(u.getId(), Mail.FOLDER_EMAIL.Inbox.name()
                    , folder);
            folder = Mail.FOLDER_EMAIL.Inbox.name();
        } else {
            if (!folder.equalsIgnoreCase("Outbox"))
                key = MainActivity.createFilter(u.getId(), folder
                        , "all");
            else {
                key = MainActivity.createFilter(u.getId(), Mail.folder.get(Mail.FOLDER_EMAIL.SentMail)
                        , "all");
                folder = Mail.folder.get(Mail.FOLDER_EMAIL.SentMail);
            }
        }
        // Reload is skipped when the folder already matches the fragment's filter and the key
        // holds its flag, except for the Unread and Attach keys.
        if (folder.equals(mainFragment.getFilter())) {
            if (key.contains(mainFragment.getFlag())
                    && !key.contains("Unread")
                    && !key.contains("Attach")) return;
        }
        // The draft and bin icons of the picked item set the fragment's draft and bin modes, and
        // the bar is shown while the reload runs.
        mainFragment.setUser(u)
                .setFilter(key)
                .setDraft(icon == R.drawable.ic_draft)
                .setReload(true)
                .setBin(icon == R.drawable.ic_delete).onRefreshAll();
        if (this.bar != null) this.bar.setVisibility(View.VISIBLE);
    }

    private void actionMarkRead() {
        if (mainFragment == null) return;
        // Marks the selected messages in the main list; true is the only value this screen passes.
        mainFragment.actionMark(true);
    }

    private void actionSelectAll() {
        if (mainFragment == null) return;
        // When not everything is selected the fragment selects all and this method changes no icon
        // or count; otherwise it unselects all, zeroes the count, shows the select-none icon and
        // clears the flag.
        if (!isSelectAll) {
            mainFragment.selectAll();
        } else {
            mainFragment.unSelectAll();
            tvCount.setText("0");
            this.ivSelectAll.setImageResource(isSelectAll ? R.drawable.ic_sellect_none : R.drawable.ic_sellect_all);
            isSelectAll = !isSelectAll;
        }
    }

    private void actionSearch() {
        // add search fragment
        this.searchFragment = (SearchFragment) new SearchFragment()
                .setUser(MainApplication.getInstance().getCurrentAccount())
                .setService(mService);
        addFragment(this.searchFragment, STRING_SEARCH_FRAGMENT_TAG);

        toolbar.setVisibility(View.GONE);
        bar.setVisibility(View.GONE);
        isSearch = true;
    }

    private void actionCancel() {
        // A main fragment is required even in search mode; there only the search option menu is
        // cancelled and both bars are hidden, while the main path also restores the toolbar and
        // unlocks the drawer.
        if (mainFragment == null) return;
        if (isSearch) {
            if (searchFragment == null) return;
            searchFragment.cancelOptionMenu();
            toolbar.setVisibility(View.GONE);
            optionTool.setVisibility(View.GONE);
        } else {
            mainFragment.cancelOptionMenu();
            displayOption(false);
        }
    }

    private void actionDelete() {
        if (mainFragment == null)
            return;
        // After deleting, the count, flag and select-all icon go back to the none state.
        mainFragment.deleteMessage();
        tvCount.setText("0");
        isSelectAll = false;
        ivSelectAll.setImageResource(R.drawable.ic_sellect_none);
    }

    @Override
    public void onItemInboxNavClicked(ItemInboxNav item) {
        // The drawer is closed first, then the item's icon resource picks the action; any icon not
        // listed counts as a folder and passes its path, icon and label to actionFolder.
        if (mainFragment == null) return;
        int icon = item.icon;
        String path = item.path;
        closeNavigationLayout();
        switch (icon) {
            case R.drawable.ic_about: {
                //about app
                AppUtils.showVersionDialog(this);
                break;
            }
            case R.drawable.ic_email: {
                // unread
                actionFolder("Unread", -1, "");
                break;
            }
            case R.drawable.ic_attach: {
                actionFolder("Attach", -1, "");
                break;
            }
            case R.drawable.ic_subcribe: {
                //subcription
                actionSubscription();
                break;
            }
            case R.drawable.ic_rates: {
                // rate app
                AppUtils.rateApp(this);
                break;
            }
            case R.drawable.ic_feedback: {
                // feedback
                AppUtils.showFeedbackDialog(this, getPackageName(), "feedback@mail.example");
                break;
            }
            case R.drawable.ic_security: {
                // sercurity
                actionSercurity();
                break;
            }
            case R.drawable.ic_settings: {
                // application settings
                actionSetting();
                break;
            }

            case R.drawable.ic_outbox: {
                //out box
                actionFolder("Outbox", -1, "");
                break;
            }

            // folder
            default: {
                actionFolder(path, icon, item.label);
                break;
            }
        }
    }

    @Override
    public void onUserSelected(ItemOtherMail item) {

        // A failure fetching the folder list is caught so the switch still goes ahead.
        if (mainFragment == null) return;
        try {
            mNavigationHelper.doGetListAvaiFolders(item);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.tvTitle.setText(getString(R.string.inbox));
        UserWrapper.clearBox();
        // The fragment moves to the new user's inbox key with flag all, draft and bin off and
        // reload off, and then refreshes.
        mainFragment.setUser(item).setDraft(false)
                .setBin(false)
                .setFilter(createFilter(item.getId(), Mail.FOLDER_EMAIL.Inbox.name(), "all")).setReload(false).onRefreshAll();
    }

    // Carried under key.status.mainActivity in INT_UPDATE_STATUS messages; the two network values
    // only show or hide the no-connection layout.
    public enum STATUS {
        COMPLETE,
        CHECKING,
        LOADING,
        NETWORK_404,
        NETWORK_200
    }

    private void actionUpdateTitle(String title) {
        // Drops the Gmail folder prefix, so [Gmail]/Sent Mail is shown as Sent Mail.
        title = title.replace("[Gmail]/", "");
        tvTitle.setText(title);

    }

    private void actionUpdateTitle(Bundle bundle) {
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then the option bar, then an added search fragment;
        // only when none applies does it show the rate dialog.
        if (!mNavigationHelper.closeNavigationLayout()) {
            if (optionTool.isShown()) actionCancel();
            else if (searchFragment != null && searchFragment.isAdded()) actionRemoveSearch();
            else {
                bRateApp.show();
            }
        }
    }

    private void openNavigationBar() {
        if (mNavigationHelper != null)
            mNavigationHelper.openNavigationBar();
    }

    private void closeNavigationLayout() {
        if (mNavigationHelper != null)
            mNavigationHelper.closeNavigationLayout();
    }

    @Override
    public void OnSuccess(MessageView obj) {

    }

    @Override
    public void OnError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void run() {

    }

    private void showLayoutNoConnection(boolean isShow) {
        // Parsed as (visible) == isShow, so a call that matches the current state returns at once,
        // and a repeated show schedules no second timer.
        if (layoutNoConnection.getVisibility() == View.VISIBLE == isShow) return;
        AnimUtils.animate(layoutNoConnection, isShow, false);
        if (!isShow) return;
        // hide the no-connection layout again after a short delay
        new Handler().postDelayed(() -> showLayoutNoConnection(false), 3000);
    }

}
