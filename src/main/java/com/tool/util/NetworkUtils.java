/*
 * Answers connectivity questions and downloads image bytes. isNetworkAvailable asks
 * ConnectivityManager for the active network, and getNetType lowercases the type string from
 * HeaderTool. downLoadImage fetches a URL into memory over HttpURLConnection and returns null on
 * any failure.
 */
package com.tool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lib.api.HeaderTool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具
 */
public class NetworkUtils {

	/**
	 * 是否有已连接的网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Having no active network gives null info, which is reported as false.
		return info != null && info.isConnected();
	}

	/**
	 * 网络类型的小写名称，移动网络为接入点名称（如"cmwap"、"3gwap"），无网络为null
	 */
	public static String getNetType(Context context) {
		String type = HeaderTool.INSTANCE.getMobileNetWorkType(context);
		// A null type is passed through as null; any other value is lowercased, so "CMWAP" becomes
		// "cmwap".
		return type == null ? null : type.toLowerCase();
	}

	/**
	 * 下载图片数据，在工作线程调用
	 * 
	 * @param url 图片地址
	 * @return 图片数据，失败返回null
	 */
	public static byte[] downLoadImage(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			// Connecting waits up to 5 s and each read up to 15 s. A timeout throws, is caught
			// below, and the method returns null.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			// Any status other than 200, such as 404 or 304, returns null without reading the
			// body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int len;
			while ((len = is.read(b)) != -1) {
				bos.write(b, 0, len);
			}
			is.close();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early return and the exception, so the
				// connection is always released.
				conn.disconnect();
			}
		}
	}
}
