/*
 * Tracks network connectivity through a receiver for connectivity-change broadcasts and keeps
 * flags for data, Wi-Fi and mobile. Each change is pushed to the listener held in BPAManager. The
 * receiver runs only between register and unRegister, which must be called on the same instance
 * and context. Before the first broadcast arrives, the data, Wi-Fi and mobile flags all read
 * false.
 */
package com.veltario.solutions.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/*
 * Class who checks Wifi, Mobile connection, Internet Reachability....
 */
public class InternetAvailability {
	private final String TAG = this.getClass().getSimpleName();
	// General Flags
	boolean wifiEnabled = false, mobileEnabled = false, dataConnection = false, isAlertRequested = true;
	IntentFilter intentFilter;
	Context myContext;
	BroadcastReceiver receiver;
	BPAManager mManager = BPAManager.getInstance();

	// Singleton
	static InternetAvailability myInstance;

	public InternetAvailability(Context context) {
		this.myContext = context;
		intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Uses the context stored at construction, not the one passed to onReceive.
				ConnectivityManager connMgr = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected()) {
					dataConnection = true;

				} else

					dataConnection = false;

				// A null NetworkInfo keeps the previous flag value instead of clearing it.
				if (mobile != null) {
					mobileEnabled = mobile.isConnected();

				}
				if (wifi != null) {
					wifiEnabled = wifi.isConnected();

				}

				reportStatus();

			}
		};
	}

	private void reportStatus() {

		// Without a listener, the Wi-Fi flag is not copied to BPAManager either.
		if (mManager.getInternetNotifier() != null) {
			mManager.getInternetNotifier().onInternetStatusChanged(dataConnection, isAlertRequested);
			mManager.setWifiEnabled(wifiEnabled);
		}
		// here we reset the flag on the default value
		isAlertRequested = true;

		Log.i(TAG, ".....Reporting Event.... data = " + dataConnection + " wifi = " + wifiEnabled + " mobile = " + mobileEnabled);

	}

	public void register() { myContext.registerReceiver(receiver, intentFilter); }

	public void unRegister() {
   myContext.unregisterReceiver(receiver);

}

	/**
	 * Lazily creates one shared instance; the context is used only on the first call, and later
	 * calls ignore theirs.
	 */
	public static InternetAvailability getInstance(Context context) {
		if (myInstance == null) {
			myInstance = new InternetAvailability(context);
		}
		return myInstance;
	}

	public boolean isInternetAvailable() {
		return dataConnection;

	}

	public boolean isWifiAvailable() { return wifiEnabled; }

	public boolean isMobileAvailable() { return mobileEnabled; }

	/**
	 * reportStatus sets the flag back to true after every report, so passing false affects only
	 * the next reported change.
	 */
	public void setAlertRequired(boolean isAlertRequired) { this.isAlertRequested = isAlertRequired; }

}
