/*
 * Stand-in for Google sign-in, written for this project (the sign-in service is not rebuilt).
 * Play services missing or out of date; this stand-in never throws it.
 */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
