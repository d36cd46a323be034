package com.dallavan.app.mail.mailclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.app.mail.mailclient.utils.Flog;

/**
 * Registered for ACTION_LOCALE_CHANGED. Nothing reacts to a locale change yet, so it only logs.
 */
public class LanguageConfigReceiver extends BroadcastReceiver {
	private final static String TAG = LanguageConfigReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Flog.d(TAG, "action=" + intent.getAction());
	}
}
