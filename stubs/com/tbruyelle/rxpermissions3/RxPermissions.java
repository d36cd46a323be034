// Replacement for the rxpermissions3 library's RxPermissions, written for this project.
package com.tbruyelle.rxpermissions3;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.rxjava3.core.Observable;

/**
 * Asks for runtime permissions through a headless fragment added to the given activity or
 * fragment. Each subscription asks once and receives one combined result on the main thread; it
 * never errors. Permissions that are all granted already are answered at once without asking.
 */
public class RxPermissions {
    private static final String TAG = "RxPermissions";

    private final RxPermissionsFragment mFragment;

    public RxPermissions(FragmentActivity activity) {
        mFragment = findOrAdd(activity.getSupportFragmentManager());
    }

    public RxPermissions(Fragment fragment) {
        mFragment = findOrAdd(fragment.getChildFragmentManager());
    }

    private static RxPermissionsFragment findOrAdd(FragmentManager fm) {
        RxPermissionsFragment fragment = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            // Added at once so that it is attached before the first request.
            fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }

    public Observable<Permission> requestEachCombined(String... permissions) {
        return Observable.create(emitter -> mFragment.request(permissions, permission -> {
            if (!emitter.isDisposed()) {
                emitter.onNext(permission);
                emitter.onComplete();
            }
        }));
    }

    public Observable<Boolean> request(String... permissions) {
        return requestEachCombined(permissions).map(permission -> permission.granted);
    }
}
