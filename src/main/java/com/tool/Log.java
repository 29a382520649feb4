package com.tool;

/**
 * 调试日志<br>
 * 只有在 {@link #enableDubge(boolean)} 打开后才输出到 android.util.Log，默认关闭（发布版行为）。
 */
public class Log {

	// 多个线程会读取，用volatile保证可见
	private static volatile boolean isDubge = false;

	/**
	 * 打开或关闭调试日志
	 */
	public static void enableDubge(boolean enable) {
		isDubge = enable;
	}

	/**
	 * 是否为调试模式
	 */
	public static boolean isDubge() {
		return isDubge;
	}

	public static void d(String tag, String msg) {
		if (isDubge) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (isDubge) {
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (isDubge) {
			android.util.Log.e(tag, msg);
		}
	}
}
