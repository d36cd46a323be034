// Part of the replacement for the rxpermissions3 library, written for this project.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * A fragment without a view that makes the system permission requests and receives their
 * results. Public with an empty constructor so that the fragment manager can restore it.
 */
public class RxPermissionsFragment extends Fragment {
    interface Callback {
        void onResult(Permission permission);
    }

    private final SparseArray<String[]> mPermissions = new SparseArray<>();
    private final SparseArray<Callback> mCallbacks = new SparseArray<>();
    private int mNextRequestCode = 1;

    void request(String[] permissions, Callback callback) {
        if (allGranted(permissions, null, null)) {
            callback.onResult(new Permission(true, false));
            return;
        }
        int requestCode = mNextRequestCode++;
        mPermissions.put(requestCode, permissions);
        mCallbacks.put(requestCode, callback);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Callback callback = mCallbacks.get(requestCode);
        if (callback == null) return;
        String[] asked = mPermissions.get(requestCode);
        mCallbacks.remove(requestCode);
        mPermissions.remove(requestCode);
        boolean granted = allGranted(asked, permissions, grantResults);
        boolean rationale = false;
        if (!granted) {
            for (String permission : asked) {
                if (!isGranted(permission, permissions, grantResults) && shouldShowRequestPermissionRationale(permission)) {
                    rationale = true;
                }
            }
        }
        callback.onResult(new Permission(granted, rationale));
    }

    private boolean allGranted(String[] asked, String[] permissions, int[] grantResults) {
        for (String permission : asked) {
            if (!isGranted(permission, permissions, grantResults)) return false;
        }
        return true;
    }

    /**
     * Granted when the result says so or the permission is held now. A cancelled request comes
     * back with empty arrays.
     */
    private boolean isGranted(String permission, String[] permissions, int[] grantResults) {
        if (permissions != null) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (permission.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
