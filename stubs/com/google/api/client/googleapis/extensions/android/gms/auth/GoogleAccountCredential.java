/*
 * Stand-in for the Google API client's account credential, written for this project (the
 * sign-in service is not rebuilt). getToken hands back the token that the last sign-in result
 * carried for the selected account (see GoogleSignIn), else throws a plain GoogleAuthException.
 * Nothing goes to the network.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential {
    private String accountName;

    private GoogleAccountCredential() {
    }

    /** The scopes are not checked: a token stands for whatever its sign-in granted. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        accountName = account == null ? null : account.name;
        return this;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getToken() throws IOException, GoogleAuthException {
        String token = GoogleSignIn.getToken(accountName);
        if (token == null) {
            throw new GoogleAuthException("No token for account " + accountName);
        }
        return token;
    }
}
