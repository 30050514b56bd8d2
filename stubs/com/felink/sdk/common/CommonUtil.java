/*
 * Stand-in for CommonUtil of the outside common library com.felink.sdk.common, which no registry
 * serves: written from the SDK's calls, with only the members it uses.
 */
package com.felink.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class CommonUtil {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiEnable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getIMEI(Context context) {
		try {
			String imei = telephony(context).getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIMSI(Context context) {
		try {
			String imsi = telephony(context).getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** A random id made once and kept in the app's preferences, so it lasts as long as the install. */
	public static String getCUID(Context context) {
		SharedPreferences prefs = HttpCommon.prefs(context);
		String cuid = prefs.getString("CUID", null);
		if (cuid == null) {
			cuid = UUID.randomUUID().toString();
			prefs.edit().putString("CUID", cuid).commit();
		}
		return cuid;
	}
}
