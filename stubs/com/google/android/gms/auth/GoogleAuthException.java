/*
 * Stand-in for Google sign-in, written for this project (the sign-in service is not rebuilt).
 * An authentication failure: GoogleAccountCredential.getToken throws it when no sign-in result
 * carried a token for the account.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
