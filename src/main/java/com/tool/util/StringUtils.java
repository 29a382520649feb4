/*
 * Validates and compares strings. The format checks match whole strings against the platform
 * Patterns or local regular expressions. compareVersion walks dotted version strings segment by
 * segment through toNumber. formatDate is a pass-through to another class.
 */
package com.tool.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.fenlera.Fenlera;

import java.util.regex.Pattern;

/**
 * 字符串工具：判空、格式校验、版本比较和时间格式化
 */
public class StringUtils {

	/** 大陆手机号：1开头的11位数字 */
	private static final Pattern PHONE = Pattern.compile("1[0-9]{10}");

	/** 只含英文字母和数字 */
	private static final Pattern NUMBER_OR_ENGLISH = Pattern.compile("[A-Za-z0-9]+");

	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	/**
	 * 是否为邮箱地址
	 */
	public static boolean isEmail(String str) {
		// matches requires the whole string to be an address, so leading or trailing spaces fail.
		// A null argument throws.
		return Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}

	/**
	 * 是否为手机号码（1开头的11位数字）
	 */
	public static boolean isPhone(String str) {
		return PHONE.matcher(str).matches();
	}

	/**
	 * 是否为电话号码的写法（数字，可带+、括号、空格、-、.），不限长度，长度由调用者检查
	 */
	public static boolean isPhoneNumber(String str) {
		return Patterns.PHONE.matcher(str).matches();
	}

	/**
	 * 是否只由数字或英文字母组成（券码）
	 */
	public static boolean isNumberOrEnglish(String str) {
		return NUMBER_OR_ENGLISH.matcher(str).matches();
	}

	/**
	 * 比较版本号，按"."分段逐段比较数字，缺少的段按0算
	 * 
	 * @param local 本地版本
	 * @param online 线上版本
	 * @return true:线上版本比本地新
	 */
	public static boolean compareVersion(String local, String online) {
		String[] l = local.split("\\.");
		String[] o = online.split("\\.");
		// Segments missing from the shorter version count as 0. So "2" against "2.0" is equal and
		// returns false, while "1.2" against "1.10" compares 2 with 10 and returns true.
		int count = Math.max(l.length, o.length);
		for (int i = 0; i < count; i++) {
			int lv = i < l.length ? toNumber(l[i]) : 0;
			int ov = i < o.length ? toNumber(o[i]) : 0;
			// The first differing segment decides the result. Later segments are never looked at.
			if (ov != lv) {
				return ov > lv;
			}
		}
		return false;
	}

	/**
	 * 版本段转成数字，只取其中的数字，没有数字为0
	 */
	private static int toNumber(String part) {
		// Non-digits are stripped from the segment, so "3b" gives 3 and "1-2" gives 12. A segment
		// such as "beta", with no digits, gives 0.
		String digits = part.replaceAll("[^0-9]", "");
		// A run of digits beyond the int range makes parseInt throw NumberFormatException.
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	/**
	 * 格式化时间成字符串
	 */
	public static String formatDate(long millTime, String format) {
		return Fenlera.formatDate(millTime, format);
	}
}
