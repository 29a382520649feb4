/*
 * Static helpers that work on installed apps through PackageManager: they check whether a package
 * is installed, read version names and codes, launch an app or fall back to a download URL or
 * market page, check and add launcher shortcuts, and show a two-button dialog. Both APK helpers
 * copy their source into the cache directory as temp.apk and return that path, so each copy
 * replaces the one before. That path is meant to be passed to installAPK, which shows a toast
 * instead when it gets null. No state is kept between calls.
 */
package com.tool.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class AppAlert {

	/**
	 * 是否安装应用程序，检测应用程序是否安装<br>
	 * @param context
	 * @param packageName 程序包名
	 * @return true:已安装 false:未安装
	 */
	public static boolean isApplicationInstalled(Context context, String packageName){
		// A required version of 0 lets any installed version with a non-negative versionCode count
		// as installed.
		return isApplicationInstalled(context, packageName, 0);
	}
	
	/**
	 * 是否安装应用程序，检测应用程序是否安装<br>
	 * @param context
	 * @param packageName 程序包名
	 * @param versionCode 应用程序的版本
	 * @return true:已安装 false:未安装
	 */
	public static boolean isApplicationInstalled(Context context, String packageName, int versionCode){
		boolean isInstall = false;
		PackageManager pkgManager = context.getPackageManager();
		List<PackageInfo> packages = pkgManager.getInstalledPackages(0);
		for (PackageInfo pI : packages){
			// Package names are compared ignoring case.
			if (!pI.packageName.equalsIgnoreCase(packageName)){
				continue;
			}
			if (pI.versionCode >= versionCode){
				isInstall = true;
			}
			// The loop stops at the first name match even when the version is too low, so an
			// installed versionCode 5 checked against 7 returns false.
			break;
		}
		return isInstall;
	}
	
	/**
	 * 运行应用程序<br>
	 * 1.分析应用程序是否已经安装,若果安装，则启动应用程序<br>
	 * 2.如果应用程序没有安装，获取downurl，并下载<br>
	 * 3.分析downurl是否存在，若存在执行下载，否则跳转到google play<br>
	 * @param mContext
	 * @param packageName 应用程序包名
	 * @param downloadUrl 下载地址
	 */
	public static void runApplication(Context mContext, String packageName, String downloadUrl){
		boolean is_install = false;
		// An empty package name skips the lookup, leaving is_install false so control goes to the
		// download branch.
		if(StringUtils.isEmpty(packageName) == false)
		{
			{	
				List<PackageInfo> pkg_list = mContext.getPackageManager().getInstalledPackages(0);
				for (Iterator<PackageInfo> pkg_it = pkg_list.iterator(); pkg_it.hasNext();)
				{
					PackageInfo pi = pkg_it.next();
					if(packageName.equalsIgnoreCase(pi.packageName))
					{
						is_install = true;
						break;
					}
				}
			}
		}
		if(is_install){
			Intent it = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
			// An installed package with no launch intent ends the call quietly, with no download
			// fallback.
			if (it == null) {
				return;
			}
			it.setPackage(null);
			it.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); 
			// NEW_TASK is needed for startActivity when mContext is not an Activity.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			mContext.startActivity(it);
		}
		else {
			if(StringUtils.isEmpty(downloadUrl) == false){
				// bFlag stays true only when parsing or starting the URL throws, for example when
				// no activity handles the VIEW intent; that case falls back to the market page.
				boolean bFlag = true;
				try {
					Uri web_uri = Uri.parse(downloadUrl); 
					Intent web_it = new Intent("android.intent.action.VIEW", web_uri);
					mContext.startActivity(web_it);
					bFlag = false;
				} catch (Exception e) {
					bFlag = true;
				}
				if(bFlag == true){
					if(StringUtils.isEmpty(packageName) == false){
						// The market page is opened only when a package name exists; with neither
						// a URL nor a name, nothing is started.
						Uri market_uri = Uri.parse("market://details?id="+packageName);
						Intent market_it = new Intent("android.intent.action.VIEW", market_uri);
						mContext.startActivity(market_it);
					}
				}
			}
			else{
				if(StringUtils.isEmpty(packageName) == false){
					Uri market_uri = Uri.parse("market://details?id="+packageName);
					Intent market_it = new Intent("android.intent.action.VIEW", market_uri);
					mContext.startActivity(market_it);
				}
			}
		}
	}
	
	/**
	 * 是否存在当前应用程序的快捷方式，检测应用程序是否有自己的快捷方式<br>
	 * 
	 * @param activity 检测应用程序应用程序的Activity
	 * @param appName 应用程序的名称
	 * @return true 已经存在快捷方式 false:不存在快捷方式
	 */
	public static boolean isShortcutInstalled(final Activity activity, final String appName) {
		boolean isInstallShortcut = false;  
		final String AUTHORITY = "com.android.launcher.settings";  
		final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");  
		final ContentResolver resolver = activity.getContentResolver();
		// Looks for launcher favorites whose title exactly equals appName, passed as a selection
		// argument.
		final Cursor cursor = resolver.query(CONTENT_URI, new String[] {"title"}, "title=?", new String[] {appName}, null);
		if (cursor!= null && (cursor.getCount() > 0)) {  
			isInstallShortcut = true;
		}
		// The cursor is closed whether or not a row matched.
		if(cursor != null) cursor.close();
		return isInstallShortcut;
	}
	
	/**
	 * 给当前的应用程序添加快捷方式
	 * 
	 * @param activity Activity
	 * @param name 快捷方式名称
	 * @param resId 快捷方式图标
	 */
	public static void installShortcut(final Activity activity, String name, int resId) {
		final Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// 添加图标  
		final Parcelable iconResource = Intent.ShortcutIconResource.fromContext(activity, resId);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		// 设置启动类  
		Intent thisIntent = new Intent();
		// The shortcut targets a component in this app's package given by a class name that starts
		// with a dot.
		thisIntent.setComponent(new ComponentName(activity.getPackageName(), ".activity.SplashActivity"));
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, thisIntent);
		// 发送广播。OK
		activity.sendBroadcast(intent);
	}
	
	/**
	 * 获得应用程序的版本名称
	 * 
	 * @param context 安卓上下文
	 * @param packageName 应用程序的包名
	 * @return 应用程序的版本
	 */
	public static String getApplicationVersionName(Context context, String packageName) {
		String versionName = "";
		List<PackageInfo> pkg_list = context.getPackageManager().getInstalledPackages(0);
		for (Iterator<PackageInfo> pkg_it = pkg_list.iterator(); pkg_it.hasNext();) {
			PackageInfo pi = pkg_it.next();
			// There is no break here, so the last matching package wins; with no match the result
			// is an empty string.
			if (pi.packageName.equalsIgnoreCase(packageName)) {
				versionName = pi.versionName;
			}
		}
		return versionName;
	}
	
	/**
	 * 获得应用程序的版本
	 * 
	 * @param context 安卓上下文
	 * @param packageName 应用程序的包名
	 * @return 应用程序的版本
	 */
	public static int getApplicationVersionCode(Context context, String packageName) {
		int version = 0;
		List<PackageInfo> pkg_list = context.getPackageManager().getInstalledPackages(0);
		for (Iterator<PackageInfo> pkg_it = pkg_list.iterator(); pkg_it.hasNext();) {
			PackageInfo pi = pkg_it.next();
			if (pi.packageName.equalsIgnoreCase(packageName)) {
				version = pi.versionCode;
				break;
			}
		}
		// The list is cleared only after the version has been copied into the int result.
		pkg_list.clear();
		return version;
	}

	/**
	 * 获得当前应用程序的版本名称
	 * 
	 * @param context 安卓上下文
	 * @return 版本名称
	 */
	public static String getVersionName(Context context) {
		String sPackageName = context.getPackageName();
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(sPackageName, 0);
			// String.valueOf turns a null versionName into the text "null" rather than returning
			// null.
			versionName = String.valueOf(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure the empty string is returned.
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 获得当前应用程序的版本
	 * 
	 * @param context 安卓上下文
	 * @return 版本
	 */
	public static int getVersionCode(Context context) {
		String sPackageName = context.getPackageName();
		int versionCode = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(sPackageName, 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure the version code 0 is returned.
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * 进入安装包所在路径，调用系统安装Apk包程序来安装Apk对应软件
	 * 
	 * @param cachePath 安装包对应的路径
	 */
	public static void installAPK(Context context,String cachePath){
		// A null path, as the retrieve helpers return on failure, shows a toast and starts no
		// installer.
		if (cachePath == null) {
			UIUtils.displayToast(context, "安装包不完整");
		} else {
			File apkFile = new File(cachePath);
			// The cache directory is private to this app, so the file is made readable by all so
			// that the system installer can open it.
			apkFile.setReadable(true, false);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK allows the install screen to be started from a non-Activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}
	
	/**
	 * 将SD卡上的apk转移到cache目录下，并返回当前路径
	 * 
	 * @param context 安卓上下文
	 * @param fileName 文件包名
	 * @return cache下的apk路径
	 */
	public static String retrieveApkFromDir(Context context, String fileName) {
		try {
			// Here fileName is a full file path, while retrieveApkFromAssets takes a name inside
			// the app's assets.
			InputStream is = new FileInputStream(fileName);
			File cacheDir = context.getCacheDir();
			return retrieveApkFromInputStream(cacheDir, is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null is returned when the source cannot be opened; a null from the copy helper is passed
		// on as well.
		return null;
	}

	/**
	 * 压缩包asset下的apk到cache目录下，并返回当前路径
	 * 
	 * @param context 安卓上下文
	 * @param fileName 文件包名
	 * @return cache下的apk路径
	 */
	public static String retrieveApkFromAssets(Context context, String fileName) {
		try {
			// The asset stream is handed to the copy helper, which closes it.
			InputStream is = context.getAssets().open(fileName);
			File cacheDir = context.getCacheDir();
			return retrieveApkFromInputStream(cacheDir, is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 由输入流创建一个文件存入到cacheDir目录下
	 * 
	 * @param cacheDir
	 * @param is InputStream 包名下的输入流
	 * @return 应用程序的安装包
	 */
	private static String retrieveApkFromInputStream(File cacheDir, InputStream is) {
		// A fixed file name, so the newest copy always overwrites temp.apk.
		String apkPath = cacheDir.getAbsolutePath() + "/" + "temp.apk";
		File apkFile = new File(apkPath);
		FileOutputStream fos = null;
		try {
			// Any old copy is deleted and a new empty file created before writing.
			if (apkFile.exists()) {
				apkFile.delete();
			}
			apkFile.createNewFile();
			fos = new FileOutputStream(apkFile);
			byte[] temp = new byte[1024];
			int i = 0;
			// read returns -1 at end of stream; data moves in 1 KB chunks, so a 2500-byte source
			// is written as 1024, 1024 and 452 bytes.
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}
			// The finally block still closes both streams before this path is returned.
			return apkPath;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}

			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		// Reached only after an IOException, after the streams have been closed.
		return null;
	}
	
	/**
	 * show alert view
	 * @param context could not be null
	 * @param title title of alert view
	 * @param message messages of alert view
	 * @param okTitle ok button title
	 * @param ok runnable for ok button
	 * @param cancelTitle cancel button title
	 * @param cancel runnable for cancel button
	 */
	public static void showAlertDialog(Context context, String title, String message, String okTitle, final Runnable ok, String cancelTitle, final Runnable cancel) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Either Runnable may be null; the dialog is dismissed after the Runnable runs, or
				// right away if there is none.
				if (ok != null) {
					ok.run();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (cancel != null) {
					cancel.run();
				}
				dialog.dismiss();
			}
		});
		// show creates and displays the dialog in one step.
		builder.show();
	}
}
