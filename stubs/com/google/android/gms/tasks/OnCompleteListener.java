/*
 * Stand-in for Google sign-in tasks, written for this project (the sign-in service is not
 * rebuilt). Told when a Task has finished.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
