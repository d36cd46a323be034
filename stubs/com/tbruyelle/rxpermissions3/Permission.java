// Replacement for the rxpermissions3 library's Permission, written for this project.
package com.tbruyelle.rxpermissions3;

/**
 * The combined answer to one permission request.
 */
public class Permission {
    /** True only when every requested permission is granted. */
    public final boolean granted;
    /** True when the system would still show its prompt for at least one denied permission. */
    public final boolean shouldShowRequestPermissionRationale;

    Permission(boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
