/*
 * Stores simple key-value settings in one SharedPreferences file, whose name is held in a static
 * field. init must run first, because every getter and setter opens the file by that name through
 * getPreferences. The setters use commit, which writes synchronously on the calling thread before
 * it returns.
 */
package com.tool.cfg;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置存储<br>
 * 保存在 {@link #init(String)} 指定的SharedPreferences文件中，打开方式与
 * com.fenlera.global.PreferencesTool 相同（"sp_config"，MODE_APPEND），所以两边写入的值可以互相读取。
 */
public class Config {

	/**
	 * Shared by all calls and all threads; it stays null until init is called.
	 */
	private static String mName;

	/**
	 * 设置配置文件名，在使用其他方法前调用
	 * 
	 * @param name 配置文件名
	 */
	public static void init(String name) {
		mName = name;
	}

	public static String getString(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static void setInt(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		return getPreferences(context).getLong(key, defValue);
	}

	private static SharedPreferences getPreferences(Context context) {
		// Each call asks the Context for the named file. A getter returns its default value when
		// the key is absent.
		return context.getSharedPreferences(mName, Context.MODE_APPEND);
	}
}
