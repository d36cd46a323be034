/*
 * Stand-in for Google sign-in, written for this project (the sign-in service is not rebuilt).
 * A failure the user could resolve by starting getIntent() for a result; this stand-in never
 * throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message) {
        this(message, null);
    }

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
