/*
 * Gates an abstract activity behind the storage and boot permissions in the permissions array,
 * calling the subclass's onPermissionGranted once they are held. Every onStart runs start, which
 * on API 23 and up checks the permissions and otherwise goes straight to the callback. A missing
 * permission leads to a rationale dialog or the system prompt, and onRequestPermissionsResult then
 * calls the callback, asks again, or offers the app settings screen. Returning from settings runs
 * start again, so the check repeats until the permissions are held or the user cancels the
 * rationale dialog, which finishes the activity.
 */
package com.dallavan.app.mail.mailclient.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AlertDialog;
import android.widget.Toast;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.UXUtils;
import com.dallavan.core.StartActivity;

public abstract class GrantActivity extends StartActivity {
    /**
     * Status codes from getPermissionStatus; only BLOCKED_OR_NEVER_ASKED is compared against,
     * which selects the settings dialog.
     */
    public static final int GRANTED = 0;
    public static final int DENIED = 1;
    public static final int BLOCKED_OR_NEVER_ASKED = 2;
    /**
     * The request code tags the runtime prompt so onRequestPermissionsResult can match it; the
     * settings code is matched in onActivityResult.
     */
    public static final int REQUEST_CODE_REQUIRE_PERMISSIONS = 77;
    public static final int REQUEST_CODE_PERMISSION_SETTING = 78;
    private static final String TAG = "GrantActivity";
    /**
     * Shared by the check, the rationale test, the request and isGranted, so a permission added
     * here takes part in all of them.
     */
    private String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android
            .Manifest.permission.RECEIVE_BOOT_COMPLETED, android.Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Flog.d(TAG, "oncreate123 grant");
        super.onCreate(savedInstanceState);
    }

    /**
     * Below API 23 permissions are granted at install, so the callback runs directly; since
     * onStart calls this, onPermissionGranted runs again on every onStart while the permissions
     * are held.
     */
    private void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkStoragePermission()) {
            requestStoragePermission();
        } else {
            onPermissionGranted();
        }
    }

    public boolean checkStoragePermission() {
        return checkStoragePermissions();
    }

    private boolean checkStoragePermissions() {
        // Starts true and is ANDed per permission, so any single missing permission makes the
        // result false.
        boolean isGrantable = true;
        for (String s : permissions) {
            isGrantable &= ActivityCompat.checkSelfPermission(this, s) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        return isGrantable;
    }

    public void requestStoragePermission() {
        // The explanation dialog appears only if a rationale is wanted for every permission not
        // yet held. Otherwise the system prompt is shown directly.
        if (shouldShowRequestPermissions()) {
            AlertDialog.Builder builder = AppUtils.getBuilderAlertDialog(this);
            builder.setTitle(getString(R.string.grantper));
            builder.setMessage(getString(R.string.granttext));
            builder.setCancelable(false);
            builder.setPositiveButton(UXUtils.getColorButtonDialog(this, getString(R.string.grant)), new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(GrantActivity.this, permissions,
                                    REQUEST_CODE_REQUIRE_PERMISSIONS);
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(UXUtils.getColorButtonDialog(this, getString(R.string.cancel)), new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Finishing here leaves onPermissionGranted uncalled.
                            finish();
                        }
                    });
            builder.create().show();
        } else {
            // Reached on a first request or when some permission is blocked; a blocked one comes
            // back denied and the result handler then offers the settings screen.
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_REQUIRE_PERMISSIONS);
        }
    }

    /**
     * Becomes false as soon as any permission not yet held has no rationale flag, for example one
     * that was never asked or was set to not ask again. A held one, such as the boot permission
     * granted at install, wants no rationale and is skipped.
     */
    private boolean shouldShowRequestPermissions() {
        boolean showRequest = true;
        for (String s : permissions) {
            if (ActivityCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                showRequest &= ActivityCompat.shouldShowRequestPermissionRationale(this, s);
            }
        }
        return showRequest;
    }

    /**
     * Called by start when nothing is missing and by the result handler after a full grant.
     */
    public abstract void onPermissionGranted();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_REQUIRE_PERMISSIONS) {
            Flog.d(TAG, "grantResults.length=" + grantResults.length);
            // The result must have one entry per requested permission and all granted; an empty
            // result counts as a denial and takes the else branch.
            if (grantResults.length == permissions.length && isGranted(grantResults)) {
                onPermissionGranted();
            } else {
                Toast.makeText(this, R.string.grantfailed, Toast.LENGTH_SHORT).show();
                // The status is read again after the denial. If any permission still missing
                // lacks a rationale, the user can only grant it from the app settings screen.
                int status = getPermissionStatus();
                Flog.d(TAG, "getPermissionStatus=" + status);
                // For example, denying once leaves the rationale flag set, giving DENIED and a new
                // request through the rationale dialog; denying with do-not-ask-again clears it,
                // giving this branch.
                if (status == BLOCKED_OR_NEVER_ASKED) {
                    AlertDialog.Builder builder = AppUtils.getBuilderAlertDialog(this);
                    builder.setTitle(getString(R.string.grantper));
                    builder.setMessage(getString(R.string.grantsettingtext));
                    // With no negative button and no cancel, the settings button is the only way
                    // to leave this dialog.
                    builder.setCancelable(false);
                    builder.setPositiveButton(UXUtils.getColorButtonDialog(this, getString(R.string.grant)), new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings
                                            .ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The package URI opens the details page of this app rather
                                    // than the general app list.
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    // Returns to onActivityResult with the settings code, which
                                    // restarts the check.
                                    startActivityForResult(intent, REQUEST_CODE_PERMISSION_SETTING);
                                }
                            });
                    builder.create().show();
                } else {
                    requestStoragePermission();
                }
            }
        }
    }

    /**
     * Returns GRANTED below API 23 or when all are held. Returns DENIED when a rationale is wanted
     * for every permission not held, and BLOCKED_OR_NEVER_ASKED otherwise.
     */
    private int getPermissionStatus() {
        // True when the platform uses runtime permissions and at least one is missing.
        boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkStoragePermission();
        if (result) {
            if (!shouldShowRequestPermissions()) {
                return BLOCKED_OR_NEVER_ASKED;
            }
            return DENIED;
        }
        return GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Flog.d(TAG, "onActivityResult requestCode=" + requestCode);
        if (requestCode == GrantActivity.REQUEST_CODE_PERMISSION_SETTING) {
            // The settings screen reports no grant result, so the permissions are checked again
            // from scratch.
            start();
        }
    }

    private boolean isGranted(@NonNull int[] grantResults) {
        try {
            boolean isGranted = true;
            // Iterates by the field's length; an index past the end of grantResults is caught
            // below and reported as not granted.
            for (int i = 0; i < permissions.length; i++) {
                isGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            return isGranted;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running the check on each start also covers a return from the background after
        // permissions were revoked.
        start();
    }
}
