package com.dallavan.app.mail.mailclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dallavan.app.mail.mailclient.utils.Flog;

/**
 * Registered for CONNECTIVITY_ACTION; tells the listener whether the active network is connected.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	private final static String TAG = ConnectivityReceiver.class.getSimpleName();
	private final ConnectivityReceiverListener listener;

	public ConnectivityReceiver(ConnectivityReceiverListener listener) {
		this.listener = listener;
	}

	public interface ConnectivityReceiverListener {
		void onNetworkConnectionChanged(boolean isConnected);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) return;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean isConnected = info != null && info.isConnected();
		Flog.d(TAG, "isConnected=" + isConnected);
		if (listener != null) listener.onNetworkConnectionChanged(isConnected);
	}
}
