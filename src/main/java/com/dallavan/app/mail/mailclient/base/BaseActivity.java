/*
 * Base for the app's screens. It runs a fixed setup sequence in onCreate, tracks each live
 * activity in BaseApplication.list under a unique tag, and runs the storage and media permission
 * flow. onCreate picks the permission set for the running Android version, then calls
 * initPermission, builds the fragment manager, registers on its own EventBus and runs initViews,
 * initActions, initLoadData and initListen before tagging and registering the activity; an
 * AllExceptions from any step skips the steps after it. The permission flow starts at start() and
 * ends in onPermissionGranted, or in a settings dialog whose return runs the check again.
 */
package com.dallavan.app.mail.mailclient.base;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.UXUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Iterator;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Shared by every instance and incremented each time an activity sets its tag.
     */
    public static int activityID = 0;
    protected static final String TAG_2 = "BaseActivity";
    public static final int REQUEST_CODE_REQUIRE_PERMISSIONS = 77;
    public static final int REQUEST_CODE_PERMISSION_SETTING = 78;
    public static final int GRANTED = 0;
    public static final int DENIED = 1;
    public static final int BLOCKED_OR_NEVER_ASKED = 2;
    protected static final char CHAR_EXTENTION = '.';
    /**
     * Filled in onCreate before initPermission runs, so subclasses can read it there; start and
     * the check methods rely on it being set.
     */
    protected String[] permissions;

    public EventBus eventBus = new EventBus();
    public View contentView = null;
    public BaseFragmentManager baseFragmentManager = null;

    private String tagName = BaseActivity.class.getName();


    public String getTagName() {
        return this.tagName;
    }

    protected void setTag(String tag) {
        // The suffix is a number no earlier activity took, e.g. "BaseActivity.2" for the third
        // one created, so removeToBase finds this activity alone.
        this.tagName = tag + CHAR_EXTENTION + activityID++;
    }

    public View getContentView() {
        return contentView;
    }

    public BaseFragmentManager getBaseFragmentManager() {
        return baseFragmentManager;
    }

    public void setBaseFragmentManager(BaseFragmentManager baseFragmentManager) {
        this.baseFragmentManager = baseFragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // From Android 13 the granular media read permissions are requested; from Android 11
            // only external storage read; older versions also ask for write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO};
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE};
            } else {
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
            initPermission();
            baseFragmentManager = new BaseFragmentManager(getSupportFragmentManager());
            eventBus.register(this);
            setBaseFragmentManager(baseFragmentManager);
            initViews();
            initActions();
            initLoadData();
            initListen();
            // Tagging and registering come last, so an exception in any earlier init step leaves
            // the activity out of BaseApplication.list.
            setTag(TAG_2);
            addToBase();
        } catch (AllExceptions ex) {
            ex.setContext(this);
            ex.showMessage(ex.getMessage());
        }

    }

    public void addToBase() throws AllExceptions {
        if (!(this.getTagName() == null) || !(this.getTagName().equalsIgnoreCase(""))) {
            BaseApplication.list.add(this);
        }
    }

    public View getView(int id) throws AllExceptions {
        return findViewById(id);
    }

    protected abstract void initViews() throws AllExceptions;

    protected abstract void initActions() throws AllExceptions;

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void initListen() throws AllExceptions {

    }

    protected void initLoadData() throws AllExceptions {
    }


    protected abstract void initPermission() throws AllExceptions;

    /**
     * Sticky and on the main thread: the latest Message posted sticky on this bus is delivered as
     * soon as the activity registers. The body is empty, so subclasses override it to handle
     * events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(Message message) throws AllExceptions {

    }

    /**
     * Removes the first entry whose tag matches, ignoring case; the break right after the remove
     * stops the iterator from advancing over the changed list.
     */
    public void removeToBase(BaseActivity activity) throws AllExceptions {
        Iterator<BaseActivity> act = BaseApplication.list.iterator();
        while (act.hasNext()) {
            BaseActivity b = act.next();
            if (activity.getTagName().equalsIgnoreCase(b.getTagName())) {
                BaseApplication.list.remove(b);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            removeToBase(this);
        } catch (AllExceptions allExceptions) {
            allExceptions.printStackTrace();
        }
        eventBus.unregister(this);
        super.onDestroy();
    }

    public void sendMessenger(int what) {
        showResult(createMessenger(what));
    }

    public Message createMessenger(int what) {
        Message msg = new Message();
        msg.what = what;
        return msg;
    }

    /**
     * Posts the message on the application-wide bus; if AppUtils.postMessenger reports failure, a
     * generic error message is shown instead.
     */
    public void showResult(Message msg) {
        if (!AppUtils.postMessenger(BaseApplication.applicationEventBus, msg)) {
            showMess(getString(R.string.error), false);
        }
    }

    public void showMess(String mess, boolean state) {
        AppUtils.showMessenger(this, mess, state);
    }

    public abstract void onPermissionGranted();

    /**
     * Entry point of the permission flow. Below Android 6 permissions are granted at install, so
     * it goes straight to onPermissionGranted; otherwise it requests only when some permission is
     * missing.
     */
    public void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !checkStoragePermission())
            requestStoragePermission();
        else
            onPermissionGranted();
    }

    public boolean checkStoragePermission() {
        return this.checkStoragePermissions();
    }

    private boolean checkStoragePermissions() {

        // True only if every permission is granted; e.g. READ_MEDIA_IMAGES granted but
        // READ_MEDIA_VIDEO denied gives false.
        boolean ret = true;
        for (String per : permissions) {
            ret &= ActivityCompat.checkSelfPermission(this, per) == PackageManager.PERMISSION_GRANTED;

        }
        return ret;

    }

    public void requestStoragePermission() {

        // The explanation dialog appears only when a rationale is due for every permission.
        // Cancelling it finishes the activity, while the grant button asks the system.
        if (shouldShowRequestPermissions()) {
            AlertDialog.Builder builder = AppUtils.getBuilderAlertDialog(this);
            builder.setTitle(getString(R.string.grantper));
            builder.setMessage(getString(R.string.granttext));
            builder.setCancelable(false);
            builder.setPositiveButton(UXUtils.getColorButtonDialog(this,getString(R.string.grant)), (dialog, which) -> {
                ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        REQUEST_CODE_REQUIRE_PERMISSIONS);
                dialog.dismiss();
            });
            builder.setNegativeButton(UXUtils.getColorButtonDialog(this,getString(android.R.string.cancel)), (dialog, which) -> {
                dialog.dismiss();
                finish();
            });
            builder.create().show();
        } else
            ActivityCompat.requestPermissions(
                    this,
                    permissions,
                    REQUEST_CODE_REQUIRE_PERMISSIONS);
    }

    private boolean shouldShowRequestPermissions() {
        // True only when every permission wants a rationale; getPermissionStatus reads true as a
        // plain denial and false as blocked or never asked.
        boolean ret = true;
        for (String per : permissions) {
            ret &= ActivityCompat.shouldShowRequestPermissionRationale(this, per);
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_REQUIRE_PERMISSIONS) {
            Flog.d(TAG_2, "grantResults.length=" + grantResults.length);
            // The result count must match the field's permissions (the parameter hides it here)
            // and every result must be granted, so an empty result counts as failure.
            if (grantResults.length == this.permissions.length && isGranted(grantResults))
                onPermissionGranted();
            else {
                Toast.makeText(this, R.string.grantfailed, Toast.LENGTH_SHORT).show();
                int status = getPermissionStatus();
                Flog.d(TAG_2, "getPermissionStatus=" + status);
                if (status == BLOCKED_OR_NEVER_ASKED) {      // Neverask=true
                    // show dialog allow in option
                    AlertDialog.Builder builder = AppUtils.getBuilderAlertDialog(this);
                    builder.setTitle(getString(R.string.grantper));
                    builder.setMessage(getString(R.string.grantsettingtext));
                    builder.setCancelable(false);
                    // Opens this app's system settings page; coming back arrives in
                    // onActivityResult with REQUEST_CODE_PERMISSION_SETTING.
                    builder.setPositiveButton(UXUtils.getColorButtonDialog(this,getString(R.string.grant)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_CODE_PERMISSION_SETTING);
                        }
                    });
                    builder.create().show();
                } else {                        // Neverask=false
                    // A plain denial asks again, which may show the explanation dialog first.
                    requestStoragePermission();

                }
            }
        }
    }

    /**
     * On Android 6 and later with some permission missing, returns DENIED if a rationale is due
     * for every permission and BLOCKED_OR_NEVER_ASKED otherwise. Below Android 6, or with all
     * granted, returns GRANTED.
     */
    private int getPermissionStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkStoragePermission()) {
                return shouldShowRequestPermissions() ? DENIED : BLOCKED_OR_NEVER_ASKED;

            }
        }
        return GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Flog.d(TAG_2, "onActivityResult requestCode=" + requestCode);
        // Whatever the user did in settings, start checks again and either proceeds or asks again.
        if (requestCode == REQUEST_CODE_PERMISSION_SETTING) {
            this.start();
        }
    }

    /**
     * Loops over the field's length, so grantResults must have at least that many entries, which
     * onRequestPermissionsResult checks first.
     */
    private boolean isGranted(int[] grantResults) {
        boolean ret = true;
        for (int i = 0; i < permissions.length; i++) {
            ret &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        return ret;
    }


    public void showFragmentByTag(String tag) throws AllExceptions {
        getBaseFragmentManager().showFragmentByTag(tag);
    }
}
