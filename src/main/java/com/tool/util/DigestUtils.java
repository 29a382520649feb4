/*
 * Produces an MD5 hex digest of a string through the commons-codec implementation.
 */
package com.tool.util;

/**
 * 摘要工具
 */
public class DigestUtils {

	/**
	 * MD5，小写十六进制字符串（用commons-codec实现，与com.lib.api.HttpTask.getMd5Str的结果相同）
	 */
	public static String md5Hex(String str) {
		return org.apache.commons.codec.digest.DigestUtils.md5Hex(str);
	}
}
