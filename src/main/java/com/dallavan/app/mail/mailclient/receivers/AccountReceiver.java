/*
 * Reacts to an account broadcast by reading the accounts AccountManager exposes to this app,
 * logging how many there are and handing the array, tagged with this class's simple name, to
 * AccountsUpdateListener.accountChange.
 */
package com.dallavan.app.mail.mailclient.receivers;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.app.mail.mailclient.AccountsUpdateListener;
import com.dallavan.app.mail.mailclient.utils.Flog;

public class AccountReceiver extends BroadcastReceiver {
    private static final String TAG = AccountReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        AccountManager accountManager = AccountManager.get(context);
        Flog.d(TAG, "size : "+accountManager.getAccounts().length);
        AccountsUpdateListener.accountChange(accountManager.getAccounts(),TAG);
    }
}
