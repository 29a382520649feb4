/*
 * Reads device, network and app-package details from Android system services and package info, and
 * returns each one as a string through a single enum instance. Every method takes a Context and
 * queries the system afresh, so calls share no state and may run in any order. Most methods catch
 * their failures and return an empty string or null instead of throwing. getVersionName is
 * different: it rethrows as an unchecked exception.
 */
package com.lib.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

public enum HeaderTool {
	INSTANCE;

	/**
	 * 获取IMEI
	 * 
	 * @param context
	 * @return
	 */
	public String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = "";
		try {
			// getDeviceId can throw, for example without phone-state permission. The exception is
			// swallowed and imei stays empty, so the Android ID fallback below still runs.
			imei = tm.getDeviceId();
		} catch (Exception e) {
		}
		// This check covers both an empty value and a null returned by getDeviceId.
		if (TextUtils.isEmpty(imei)) {
			imei = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		}
		return imei;
	}

	/**
	 * 获取Meta-data中的String值
	 * 
	 * @param context
	 * @param keyName
	 * @return
	 */
	public String getString(Context context, String keyName) {
		// readKey yields null both for an absent key and for a failed lookup, so both give "".
		// Non-string values such as integers come back through toString.
		Object o = readKey(context, keyName);
		if (o == null) {
			return "";
		} else {
			return o.toString();
		}
	}

	public Object readKey(Context context, String keyName) {
		Object result = null;
		try {
			ApplicationInfo appi = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appi.metaData;
			result = bundle.get(keyName);
		} catch (NameNotFoundException e) {
		}
		return result;
	}

	/**
	 * 获取版本号字符串
	 */
	public String getVersionName(Context context) {
		String sPackageName = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(sPackageName, 0);
			// String.valueOf turns a null versionName into the text "null".
			return String.valueOf(info.versionName);
		} catch (NameNotFoundException e) {
			// Callers see an unchecked RuntimeException that wraps the lookup failure.
			throw new RuntimeException(e);
		}
	}

	/**
	 * resolution
	 * 
	 * @param context
	 * @return
	 */
	public String getDisplay(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeigh = dm.heightPixels;
		// For example, a width of 1080 and a height of 1920 pixels gives "1080x1920".
		String resolution = screenWidth + "x" + screenHeigh;
		return resolution;
	}

	/**
	 * 获取手机类型
	 * 
	 * @param context
	 * @return
	 */
	public String getMobileType(Context context) {
		TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneType = "";
		// Any phone type other than GSM or CDMA leaves the result as "".
		switch (tpm.getPhoneType()) {
		case TelephonyManager.PHONE_TYPE_GSM:
			phoneType = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			phoneType = "CDMA";
			break;
		}
		return phoneType;
	}

	/**
	 * 获取网络连接方式
	 * 
	 * @param context
	 * @return
	 */
	public String getMobileNetWorkType(Context context) {
		// Stays null when there is no active or available network, or when any call below throws.
		String result = null;
		try {
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conn.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				String typeName = info.getTypeName();
				// A non-mobile network returns its type name, such as "WIFI". A mobile network
				// returns its extra info, or "mobile#[]" when that is null and the type name is
				// "mobile".
				if (!"MOBILE".equalsIgnoreCase(typeName)) {
					result = typeName;
				} else {
					result = info.getExtraInfo();
					if (null == result) {
						result = typeName + "#[]";
					}
				}
			}
		} catch (Exception ne) {
		}
		return result;

	}

	/**
	 * 获取SIM卡的运营商代码
	 * 
	 * @param context
	 * @return
	 */
	public String getOperater(Context context) {
		String result = "";
		TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator code is read only when the SIM is ready. Otherwise the result is "".
		if (tpm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			result = tpm.getSimOperator();
		}
		return result;
	}

}
