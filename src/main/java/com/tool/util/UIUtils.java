/*
 * Shows toasts from any thread and checks input formats. The email and phone checks delegate to
 * StringUtils, while the post code and special-character checks use their own patterns.
 */
package com.tool.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.regex.Pattern;

/**
 * 界面工具：提示和输入校验
 */
public class UIUtils {

	/** 字母、数字、空白和"·"以外的字符 */
	private static final Pattern SPECIAL_CHAR = Pattern.compile("[^\\p{L}\\p{N}\\s·]");

	public static void displayToast(Context context, int resId) {
		// The string resource is resolved on the caller's thread, before any switch to the main
		// thread.
		displayToast(context, context.getString(resId));
	}

	/**
	 * 显示短提示<br>
	 * 也会在网络线程里调用，这时转到主线程显示
	 */
	public static void displayToast(final Context context, final String text) {
		// Comparing loopers identifies the main thread. A caller on any other thread, with or
		// without a looper, takes the posting branch.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		} else {
			// Each call from a background thread creates a new Handler on the main looper, and the
			// toast appears after the current main-thread work.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static boolean isEmail(String str) {
		return StringUtils.isEmail(str);
	}

	public static boolean isPhoneNumber(String str) {
		return StringUtils.isPhoneNumber(str);
	}

	public static boolean isPhone(String str) {
		return StringUtils.isPhone(str);
	}

	/**
	 * 是否为6位数字的邮政编码
	 */
	public static boolean isPostCode(String str) {
		// The whole string must be exactly six digits, so "100000" passes and "1000001" or
		// "10000a" fail.
		return str.matches("[0-9]{6}");
	}

	/**
	 * 是否含有特殊字符（字母、数字、空白和"·"以外的字符），用于姓名
	 */
	public static boolean containsSpecialChar(String str) {
		// find succeeds on a single matching character anywhere in the string. \p{L} covers
		// letters in any script, so "ab·12" passes the check (false) and "ab_12" is flagged
		// (true).
		return SPECIAL_CHAR.matcher(str).find();
	}
}
