/*
 * Drives an activity's login form. Construction finds the views, sets up click handling for the
 * login button and the two security pickers, and shows or hides the advanced IMAP/SMTP rows from a
 * switch. A login click passes a debounce check, a network check and input validation. Validation
 * stores trimmed values in the mText fields, and modelItemLogin copies them into an ItemLogin for
 * the registered OnLoginListener, so validation must run before the model is built. Security
 * choices are remembered by list position in shared preferences, and dark-theme colors are applied
 * only when changeColors is called.
 */
package com.dallavan.app.mail.mailclient.utils.app;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.dallavan.app.mail.lib_mail.MailUtils;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.model.ItemLogin;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.KeyboardUtil;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;

/**
 * Helper login, manage in this class, help for click button, transitions scene
 */
public class LoginHelper implements View.OnClickListener {
    /**
     * Log tag passed to Flog.
     */
    private static final String TAG = "LoginHelper";
    /**
     * Host activity whose layout must already hold every id looked up in initViews, since the
     * constructor uses those views straight away.
     */
    private AppCompatActivity mActivity;
    private View mVgEmail, mVgHostImap, mVgHostSmtp, mVgUser, mVgPwd, mVgPortImap,
            mVgPortSmtp, mVgSecurityImap, mVgSecuritySmtp, mVgAdvanceSettings, mSceneLogin,mBtnLogin;
    private EditText mEdEmail, mEdHostImap, mEdHostSmtp, mEdUser, mEdPwd, mEdPortImap, mEdPortSmtp;
    private TextView mTvSecurityImap, mTvSecuritySmtp;
    private SwitchCompat mSwitchSettings;
    private Resources mResources = null;
    /**
     * Elapsed-realtime stamp of the last accepted click, starting at 0; onClick compares new
     * clicks against it to drop double taps.
     */
    private long mLastClickTime = 0L;
    /**
     * Filled by isInputValid and read by modelItemLogin; the advanced ones are null whenever
     * resetAdvancedSettings has run since the last validation.
     */
    private String mTextEmail, mTextHostnameImap, mTextHostnameSmtp, mTextPortImap, mTextPortSmtp,
            mTextSecurityImap, mTextSecuritySmtp, mTextUsername, mTextPwd;
    /**
     * Null until setListener is called; a valid login click then skips the callback but still
     * hides the keyboard.
     */
    private OnLoginListener mListener = null;

    /**
     * Views must be found before listeners are set, and the last call syncs the advanced rows with
     * the switch's starting state, clearing stored advanced values if it starts off.
     */
    public LoginHelper(AppCompatActivity activity) {
        mActivity = activity;
        mResources = activity.getResources();
        initViews();
        setClicks();
        showSettingAdvance(mSwitchSettings.isChecked());

    }


    private void setClicks() {
        mTvSecurityImap.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mTvSecuritySmtp.setOnClickListener(this);
        mSwitchSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The parameter is overwritten by reading the switch itself; both give the same
                // checked state.
                isChecked = mSwitchSettings.isChecked();
                showSettingAdvance(isChecked);
            }
        });
    }

    /**
     * Show or hide all advanced settings, resetting them when hidden
     */
    private void showSettingAdvance(boolean isChecked) {
        // Clearing on hide means a later login without advanced settings carries null hosts and
        // ports rather than values left from an earlier validation.
        if (!isChecked) resetAdvancedSettings();
        // GONE rather than INVISIBLE, so hidden rows take no layout space; the email and password
        // groups are never touched here.
        int state = isChecked ? View.VISIBLE : View.GONE;
        mVgHostImap.setVisibility(state);
        mVgHostSmtp.setVisibility(state);
        mVgUser.setVisibility(state);
        mVgPortImap.setVisibility(state);
        mVgPortSmtp.setVisibility(state);
        mVgSecurityImap.setVisibility(state);
        mVgSecuritySmtp.setVisibility(state);

    }

    /**
     * Show or hide the advanced settings switch group
     *
     * @param isChecked true to show it, false to hide it along with the advanced settings
     */
    public void displayButtonAdvance(boolean isChecked) {

        // Hiding the group forces the rows hidden; showing it lets the rows follow the switch, so
        // a checked switch shows them and an unchecked one keeps them hidden.
        if (!isChecked)
            showSettingAdvance(false);
        else
            showSettingAdvance(mSwitchSettings.isChecked());

        mVgAdvanceSettings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    private void initViews() {
        // The scene and the button are toggled together by setVisibility.
        mSceneLogin = mActivity.findViewById(R.id.scene_login);
        mBtnLogin = mActivity.findViewById(R.id.btn_login);
        //component root
        mVgEmail = mActivity.findViewById(R.id.viewgroup_email);
        mVgHostImap = mActivity.findViewById(R.id.viewgroup_hostname_imap);
        mVgHostSmtp = mActivity.findViewById(R.id.viewgroup_hostname_smtp);

        mVgUser = mActivity.findViewById(R.id.viewgroup_username);
        mVgPwd = mActivity.findViewById(R.id.viewgroup_password);
        mVgPortImap = mActivity.findViewById(R.id.viewgroup_port_imap);
        mVgPortSmtp = mActivity.findViewById(R.id.viewgroup_port_smtp);
        mVgSecurityImap = mActivity.findViewById(R.id.viewgroup_security_imap);
        mVgSecuritySmtp = mActivity.findViewById(R.id.viewgroup_security_smtp);
        mVgAdvanceSettings = mActivity.findViewById(R.id.viewgroup_advanced_settings);


        mSwitchSettings = mActivity.findViewById(R.id.sw_advanced_settings);
        //edittext
        mEdEmail = mActivity.findViewById(R.id.ed_email);
        mEdHostImap = mActivity.findViewById(R.id.ed_hostname_imap);
        mEdHostSmtp = mActivity.findViewById(R.id.ed_hostname_smtp);
        mEdUser = mActivity.findViewById(R.id.ed_username);
        mEdPwd = mActivity.findViewById(R.id.ed_password);
        mEdPortImap = mActivity.findViewById(R.id.ed_port_imap);
        mEdPortSmtp = mActivity.findViewById(R.id.ed_port_smtp);
        mTvSecurityImap = mActivity.findViewById(R.id.tv_choice_security_imap);
        mTvSecuritySmtp = mActivity.findViewById(R.id.tv_choice_security_smtp);


        // Tints the inputs and the switch in one call; the two security text views are not passed.
        UXUtils.applyColor(mActivity,mEdEmail,mEdHostImap,mEdUser,mEdPwd,mEdPortImap,mEdHostSmtp,mEdPortSmtp,mSwitchSettings);
    }

    @Override
    public void onClick(View view) {
        // Debounce: if the threshold were 500 ms, a click at 10000 ms followed by one at 10300 ms
        // is dropped, and because the stamp is not updated for it, a click at 10600 ms passes.
        if (SystemClock.elapsedRealtime() - mLastClickTime < Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS) return;
        // The stamp moves for every accepted click, including ones that later fail the network or
        // input checks.
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.btn_login:
                // Without a network only the dialog is shown, and validation does not run.
                if (!AppUtils.connectedNetwork(mActivity))
                    UXUtils.showSimpleDialog(mActivity, mResources.getString(R.string.network), mResources.getString(R.string.msg_network));
                else {
                    // Breaking here leaves the keyboard open so the user can correct the input
                    // shown in the dialog.
                    if (!isInputValid()) break;
                    if (mListener != null) {
                        Flog.d(TAG, "mail_final: login");
                        mListener.onLogin(modelItemLogin());

                    }
                    KeyboardUtil.hideKeyboard(mActivity);
                }
                break;
            case R.id.tv_choice_security_imap:
                // The same key is used to restore the checked position and to save the new one.
                displayDialogSingleChoice(mTvSecurityImap, "PREF_LOGIN_SECURITY_IMAP_MODE_POSITION");
                break;
            case R.id.tv_choice_security_smtp:
                displayDialogSingleChoice(mTvSecuritySmtp, "PREF_LOGIN_SECURITY_SMTP_MODE_POSITION");
                break;
        }
    }

    /**
     * create login model from the validated input
     *
     * @return {@link ItemLogin }
     */
    private ItemLogin modelItemLogin() {
        ItemLogin itemLogin = new ItemLogin();
        itemLogin.email = mTextEmail;
        itemLogin.hostImap = mTextHostnameImap;
        itemLogin.user = mTextUsername;
        itemLogin.pwd = mTextPwd;
        itemLogin.portImap = mTextPortImap;
        itemLogin.securityImap = mTextSecurityImap;
        itemLogin.portSmtp = mTextPortSmtp;
        itemLogin.hostSmtp = mTextHostnameSmtp;
        itemLogin.securitySmtp = mTextSecuritySmtp;
        return itemLogin;
    }

    /**
     * check input
     *
     * @return true if pass all
     */
    private boolean isInputValid() {
        // Email and password are read raw; only the email is trimmed before it is stored.
        String email = mEdEmail.getText().toString();
        String pwd = mEdPwd.getText().toString();
        // Emptiness is tested before trimming, so an email of only spaces passes this check and is
        // left to isAddressValid.
        if (email.equals("") || pwd.equals("")) {
            UXUtils.showSimpleDialog(mActivity, mResources.getString(R.string.login), mResources.getString(R.string.username_or_password_is_empty));
            return false;
        } else if (!MailUtils.isAddressValid(email)) {
            UXUtils.showSimpleDialog(mActivity, mResources.getString(R.string.login), mResources.getString(R.string.email_address_is_invalid));
            return false;
        } else {
            // The switch counts only where displayButtonAdvance shows its group.
            boolean isAdvanceSettings = mSwitchSettings.isChecked() && mVgAdvanceSettings.getVisibility() == View.VISIBLE;
            Flog.d(TAG, "isAdvanceSettings=" + isAdvanceSettings);
            if (isAdvanceSettings) {
                String hostname = mEdHostImap.getText().toString();
                String hostSmtp = mEdHostSmtp.getText().toString();
                // Only the two hostnames are required; username, ports and security may be empty.
                if (hostname.equals("") || hostSmtp.equals("")) {
                    UXUtils.showSimpleDialog(mActivity, mResources.getString(R.string.login), mResources.getString(R.string.hostname_is_empty));
                    return false;
                }
                mTextHostnameImap = hostname.trim();
                mTextHostnameSmtp = mEdHostSmtp.getText().toString().trim();
                mTextUsername = mEdUser.getText().toString().trim();

                // empty ports fall back to the hint value
                String portImap = mEdPortImap.getText().toString().trim();
                // Text is trimmed before the empty test, so a field of only spaces counts as
                // empty; with a hint of 993 and no text, the port becomes "993".
                mTextPortImap = portImap.equals("") ? mEdPortImap.getHint().toString().trim() : portImap;
                String portSmtp = mEdPortSmtp.getText().toString().trim();
                mTextPortSmtp = portSmtp.equals("") ? mEdPortSmtp.getHint().toString().trim() : portSmtp;
                // Security is stored as the shown label, such as "SSL", or the localized none or
                // auto text.
                mTextSecurityImap = mTvSecurityImap.getText().toString().trim();
                mTextSecuritySmtp = mTvSecuritySmtp.getText().toString().trim();
            }
            mTextEmail = email.trim();// format
            // The password is kept exactly as typed, surrounding spaces included.
            mTextPwd = pwd;
            debugInput(false);
            return true;
        }
    }

    private void debugInput(boolean isDebug) {
        // Logs only when called with true; the password is shown as *** or null, never its text.
        if (!isDebug) return;
        Flog.d(TAG, "Input email=" + mTextEmail);
        Flog.d(TAG, "_____ pwd=" + (mTextPwd == null ? null : "***"));
        Flog.d(TAG, "_____ hostImap=" + mTextHostnameImap);
        Flog.d(TAG, "_____ email=" + mTextUsername);
        Flog.d(TAG, "_____ portImap=" + mTextPortImap);
        Flog.d(TAG, "_____ securityImap=" + mTextSecurityImap);
    }

    /**
     * Show the security choices and save the selected position
     *
     * @param key for save position to detect
     */
    private void displayDialogSingleChoice(final TextView textView, final String key) {
        // Position 0, the default, is the first item, the none label.
        int checkedItem = SharedPrefUtil.getInstance().getInt(key, 0);
        // Saved positions index into this array, so its order must stay stable across calls.
        final String[] items = {mActivity.getString(R.string.none), mActivity.getString(R.string.auto), "SSL", "TLS"};
        AppUtils.getBuilderAlertDialog(mActivity).setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The position is saved before the dialog closes, and the label is set to the
                // chosen item's text, which isInputValid later reads.
                SharedPrefUtil.getInstance().putInt(key, i);
                dialog.dismiss();
                textView.setText(items[i]);
            }
        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Listener Register interface, for callback login
     */
    public LoginHelper setListener(OnLoginListener listener) {
        // Returns this so a call can be chained onto the constructor.
        mListener = listener;
        return this;
    }

    /**
     * Only the stored values are cleared, not the edit fields, so text typed earlier reappears
     * when the switch is turned on and is read again at the next validation.
     */
    private void resetAdvancedSettings() {
        mTextHostnameImap = null;
        mTextUsername = null;
        mTextPortImap = null;
        mTextSecurityImap = null;
        mTextHostnameSmtp = null;
        mTextPortSmtp = null;
        mTextSecuritySmtp = null;
    }
    /**
     * Showing the form clears earlier input and opens the keyboard on the email field; hiding
     * closes it.
     */
    public void setVisibility(boolean shouldShow){
        int state = shouldShow? View.VISIBLE:View.GONE;
        mBtnLogin.setVisibility(state);
        mSceneLogin.setVisibility(state);
        if (shouldShow) {
            resetInput();
            KeyboardUtil.showKeyboard(mActivity,mEdEmail);
        }else{
            KeyboardUtil.hideKeyboard(mActivity,mEdEmail);
        }
    }
    private void resetInput() {
        mEdEmail.setText("");
        mEdUser.setText("");
        mEdPwd.setText("");
        mEdHostImap.setText("");
        mEdPortImap.setText("");
        mEdHostSmtp.setText("");
        mEdPortSmtp.setText("");
        // Resets the saved IMAP position so the picker next opens on the first item, matching the
        // label set below.
        SharedPrefUtil.getInstance().putInt("PREF_LOGIN_SECURITY_IMAP_MODE_POSITION", 0);

        mTvSecuritySmtp.setText(mActivity.getString(R.string.none));
        mTvSecurityImap.setText(mActivity.getString(R.string.none));
    }

    /**
     * Change colors text color
     */
    public void changeColors() {
        // The theme comes from a stored preference; when it is not dark, nothing is recolored and
        // earlier colors are not reverted.
        boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
        if (isDarkTheme) {
            EditText[] array = {mEdEmail, mEdHostImap, mEdUser, mEdPwd, mEdPortImap, mEdHostSmtp, mEdPortSmtp};
            for (EditText editText : array) {
                editText.setTextColor(Color.WHITE);
                editText.setHintTextColor(Color.GRAY);
                UXUtils.setCursorDrawableColor(editText, Color.WHITE);
                UXUtils.setUnderlineColorEdittext(editText, Color.WHITE);
                // getCompoundDrawables returns four slots, one per side, with null for sides that
                // have no drawable, hence the check.
                for (Drawable drawable : editText.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
                    }
                }

            }
            UXUtils.setColorWitchCompat(mSwitchSettings, Color.WHITE);
            mTvSecurityImap.setTextColor(Color.WHITE);
            mTvSecuritySmtp.setTextColor(Color.WHITE);
        }
    }

    /**
     * Listener, trigger call login
     */
    public interface OnLoginListener {
        /**
         * Receives the model built from the validated form when a login click passes every check.
         */
        void onLogin(ItemLogin item);
    }

}
