/*
 * Shows and edits the app's mail settings. The settings live in public static fields so other
 * screens can read them, and loadSetting and saveSetting keep them in a JSON file on external
 * storage. Views are looked up in initViews, click handlers and the account list are wired in
 * initActions, and initLoadData copies the static values into switches and labels, clamping any
 * out-of-range index first. Toggles change the statics at once, list choices go through
 * TimeUndoDialog, and theme, lock and ringtone choices come back through onActivityResult.
 * Removing an account in OnItemClick deletes its data, broadcasts the removal and, when no account
 * is left, sends the user to LoginActivity.
 */
package com.dallavan.app.mail.mailclient.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.adapters.UserAdapter;
import com.dallavan.app.mail.mailclient.base.AllExceptions;
import com.dallavan.app.mail.mailclient.base.BaseActivity;
import com.dallavan.app.mail.mailclient.dialogs.TimeUndoDialog;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.service.LoadingService;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.FirebaseHelper;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.PrefUtils;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;
import com.dallavan.core.adv2.AdmobManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as its own click listener for every settings row and switch, and as the UserAdapter
 * listener, so tapping an account offers to remove it.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, UserAdapter.UserListener {

    private static final String TAG = "SettingActivity";
    /**
     * Request code for the system ringtone picker, matched in onActivityResult.
     */
    private static final int PICK_RINGTONE_REQUEST_CODE = 999;
    /**
     * Account id of the default sender, not a list position; -1 means none is chosen yet, and
     * initLoadData replaces it with the first account's id.
     */
    public static int currentEmail = -1;
    /**
     * Index into getStringListUndoTime; the default 1 selects the 3 seconds entry, and
     * initLoadData resets any index outside 0..4 to 1.
     */
    public static int currentTimeUndo = 1;
    public static boolean isDefaultEmail = true;
    public static boolean isNotification = true;
    public static boolean isSenderImage = true;
    public static Uri uriSoundNotify;
    /**
     * Holds either a ringtone URI string or the localized none label; it starts as the system
     * default notification sound URI.
     */
    public static String currentSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
    public static boolean isConversation;
    public static boolean isEnableLock = false;
    /**
     * Index into getStringListTimeout, 0..4; initLoadData resets values outside that range to 0,
     * the 15 seconds entry.
     */
    public static int currentTimeOut;
    /**
     * Theme style code compared against the Contants THEME_STYLE values in updateThemeLabel; any
     * unmatched value shows as light.
     */
    public static int currentStyle;
    /**
     * Request code for LockAppActivity; onActivityResult handles its result before any other case.
     */
    private static final int INT_LOCK_APP = 2000;
    View mDefaultEmail = null;
    View mSenderImage = null;
    View mConversation = null;
    View mDefaultAddress = null;
    View mNotification = null;
    View mSound = null;
    View mTheme = null;
    View mUndo = null;
    View mAddAccount = null;
    View mPassProtect = null;
    TextView tvUndoTime = null;
    TextView tvThemeName = null;
    TextView tvSoundName = null;
    TextView tvEmailName = null;
    TextView tvTimeOut = null;
    SwitchCompat swConversation = null;
    SwitchCompat swSenderImage = null;
    SwitchCompat swDefaultEmail = null;
    SwitchCompat swNotification = null;
    SwitchCompat swPassProtect = null;
    RecyclerView rcvUser = null;
    UserAdapter adapter = null;
    View ivBack = null;
    View mTimeOut = null;
    /**
     * Set only while the LoadingService binding is live, so onDestroy unbinds only when bound.
     */
    private boolean mBound = false;
    private LoadingService mService = null;
    /**
     * Binds to LoadingService in the same process; the local binder hands back the service object
     * so OnItemClick can tell it when the last account is gone.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LoadingService.LocalBinder binder = (LoadingService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    private int themeStyle = 0;
    private View mToolbar;
    private ImageView mIvAdd;
    private TextView mTvAdd;
    private TextView mTvSelectTheme;
    private TextView mTvSound;
    private TextView mTvUndo;
    private TextView mTvOutTime;
    private TextView mTvNotification;
    private TextView mTvAccount;
    private TextView mTvGeneral;

    /**
     * Reads the settings file line by line into one string and parses it as JSON, with keys taken
     * from string resources exactly as saveSetting writes them. If the file is missing, every
     * static keeps its current value. Any parse error or missing key is caught, so fields read
     * before the failure keep their new values and the rest keep their old ones. For example, a
     * file without the sound key still updates the four booleans and currentEmail, but not the
     * undo, timeout or lock values.
     */
    public static void loadSetting(Context mContext) {
        try {
            String path = Environment.getExternalStorageDirectory().getPath() + "/.bsoftmail/setting.json";
            File file = new File(path);
            if (!file.exists()) return;
            FileInputStream fis = new FileInputStream(path);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            StringBuffer buffer = new StringBuffer();
            String line;
            // readLine strips line breaks, and the JSON parser does not need them.
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
            Flog.d(TAG, "data : " + buffer.toString());
            JSONObject jsonObject = new JSONObject(buffer.toString());
            isDefaultEmail = jsonObject.getBoolean(mContext.getString(R.string.default_address));
            isSenderImage = jsonObject.getBoolean(mContext.getString(R.string.sender_image));
            isNotification = jsonObject.getBoolean(mContext.getString(R.string.notification));
            isConversation = jsonObject.getBoolean(mContext.getString(R.string.conversation_view));
            currentEmail = jsonObject.getInt(mContext.getString(R.string.set_as_default_email));
            currentSound = jsonObject.getString(mContext.getString(R.string.sound));
            currentStyle = jsonObject.getInt(mContext.getString(R.string.select_the_themes_you_like));
            // If the stored string cannot be parsed, the system's current default notification
            // sound is used instead.
            try {
                uriSoundNotify = Uri.parse(currentSound);
            } catch (Exception e) {
                e.printStackTrace();
                uriSoundNotify = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
            }
            Flog.d(TAG, "uri : " + uriSoundNotify.getPath());
            currentTimeUndo = jsonObject.getInt(mContext.getString(R.string.undo_time_window));
            currentTimeOut = jsonObject.getInt(mContext.getString(R.string.search_time_out));
            isEnableLock = jsonObject.getBoolean(mContext.getString(R.string.password_protected));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes all ten static settings as one JSON object, keyed by the same string resources that
     * loadSetting reads. Any failure is caught and printed, so callers never see an exception.
     */
    public static void saveSetting(Context mContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(mContext.getString(R.string.default_address), isDefaultEmail);
            jsonObject.put(mContext.getString(R.string.notification), isNotification);
            jsonObject.put(mContext.getString(R.string.conversation_view), isConversation);
            jsonObject.put(mContext.getString(R.string.sender_image), isSenderImage);
            jsonObject.put(mContext.getString(R.string.undo_time_window), currentTimeUndo);
            jsonObject.put(mContext.getString(R.string.set_as_default_email), currentEmail);
            jsonObject.put(mContext.getString(R.string.sound), currentSound);
            jsonObject.put(mContext.getString(R.string.search_time_out), currentTimeOut);
            jsonObject.put(mContext.getString(R.string.password_protected), isEnableLock);
            jsonObject.put(mContext.getString(R.string.select_the_themes_you_like), currentStyle);
            File fDallavanMail = new File(Environment.getExternalStorageDirectory().getPath() + "/.bsoftmail");
            // mkdir makes only this one folder level under the external storage root.
            if (!fDallavanMail.exists()) {
                fDallavanMail.mkdir();
            }
            File file = new File(fDallavanMail.getPath() + "/setting.json");
            if (!file.isFile()) file.createNewFile();
            // The stream is opened without append, so each save replaces the earlier contents
            // rather than adding to them.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(jsonObject.toString().getBytes());
            Flog.d(TAG, "setting : " + jsonObject.toString());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every row, switch and label used later; changeColors runs last because it needs
     * these views to be assigned.
     */
    @Override
    protected void initViews() throws AllExceptions {
        mDefaultAddress = findViewById(R.id.container_default_email);
        mDefaultEmail = findViewById(R.id.container_set_default_email);
        mSenderImage = findViewById(R.id.container_sender_image);
        mConversation = findViewById(R.id.container_conversation);
        mNotification = findViewById(R.id.container_notification);
        mSound = findViewById(R.id.container_sound_on_message);
        mTheme = findViewById(R.id.container_select_theme);
        mUndo = findViewById(R.id.container_undo_time_window);
        tvUndoTime = findViewById(R.id.tv_des_undo_time_window);
        tvSoundName = findViewById(R.id.tv_des_sound_on_message);
        tvThemeName = findViewById(R.id.tv_des_select_theme);
        tvEmailName = findViewById(R.id.tv_des_default_address);
        swConversation = findViewById(R.id.sw_conversation);
        swSenderImage = findViewById(R.id.sw_sender_image);
        swDefaultEmail = findViewById(R.id.sw_default_mail);
        swNotification = findViewById(R.id.sw_allow_notification);
        swPassProtect = findViewById(R.id.sw_password_protected);
        mPassProtect = findViewById(R.id.container_password_protected);
        rcvUser = findViewById(R.id.rcv_user);
        mAddAccount = findViewById(R.id.container_add_account);
        ivBack = findViewById(R.id.iv_back);
        mTimeOut = findViewById(R.id.container_time_out);
        tvTimeOut = findViewById(R.id.tv_des_time_out);
        mTvGeneral = findViewById(R.id.tv_general_title);
        mTvAccount = findViewById(R.id.tv_account_title);
        mIvAdd = findViewById(R.id.iv_add_account);
        mToolbar = findViewById(R.id.toolbar);
        mTvAdd = findViewById(R.id.tv_add_account);
        mTvSelectTheme = findViewById(R.id.tv_select_theme);
        mTvSound = findViewById(R.id.tv_sound_on_message);
        mTvUndo = findViewById(R.id.tv_undo_time_window);
        mTvOutTime = findViewById(R.id.tv_time_out);
        mTvNotification = findViewById(R.id.tv_notification);

        changeColors();
    }

    /**
     * Each row and its switch share this class as listener, so tapping either one reaches the same
     * case in onClick. The account list adapter is built here too.
     */
    @Override
    protected void initActions() throws AllExceptions {
        mUndo.setOnClickListener(this);
        mSound.setOnClickListener(this);
        mTheme.setOnClickListener(this);
        mNotification.setOnClickListener(this);
        mSenderImage.setOnClickListener(this);
        mConversation.setOnClickListener(this);
        mDefaultEmail.setOnClickListener(this);
        mDefaultAddress.setOnClickListener(this);
        swSenderImage.setOnClickListener(this);
        swDefaultEmail.setOnClickListener(this);
        swNotification.setOnClickListener(this);
        swConversation.setOnClickListener(this);
        mAddAccount.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        mTimeOut.setOnClickListener(this);
        tvTimeOut.setOnClickListener(this);
        mPassProtect.setOnClickListener(this);
        swPassProtect.setOnClickListener(this);
        initAdapter();
    }

    /**
     * The adapter gets the application's account list and reports taps on an account back to
     * OnItemClick.
     */
    private void initAdapter() {
        adapter = new UserAdapter(MainApplication.getInstance().getListAccounts()).setListener(this);
        rcvUser.setLayoutManager(new LinearLayoutManager(this));
        rcvUser.setAdapter(adapter);
    }

    @Override
    protected void initPermission() throws AllExceptions {

    }

    @Override
    public void onPermissionGranted() {

    }

    /**
     * Pushes the static settings into the widgets. Indexes are clamped before use so an old or
     * corrupt value cannot index past the label arrays; for example, a stored undo index of 7 is
     * reset to 1 and shows the 3 seconds label. With no accounts, the method stops before the
     * default email label and the theme label are filled in.
     */
    @Override
    protected void initLoadData() throws AllExceptions {
        swConversation.setChecked(isConversation);
        swNotification.setChecked(isNotification);
        swDefaultEmail.setChecked(isDefaultEmail);
        swSenderImage.setChecked(isSenderImage);
        swPassProtect.setChecked(isEnableLock);
        // An empty or null sound is stored as the none label, which actionSettingSound checks
        // later before passing a URI to the picker.
        if (currentSound == null || currentSound.equalsIgnoreCase(""))
            currentSound = getString(R.string.none);
        tvSoundName.setText(currentSound);
        String[] arrTimeUndo = getStringListUndoTime();
        if (currentTimeUndo < 0 || currentTimeUndo >= arrTimeUndo.length) {
            currentTimeUndo = 1;
        }
        tvUndoTime.setText(arrTimeUndo[currentTimeUndo]);
        String[] arrTimeOut = getStringListTimeout();
        if (currentTimeOut < 0 || currentTimeOut >= arrTimeOut.length) {
            currentTimeOut = 0;
        }
        tvTimeOut.setText(arrTimeOut[currentTimeOut]);
        ArrayList<UserWrapper> listAccounts = MainApplication.getInstance().getListAccounts();
        if (listAccounts == null || listAccounts.isEmpty()) {
            return;
        } else if (AppUtils.findUserByID(currentEmail, listAccounts) == null) {
            // currentEmail is an account id; a removed account's id falls back to the first account.
            currentEmail = -1;
        }
        // Reached both when no default was ever chosen and when the stored id no longer matches
        // any account, so the first account becomes the default and the lookup below finds it.
        if (currentEmail == -1) {
            currentEmail = (int) listAccounts.get(0).getId();
        }
        tvEmailName.setText(AppUtils.findUserByID(currentEmail, listAccounts).getEmail());
        updateThemeLabel();
    }

    /**
     * setContentView comes before super.onCreate so the layout already exists when the base
     * class's onCreate runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting);
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE starts the service if needed; mConnection fills in mService once
        // connected, which may happen after this method returns.
        Intent intent = new Intent(this, LoadingService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
        initAds();
        FirebaseHelper.logEvent("on_screen_setting");
    }

    private void initAds() {
    }

    /**
     * Shows an interstitial only when the ad manager exists; called before the theme and
     * add-account screens open.
     */
    public void showFullAds() {
        if (AdmobManager.getInstance() != null)
            AdmobManager.getInstance().showInterstitialAd(this);
    }

    /**
     * Routes each row and switch to its action. Only the notification toggle saves straight away;
     * other changes are written later.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                super.onBackPressed();
                break;
            case R.id.container_default_email:
                actionDefaultEmail();
                break;
            case R.id.container_conversation:
            case R.id.sw_conversation:
                actionConversation();
                break;
            case R.id.container_sender_image:
            case R.id.sw_sender_image:
                actionSenderImage();
                break;
            case R.id.container_set_default_email:
            case R.id.sw_default_mail:
                actionSetDefaultEmail();
                break;
            case R.id.container_notification:
            case R.id.sw_allow_notification:
                actionSettingNotification();
                saveSetting(this);
                break;
            case R.id.container_password_protected:
            case R.id.sw_password_protected:
                actionPassProtect();
                break;
            case R.id.container_sound_on_message:
                actionSettingSound();
                break;
            case R.id.container_select_theme:
                showFullAds();
                actionSettingTheme();
                break;
            case R.id.container_undo_time_window:
                actionSettingUndoTime();
                break;
            case R.id.container_add_account:
            case R.id.iv_add_account:
                showFullAds();
                actionAddAccount();
                break;
            case R.id.tv_des_time_out:
            case R.id.container_time_out:
                actionSetTimeOut();
                break;
        }
    }

    /**
     * Starts the theme picker for a result; only RESULT_OK makes onActivityResult refresh the
     * theme label and recolor this screen.
     */
    private void actionSettingTheme() {
        Intent intent = new Intent(this, SelectThemeActivity.class);
        intent.putExtra("EXTRA_INIT_SELECT_THEME_ACT", true);
        startActivityForResult(intent, Contants.REQUEST_CODE_SELECT_THEME_ACTIVITY);
    }

    /**
     * Tells LockAppActivity whether to turn the lock off or on, based on the current state. When
     * it returns, the new state is read back from preferences, not from its result intent.
     */
    private void actionPassProtect() {
        Intent intent = new Intent(this, LockAppActivity.class);
        intent.putExtra("Login", isEnableLock ? "setDisable" : "setEnable");
        startActivityForResult(intent, INT_LOCK_APP);
    }

    /**
     * Opens TimeUndoDialog with the timeout labels and currentTimeOut; the position passed to the
     * listener becomes the new index and its label is shown.
     */
    private void actionSetTimeOut() {
        String[] list = getStringListTimeout();
        final Dialog dialog = new TimeUndoDialog(this, list, R.string.search_time_out, currentTimeOut, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentTimeOut = which;
                tvTimeOut.setText(list[which]);
            }
        }).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Opens LoginActivity with the EXTRA_ADD_ACCOUNT flag set; no result is awaited.
     */
    private void actionAddAccount() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("EXTRA_ADD_ACCOUNT", true);
        startActivity(intent);
    }

    /**
     * Follows the same flow as the timeout dialog, with the undo labels; a pick at position 2
     * stores index 2 and shows 5 seconds.
     */
    private void actionSettingUndoTime() {
        final String[] list = getStringListUndoTime();
        final Dialog dialog = new TimeUndoDialog(this, list, R.string.undo_time_window, currentTimeUndo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentTimeUndo = which;
                tvUndoTime.setText(list[which]);
            }

        }).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Each position is the stored index: 0 is no undo, then 3, 5, 10 and 15 seconds. initLoadData
     * clamps against this length of five.
     */
    private String[] getStringListUndoTime() {
        return new String[]{getString(R.string.no_undo), "3 " + getString(R.string.seconds),
                "5 " + getString(R.string.seconds),
                "10 " + getString(R.string.seconds),
                "15 " + getString(R.string.seconds)};
    }

    /**
     * Positions 0 to 4 are 15, 30, 60, 120 and 180 seconds; currentTimeOut stores the position,
     * not the number of seconds.
     */
    private String[] getStringListTimeout() {
        return new String[]{"15 " + getString(R.string.seconds),
                "30 " + getString(R.string.seconds),
                "60 " + getString(R.string.seconds),
                "120 " + getString(R.string.seconds),
                "180 " + getString(R.string.seconds)};
    }

    /**
     * Asks the system ringtone picker for a notification sound, preselecting the current one
     * unless the label is none; the picked URI arrives in onActivityResult.
     */
    private void actionSettingSound() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        if (!currentSound.equalsIgnoreCase(getString(R.string.none))) {
            uriSoundNotify = Uri.parse(currentSound);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uriSoundNotify);
        }
        startActivityForResult(intent, PICK_RINGTONE_REQUEST_CODE);
    }

    /**
     * Flips the flag and mirrors it on the switch. When the switch itself was tapped it has
     * already toggled, and setChecked keeps it in line with the flag.
     */
    private void actionSettingNotification() {
        isNotification = !isNotification;
        swNotification.setChecked(isNotification);
    }

    /**
     * Builds the list of account emails and finds the position of the current default to
     * preselect. The loop leaves i at the matching position, or at data.size() when no account has
     * that id.
     */
    private void actionDefaultEmail() {
        ArrayList<UserWrapper> data = MainApplication.getInstance().getListAccounts();
        int i;
        for (i = 0; i < data.size(); i++) {
            if (data.get(i).getId() == currentEmail) {
                break;
            }
        }
        String[] list = new String[data.size()];
        for (int j = 0; j < list.length; j++) {
            list[j] = data.get(j).getEmail();
        }
        final Dialog dialog = new TimeUndoDialog(this, list, R.string.undo_time_window, i, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the dialog reports a list position; the setting stores the account id
                currentEmail = (int) data.get(which).getId();
                User user = AppUtils.findUserByID(currentEmail, MainApplication.getInstance().getListAccounts());
                if (user == null) return;
                tvEmailName.setText(user.getEmail());
            }
        }).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Uses the same toggle pattern as actionSettingNotification, for the conversation setting,
     * which is saved in onStop.
     */
    private void actionConversation() {
        isConversation = !isConversation;
        swConversation.setChecked(isConversation);
    }

    /**
     * Toggles the sender image setting and its switch.
     */
    private void actionSenderImage() {
        isSenderImage = !isSenderImage;
        swSenderImage.setChecked(isSenderImage);
    }

    /**
     * Toggles the default address flag; the account used as default is chosen separately in
     * actionDefaultEmail.
     */
    private void actionSetDefaultEmail() {
        isDefaultEmail = !isDefaultEmail;
        swDefaultEmail.setChecked(isDefaultEmail);
    }

    /**
     * Handles the three screens started for a result. The lock case returns early, and a null data
     * intent also returns before saving, which leaves those changes to onStop.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {

        if (requestCode == INT_LOCK_APP) {
            // The lock screen's outcome is read from a preference regardless of resultCode, so the
            // switch reflects whatever that screen stored.
            isEnableLock = PrefUtils.getBoolean(this, "IS_CHECK_SWITCH_LOCK_SCREEN");
            Flog.d(TAG, "isEnableLock : " + isEnableLock);
            swPassProtect.setChecked(isEnableLock);
            return;
        }

        // Runs before the null data check, so the theme refresh happens even when the theme screen
        // returns no intent.
        if (requestCode == Contants.REQUEST_CODE_SELECT_THEME_ACTIVITY && resultCode == Activity.RESULT_OK) {
            updateThemeLabel();
            changeColors();
        }

        if (data == null) {
            return;
        }
        if (requestCode == PICK_RINGTONE_REQUEST_CODE) {
            // A null picked URI means the silent choice in the picker, which is stored as the none
            // label.
            uriSoundNotify = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uriSoundNotify == null) {
                updateCurrentSound(getString(R.string.none));
            } else {
                updateCurrentSound(uriSoundNotify.toString());
            }
        }
        saveSetting(this);
    }

    /**
     * Recolors the screen for the theme stored in shared preferences. App accent colors are
     * applied first, then a dark or white background, white or black titles, and the colorGray or
     * colorBrow description color.
     */
    private void changeColors() {
        UXUtils.applyColor(this, new View[]{mToolbar, mIvAdd, mTvAccount, mTvGeneral,
                swDefaultEmail, swSenderImage, swNotification});

        // The theme is read from preferences here, while updateThemeLabel reads the static
        // currentStyle.
        int themeStyleSelected = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED"
                , 0);
        boolean isDarkTheme = themeStyleSelected == Contants.THEME_STYLE_DARK;

        findViewById(R.id.layout_setting).setBackgroundResource(isDarkTheme ? R.color.colorThemeDarkLighter : android.R.color.white);

        if (isDarkTheme) {
            mIvAdd.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            UXUtils.setColorWitchCompat(swNotification, Color.WHITE);
        }

        TextView[] arrChangeTextNormal = new TextView[]{mTvAdd, mTvSelectTheme
                , mTvSound
                , mTvUndo
                , mTvOutTime
                , mTvNotification
                , mTvAccount
                , mTvGeneral};

        for (TextView view : arrChangeTextNormal) {
            view.setTextColor(isDarkTheme ? Color.WHITE : Color.BLACK);
        }

        TextView[] arrChangeTextGray = new TextView[]{tvUndoTime
                , tvSoundName
                , tvThemeName
                , tvEmailName};
        int color = 0;
        if (isDarkTheme) {
            color = ContextCompat.getColor(this, R.color.colorGray);
        } else {
            color = ContextCompat.getColor(this, R.color.colorBrow);
        }

        for (TextView view : arrChangeTextGray) {
            view.setTextColor(color);
        }

        // The null check covers a call made before initAdapter has built the adapter; otherwise
        // the account rows are rebound.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        UXUtils.setThemeNavigationBar(this);
    }

    /**
     * Maps currentStyle to a localized name: dark, green and purple by their constants, and every
     * other value to light.
     */
    private void updateThemeLabel() {
        int styleTheme = SettingActivity.currentStyle;
        Flog.d(TAG, "styleTheme=" + styleTheme);
        String styleName;
        switch (styleTheme) {
            case Contants.THEME_STYLE_DARK:
                styleName = getString(R.string.dark);
                break;
            case Contants.THEME_STYLE_GREEN:
                styleName = getString(R.string.green);
                break;
            case Contants.THEME_STYLE_PURPLE:
                styleName = getString(R.string.purple);
                break;
            default:
                styleName = getString(R.string.light);
        }
        tvThemeName.setText(styleName);
    }

    @Override
    protected void onStop() {
        // The dialogs and the lock screen set their choice after onClick, so what is chosen here
        // is saved when the screen stops, as MainActivity.onStop does.
        saveSetting(this);
        super.onStop();
    }

    /**
     * Unbinds only if the connection was made, since unbindService on an unregistered connection
     * throws IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        if (mBound) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    /**
     * Stores the new sound in the static field and shows it; null is turned into the none label.
     */
    private void updateCurrentSound(String soundName) {
        if (soundName == null) {
            soundName = getString(R.string.none);
        }
        SettingActivity.currentSound = soundName;
        tvSoundName.setText(soundName);
    }

    /**
     * Asks for confirmation before removing the tapped account, using the dark dialog style when
     * the dark theme is stored.
     */
    @Override
    public void OnItemClick(final User user) {
        boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED"
                , 0) == Contants.THEME_STYLE_DARK;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, isDarkTheme ? R.style.AlertDialogDarkTheme : R.style.DefaultDialog)
                .setMessage(getString(R.string.do_you_want_to_remove_user) + " " + user.getEmail());
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<UserWrapper> data = MainApplication.getInstance().getListAccounts();
                // Removal is followed right away by break, so the for-each loop never advances
                // over the changed list.
                for (UserWrapper mail : data) {
                    if (mail.getId() == user.getId()) {
                        data.remove(mail);
                        mail.disAllConnection();
                        break;
                    }
                }
                // Database rows for the account and its messages are removed after the account
                // leaves the in-memory list.
                SQLUtils.deleteUser(user);
                SQLUtils.deleteAllMessage(user);
                adapter.notifyDataSetChanged();
                // The removed account's id, under the key email.connect.task, is posted to the
                // application event bus and through AppUtils.postAllActivity.
                Message msg = createMessenger(Contants.INT_REMOVE_USER);
                Bundle bundle = new Bundle();
                bundle.putLong("email.connect.task", user.getId());
                msg.setData(bundle);
                MainApplication.applicationEventBus.post(msg);
                AppUtils.postAllActivity(msg);
                // If accounts are left, the screen stays open. If none are left, login is started,
                // the service is told there is no email, and this screen closes.
                if (!data.isEmpty()) return;
                Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                startActivity(intent);
                if (mService != null) {
                    mService.setNoEmail(true);
                }
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Button colors can be set only after show, because getButton returns the buttons only
        // once the dialog is shown.
        int color = isDarkTheme ? Color.WHITE : UXUtils.getColorApp(this);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
    }
}
