/*
 * Stand-in for Google sign-in, written for this project (the sign-in service is not rebuilt).
 * An OAuth scope, named by its URI.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
