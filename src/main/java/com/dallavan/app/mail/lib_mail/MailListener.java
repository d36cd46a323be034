/*
 * Callback for success, error and store notification, each carrying T.
 */
package com.dallavan.app.mail.lib_mail;

public interface MailListener<T> {
    void onSuccess(T mail);
    void onError(T e);
    void onStoreNotification(T e);
}
