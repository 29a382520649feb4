/*
 * Gathers device facts. Screen size and status bar height are read here from resources. The IMEI,
 * display string, phone type, operator and network type come from HeaderTool's shared instance,
 * and the version name comes from AppAlert.
 */
package com.tool.util;

import android.app.Activity;
import android.content.Context;

import com.lib.api.HeaderTool;

/**
 * 设备信息<br>
 * 请求头用到的值取自 {@link HeaderTool}，与API请求的头一致
 */
public class DeviceInfoUtils {

	public static int getScreenWidth(Context context) {
		// Taken from the resources' current display metrics, so width and height follow the
		// current orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 状态栏高度，取系统的status_bar_height，界面未布局时也能取到
	 */
	public static int getStatusBarHeight(Activity activity) {
		// The framework dimen is looked up by name at runtime. getIdentifier returns 0 when no
		// such resource exists, and the method then returns 0.
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	public static String getImei(Context context) {
		return HeaderTool.INSTANCE.getImei(context);
	}

	public static String getVersionName(Context context) {
		return AppAlert.getVersionName(context);
	}

	/**
	 * 屏幕宽高，如"1080x1920"
	 */
	public static String getDisplay(Context context) {
		return HeaderTool.INSTANCE.getDisplay(context);
	}

	/**
	 * 手机制式："GSM"、"CDMA"或""
	 */
	public static String getPhoneType(Context context) {
		return HeaderTool.INSTANCE.getMobileType(context);
	}

	/**
	 * SIM卡运营商代码
	 */
	public static String getOperater(Context context) {
		return HeaderTool.INSTANCE.getOperater(context);
	}

	/**
	 * 网络连接方式（移动网络为接入点名称），无网络为null
	 */
	public static String getMobileNetWorkType(Context context) {
		return HeaderTool.INSTANCE.getMobileNetWorkType(context);
	}
}
