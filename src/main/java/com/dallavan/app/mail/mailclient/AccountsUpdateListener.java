/*
 * Keeps the app's Gmail-type accounts in step with the Google accounts on the device.
 * accountChange collects the names of device accounts whose type contains "google". It then
 * removes every Gmail-type app account whose email is not among them, through removeUser, which
 * also disconnects the account, deletes its stored rows and broadcasts a removal message. If the
 * list held a Gmail account and ends up empty, the process exits.
 */
package com.dallavan.app.mail.mailclient;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.os.Bundle;
import android.os.Message;

import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;

import java.util.ArrayList;

public class AccountsUpdateListener implements OnAccountsUpdateListener {
    private static final String TAG = "AccountsUpdateListener";

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        accountChange(accounts, TAG);
    }


    /**
     * Static so other code can run the same check directly, passing its own log tag.
     */
    public static void accountChange(Account[] accounts, String TAG) {
        ArrayList<String> listEmailGmail = new ArrayList<>();
        for (Account account : accounts) {
            if (account.type.contains("google")) {
                listEmailGmail.add(account.name);
            }
            Flog.d(TAG, "account : " + account.toString());
        }
        ArrayList<UserWrapper> listAccounts = MainApplication.getInstance().getListAccounts();
        // An already empty list returns here, so the exit below cannot happen in that case.
        if (listAccounts.isEmpty()) {
            return;
        }

        boolean isHasGmail = false;
        // Walking from the end means removing the current entry does not shift the entries still
        // to be visited.
        for (int i = listAccounts.size() - 1; i >= 0; i--) {
            UserWrapper userWrapper = listAccounts.get(i);
            String type = userWrapper.getType();
            boolean isThisAccountGmail = type != null && type.equals(Mail.MAIL.GMAIL.toString());
            if (isThisAccountGmail) {
                isHasGmail = true;
            }
            // When the device has no Google account at all, every Gmail-type app account is
            // removed.
            if (listEmailGmail.isEmpty() && isThisAccountGmail) {
                // Delete user in account manager
                removeUser(userWrapper, listAccounts);
                continue;
            }
            for (int j = 0; j < listEmailGmail.size() && isThisAccountGmail; j++) {
                if (listEmailGmail.get(j).equals(userWrapper.getEmail())) {
                    break;
                }
                if (j == listEmailGmail.size() - 1) {
                    // Delete user in account manager
                    removeUser(userWrapper, listAccounts);
                }
            }

        }
        // no has Gmail
        if (!isHasGmail) {
            return;
        }
        // list account is empty
        if (!listAccounts.isEmpty()) {
            return;
        }
        // Reached only when at least one Gmail account existed and all accounts have now been
        // removed.
        System.exit(0);
    }

    private static void removeUser(UserWrapper userWrapper, ArrayList<UserWrapper> listAccounts) {
        // Delete user in array
        listAccounts.remove(userWrapper);
        // disconnect user
        userWrapper.disAllConnection();
        // Delete user in table account
        SQLUtils.deleteUser(userWrapper);
        // Delete all message in folder
        SQLUtils.deleteAllMessage(userWrapper);
        // Carries INT_REMOVE_USER and the account id under the key "email.connect.task", and is
        // posted to both the event bus and every activity.
        Message message = new Message();
        message.what = Contants.INT_REMOVE_USER;
        Bundle bundle = new Bundle();
        bundle.putLong("email.connect.task", userWrapper.getId());
        message.setData(bundle);
        MainApplication.applicationEventBus.post(message);
        AppUtils.postAllActivity(message);
    }
}
