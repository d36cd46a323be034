/*
 * Logs the boot-completed broadcast and does nothing more; the action is read but its value is
 * discarded.
 */
package com.dallavan.app.mail.mailclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.app.mail.mailclient.utils.Flog;

public class RebootReceiver extends BroadcastReceiver {
	private final static String TAG = RebootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Flog.d(TAG, "rebootComplete");
		intent.getAction();
	}

}
