/*
 * Asks the system ConnectivityManager for the active network and reports it usable only when one
 * exists and is connected; no active network gives false rather than an exception.
 */
package com.mk.fbcommentphoto.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * Returns true when the active network is connected.
	 */
	public static boolean chkConnectionStatus(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
