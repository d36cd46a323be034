/*
 * Lets the user pick one of four colour themes (light, dark, green, purple) and records the choice
 * in shared preferences and in SettingActivity. A preference flag records that a theme was chosen
 * before. An intent extra stored under the same key tells whether the screen was opened with that
 * extra set, and the two together decide the flow. When launched without the extra, choosing a
 * theme sets the flag and moves on to SplashActivity, and if the flag is already set the screen
 * forwards there at once. When launched with the extra, choosing a theme returns RESULT_OK to the
 * caller.
 */
package com.dallavan.app.mail.mailclient.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.FirebaseHelper;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;
import com.dallavan.core.BUtils;

public class SelectThemeActivity extends AppCompatActivity {
    private final static String TAG = "SelectThemeActivity";
    /**
     * Read from preferences in onCreate and set to true by selectTheme on a launch without the
     * extra; it decides whether the banner ad loads and how back is handled.
     */
    private boolean isInited = false;
    private TextView mTvTittle;
    /**
     * True when there is no intent or its boolean extra is absent or false; only a true extra
     * makes this false.
     */
    private boolean isStartFromApp = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_theme);
        isInited = SharedPrefUtil.getInstance().getBoolean("EXTRA_INIT_SELECT_THEME_ACT", false);
        isStartFromApp = getIntent() == null || !getIntent().getBooleanExtra("EXTRA_INIT_SELECT_THEME_ACT", false);
        init();

        // Runs after init, so views, listeners and the ad are already set up when a returning user
        // is forwarded, and the screen event below is still logged.
        if (isInited && isStartFromApp) {
            openSplashActivity();
        }
        FirebaseHelper.logEvent("on_screen_select_theme");
    }

    private void openSplashActivity() {
        // finish only marks the activity to close, so the startActivity call on the next line
        // still runs from this context.
        finish();
        startActivity(new Intent(this, SplashActivity.class));
    }

    private void init() {
        mTvTittle = findViewById(R.id.tv_title);
        // No banner is loaded before any theme has been saved.
        if (isInited)
            BUtils.loadBannerAd(this,
                    findViewById(R.id.ads),
                    getString(R.string.smart_banner_ad_id));

        findViewById(R.id.iv_back).setOnClickListener(view -> onBackPressed());
        int colorApp = UXUtils.getColorApp(this);

        mTvTittle.setVisibility(View.GONE);
        // Each tap only tints its own row's check and label, then selectTheme leaves the screen
        // straight away.
        findViewById(R.id.theme_light).setOnClickListener(view -> {

                    ((ImageView) findViewById(R.id.iv_check_light)).setColorFilter(colorApp, PorterDuff.Mode.SRC_IN);
                    ((TextView) findViewById(R.id.tv_light)).setTextColor(colorApp);
                    mTvTittle.setTextColor(Color.BLACK);
                    selectTheme(Contants.THEME_STYLE_LIGHT);
                    FirebaseHelper.logEvent("on_select_theme_light");
                }
        );
        findViewById(R.id.theme_dark).setOnClickListener(view -> {
                    ((ImageView) findViewById(R.id.iv_check_dark)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    ((TextView) findViewById(R.id.tv_dark)).setTextColor(Color.WHITE);
                    mTvTittle.setTextColor(Color.WHITE);
                    // Only the dark choice also changes the navigation bar colour.
                    UXUtils.setColorNavigationBar(this, getResources().getColor(R.color.colorThemeDarkLighter));
                    selectTheme(Contants.THEME_STYLE_DARK);
                    FirebaseHelper.logEvent("on_select_theme_dark");
                }
        );
        findViewById(R.id.theme_green).setOnClickListener(view -> {
                    ((ImageView) findViewById(R.id.iv_check_green)).setColorFilter(colorApp, PorterDuff.Mode.SRC_IN);
                    ((TextView) findViewById(R.id.tv_green)).setTextColor(colorApp);
                    mTvTittle.setTextColor(Color.BLACK);
                    selectTheme(Contants.THEME_STYLE_GREEN);
                    FirebaseHelper.logEvent("on_select_theme_green");
                }
        );
        findViewById(R.id.theme_purple).setOnClickListener(view -> {
                    ((ImageView) findViewById(R.id.iv_check_purple)).setColorFilter(colorApp, PorterDuff.Mode.SRC_IN);
                    ((TextView) findViewById(R.id.tv_purple)).setTextColor(colorApp);
                    mTvTittle.setTextColor(Color.BLACK);
                    selectTheme(Contants.THEME_STYLE_PURPLE);
                    FirebaseHelper.logEvent("on_select_theme_purple");
                }
        );

        // A missing preference gives 0, which falls to the default branch below, so the light row
        // is highlighted unless one of the other theme constants was stored.
        int typeSelected = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0);
        ImageView iconTint;
        TextView tvTint;
        switch (typeSelected) {
            case Contants.THEME_STYLE_DARK:
                iconTint = findViewById(R.id.iv_check_dark);
                tvTint = findViewById(R.id.tv_dark);
                break;
            case Contants.THEME_STYLE_GREEN:
                iconTint = findViewById(R.id.iv_check_green);
                tvTint = findViewById(R.id.tv_green);
                break;
            case Contants.THEME_STYLE_PURPLE:
                iconTint = findViewById(R.id.iv_check_purple);
                tvTint = findViewById(R.id.tv_purple);
                break;
            default:
                iconTint = findViewById(R.id.iv_check_light);
                tvTint = findViewById(R.id.tv_light);
                break;
        }

        // Highlights the saved theme's row along with the toolbar; for example a stored dark value
        // passes iv_check_dark and tv_dark.
        UXUtils.applyColor(this, findViewById(R.id.toolbar), iconTint, tvTint);
    }

    private void selectTheme(int type) {
        Flog.d(TAG, "getIntent()=" + getIntent() + "_started=" + isStartFromApp);
        // Updates the style field shared with SettingActivity, persists settings there, then
        // stores the raw type under the key that init and AddressAdapter read back.
        SettingActivity.currentStyle = type;
        SettingActivity.saveSetting(this);
        SharedPrefUtil.getInstance().putInt("EXTRA_THEME_STYLE_SELECTED", type);
        // On a launch without the extra the flag is set before leaving, so the next such launch
        // forwards straight to SplashActivity.
        if (isStartFromApp) {
            SharedPrefUtil.getInstance().putBoolean("EXTRA_INIT_SELECT_THEME_ACT", true);
            openSplashActivity();
        } else {
            // The result is set before onBackPressed so the caller receives it when this activity
            // finishes.
            setResult(RESULT_OK);
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Before any theme has been saved, back closes the screen with finish instead of the
        // default handling.
        if (!isInited) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
