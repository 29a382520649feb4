/*
 * Brings this app to the foreground when another app sends the launch action. It gets this
 * package's launch intent and scans up to 30 running tasks for one whose top activity belongs to
 * this package. If it finds one, it reopens that top activity, or the main screen when the top
 * activity is the launcher activity. If no task matches, it starts the app through the launch
 * intent.
 */
package com.fenlera.broadcast;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fenlera.activity.ActivityMain;

import java.util.List;

/**
 * 内部调用应用广播
 */
public class LauchAppBroadcastReceiver extends BroadcastReceiver {
	private final String ACTION_LAUCH_FENLERA = "com.shangpin.LAUNCH_FENLERA";
	public static final String SHANGPIN_PACKAGE = "com.shangpin";
	public static final String SHANGPIN_SPLASH = "com.shangpin.SplashActivity";

	/**
	 * 下载连接地址
	 */
	public static final String DOWN_LOAD_URL_SHANGPIN = "http://m.vendor.example/download.action?p=102&ch=3&fileName=vendor_3.apk";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		//监听其他应用传入的启动本应用Action
		if (ACTION_LAUCH_FENLERA.equals(action)) {
			Intent sListIntent = context.getPackageManager().getLaunchIntentForPackage("com.fenlera");
			if (sListIntent != null) {
				//查看本应用是否存在于当前的任务栈中
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// Only each task's top activity is compared, so activities deeper in a task are
				// not inspected.
				List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(30);
				boolean isExist = false;
				if (taskList != null) {
					String scName = sListIntent.getComponent().getClassName();
					for (ActivityManager.RunningTaskInfo rf : taskList) {
						ComponentName topActivity = rf.topActivity;
						if ("com.fenlera".equals(topActivity.getPackageName())) {//找到同包名的Activity，说明本应用也在任务栈上。
							Intent localIntent = new Intent();
							// NEW_TASK is needed because a receiver's context is not an activity
							// context.
							localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							String cn = topActivity.getClassName();
							if (scName.equals(cn)) {
								//如果主页在堆栈上存在，直接跳转到主页
								localIntent.setClass(context, ActivityMain.class);
							} else {
								//在同包名中，不是主页，直接堆栈跳转
								localIntent.setComponent(topActivity);
							}
							context.startActivity(localIntent);
							isExist = true;
							break;
						}
					}
					taskList.clear();
				}
				//堆栈上没有找到对应的Activity直接启动本应用
				if (!isExist) {
					// Reached when the task list was null or no task's top activity is in this
					// package.
					context.startActivity(sListIntent);
				}
			}
		}
	}

}
