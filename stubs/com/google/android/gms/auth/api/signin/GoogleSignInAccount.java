/*
 * Stand-in for Google sign-in, written for this project (the sign-in service is not rebuilt).
 * The account a sign-in result named: its e-mail and display name; it has no photo.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

public class GoogleSignInAccount {
    private static final String ACCOUNT_TYPE = "com.google";

    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public Account getAccount() {
        return new Account(email, ACCOUNT_TYPE);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
