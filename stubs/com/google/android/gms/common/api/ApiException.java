/*
 * Stand-in for Google sign-in, written for this project (the sign-in service is not rebuilt).
 * The failure of a sign-in task: the result named no account.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
