/*
 * Stand-in for Google sign-in, written for this project (the sign-in service is not rebuilt).
 * A failure the user could resolve; this stand-in never throws it.
 */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
