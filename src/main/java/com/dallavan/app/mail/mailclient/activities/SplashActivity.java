/*
 * Splash screen that tints itself with the app colour, prepares ad loading, asks for storage or
 * media read permission, then binds LoadingService and routes the user onward. Control moves in
 * one direction: onCreate requests permissions, and a granted result binds the service. The
 * connection callback opens LoginActivity when the service reports no email, or the main screen
 * otherwise, and finishes the splash either way. A refused request shows a dialog that cannot be
 * cancelled; it either asks again or opens this app's system settings page, and coming back from
 * settings requests the permissions again.
 */
package com.dallavan.app.mail.mailclient.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.service.LoadingService;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.ColorUtils;
import com.dallavan.app.mail.mailclient.utils.FirebaseHelper;
import com.dallavan.app.mail.mailclient.utils.UXUtils;
import com.dallavan.core.PreloadNativeAdsList;
import com.dallavan.core.adv2.AdmobManager;
import com.tbruyelle.rxpermissions3.RxPermissions;

public class SplashActivity extends AppCompatActivity {
    /**
     * Set only from the binder in onServiceConnected; it stays null until the service connects.
     */
    public LoadingService mService = null;
    /**
     * Checked in onDestroy to decide whether to unbind the service.
     */
    private boolean mBound = false;
    private RxPermissions rxPermissions;
    private AlertDialog settingAlertDialog;

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LoadingService.LocalBinder binder = (LoadingService.LocalBinder) service;
            mService = binder.getService();
            // Picks the next screen from the service state; both branches finish the splash so
            // back does not return here.
            if (mService.isNoEmail()) {
                MainApplication.getInstance().start();
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                mBound = true;
            } else {
                LoginActivity.openMainActivity(SplashActivity.this);
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Registered as a field initialiser, since the activity result API needs registration before
     * the activity is started; whatever the settings screen returns, permissions are asked for
     * again.
     */
    private final ActivityResultLauncher<Intent> settingPermissionRL = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), it -> requestStoragePermission());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        changeColors();
        rxPermissions = new RxPermissions(this);
        requestStoragePermission();

        // Built only while no instance exists; later launches reuse the existing manager and just
        // call load.
        if (AdmobManager.getInstance() == null) {
            new AdmobManager.AdmobBuilder(getApplication())
                    .hasAppOpenAd(false)
                    .withInterstitialId(getString(R.string.full_admob))
                    .withNativeId(getString(R.string.ad_native_id))
                    .withAdIntervalTime(20)
                    .build();
        }
        AdmobManager.getInstance().load();
        // Native ads are preloaded only while fewer than two are held.
        if (PreloadNativeAdsList.getInstance().size() < 2)
            PreloadNativeAdsList.getInstance().loadAds(this, 2, null);
        FirebaseHelper.logEvent("on_screen_splash");
    }

    private void requestStoragePermission() {
        // This default set is used on releases before Android 11.
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

        // Android 13 and later ask for the per-type media permissions; Android 11 and 12 ask for
        // read access only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{"android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11, API 30
            permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        }

        // requestEachCombined merges the results for every name into one Permission, so granted is
        // true only when the whole array was granted.
        rxPermissions.requestEachCombined(permissions)
                .subscribe(permission -> {
                    if (permission.granted) {
                        onPermissionGranted();
                    } else {
                        // Keeps a second dialog from stacking over one that is already shown.
                        if (settingAlertDialog != null && settingAlertDialog.isShowing())
                            return;

                        settingAlertDialog = AppUtils.getBuilderAlertDialog(this).setTitle(getString(R.string.grantper))
                                .setMessage(getString(R.string.grantsettingtext))
                                .setCancelable(false)
                                .setPositiveButton(UXUtils.getColorButtonDialog(this, getString(R.string.grant)), (dialogInterface, i) -> {
                                    // If the rationale may still be shown, the system prompt can
                                    // appear again; otherwise the user must grant access in the
                                    // app details settings opened for this package.
                                    if (permission.shouldShowRequestPermissionRationale) {
                                        requestStoragePermission();
                                    } else {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        try {
                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                            settingPermissionRL.launch(intent);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                            settingPermissionRL.launch(intent);
                                        }
                                    }
                                    dialogInterface.dismiss();
                                }).create();
                        settingAlertDialog.show();
                    }
                });
    }

    private void changeColors() {
        int colorApp = UXUtils.getColorApp(this);
        findViewById(R.id.iv_splashscreen).setBackgroundColor(colorApp);
        ColorUtils.setTintStatusBarApp(this, colorApp);
        UXUtils.setThemeNavigationBar(this);
    }

    private void onPermissionGranted() {
        Intent intent = new Intent(this, LoadingService.class);
        // BIND_AUTO_CREATE creates the service if needed; routing continues in onServiceConnected.
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when the mBound flag was set.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }
}
