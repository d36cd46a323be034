/*
 * Stand-in for Google sign-in, written for this project (the sign-in service is not rebuilt).
 * There is no account picker. GoogleSignInClient.getSignInIntent() gives an intent with the
 * action ACTION_SIGN_IN that nothing here handles; whoever plays the picker (a test) answers it
 * with a result intent holding these string extras:
 *   EXTRA_EMAIL         "com.google.android.gms.auth.extra.EMAIL"         the account picked
 *   EXTRA_DISPLAY_NAME  "com.google.android.gms.auth.extra.DISPLAY_NAME"  its display name
 *   EXTRA_TOKEN         "com.google.android.gms.auth.extra.TOKEN"         the OAuth token it carried
 * getSignedInAccountFromIntent succeeds when the result names an account, and keeps its token in
 * memory for GoogleAccountCredential.getToken; otherwise the task fails with an ApiException.
 * Nothing goes to the network.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.extra.EMAIL";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.extra.DISPLAY_NAME";
    public static final String EXTRA_TOKEN = "com.google.android.gms.auth.extra.TOKEN";

    /** Account e-mail to the token its last sign-in carried; lives as long as the process. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** data may be null, as when the picker was cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (TextUtils.isEmpty(email)) {
            return new Task<>(null, new ApiException("No account was picked."));
        }
        String token = data.getStringExtra(EXTRA_TOKEN);
        if (token != null) {
            TOKENS.put(email, token);
        }
        return new Task<>(new GoogleSignInAccount(email, data.getStringExtra(EXTRA_DISPLAY_NAME)), null);
    }

    /** The token the last sign-in of this account carried, or null. */
    public static String getToken(String email) {
        return email == null ? null : TOKENS.get(email);
    }
}
