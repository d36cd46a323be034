/*
 * Stand-in for Google sign-in, written for this project (the sign-in service is not rebuilt).
 * Hands out the sign-in intent that a run answers with the account picked (see GoogleSignIn for
 * the extras); signing out has nothing to clear and succeeds at once.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        return new Task<>(null, null);
    }
}
