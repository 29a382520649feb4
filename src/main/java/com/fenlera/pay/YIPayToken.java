/*
 * Holds YI payment state in static fields and persists three of its values through Config. read
 * loads the stored product number, location and signature into a fresh bean. save writes back
 * whichever bean read, getYIPay or setYIPay left in place, then drops it and raises the flag that
 * PaymentView checks to offer only the YI entry. clear erases the stored values but leaves that
 * flag unchanged.
 */
package com.fenlera.pay;

import android.content.Context;

import com.fenlera.bean.pay.YIPayBean;
import com.tool.cfg.Config;

public class YIPayToken {

	public static final String GOODSCOUNT = "GOODSCOUNT";
	public static final String GOODSNAME = "GOODSNAME";
	public static final String ORDERID = "ORDERID";
	public static final String PARTNERID = "PARTNERID";
	public static final String PARTNERNAME = "PARTNERNAME";
	public static final String PARTNERORDERID = "PARTNERORDERID";
	public static final String PRODUCTNO = "PRODUCTNO";
	public static final String TXNAMOUNT = "TXNAMOUNT";
	public static final String SIG = "SIG";
	public static final String RATING = "RATING";
	public static final String SUPPLYORGCODE1 = "SUPPLYORGCODE1";
	public static final String SUPPLYORGCODE2 = "SUPPLYORGCODE2";
	public static final String SUPPLYORGCODE3 = "SUPPLYORGCODE3";
	public static final String SUPPLYORGCODE4 = "SUPPLYORGCODE4";

	public static String PRODUCT_NO = "PRODUCTNO";
	public static String LOCATION = "LOCATION";

	/**
	 * Shared across the process; it is null after save until read, getYIPay or setYIPay sets it
	 * again.
	 */
	private static YIPayBean mYiPay;
	private static boolean isFromYipay;

	public static final String KEY_PRODUCT_NO = "sp_yipay_product_no";
	public static final String KEY_LOCATION = "sp_yipay_location";
	public static final String KEY_SIG = "sp_yipay_sig";

	/**
	 * Keys that are absent come back as empty strings, and the returned bean also becomes the
	 * shared one.
	 */
	public static YIPayBean read(Context context) {
		mYiPay = new YIPayBean();
		mYiPay.setProductNo(Config.getString(context, KEY_PRODUCT_NO, ""));
		mYiPay.setLocation(Config.getString(context, KEY_LOCATION, ""));
		mYiPay.setSig(Config.getString(context, KEY_SIG, ""));
		return mYiPay;
	}

	public static void clear(Context context) {
		Config.setString(context, KEY_PRODUCT_NO, "");
		Config.setString(context, KEY_LOCATION, "");
		Config.setString(context, KEY_SIG, "");
	}

	/**
	 * Requires mYiPay to be set beforehand, since it is read without a null check.
	 */
	public static void save(Context context) {
		Config.setString(context, KEY_PRODUCT_NO, mYiPay.getProductNo());
		Config.setString(context, KEY_LOCATION, mYiPay.getLocation());
		Config.setString(context, KEY_SIG, mYiPay.getSig());
		mYiPay = null;
		isFromYipay = true;
	}

	public static boolean isFromYIPay() {

		return isFromYipay;
	}

	public static void setFromYIPay(boolean fromYIPay) {
		isFromYipay = fromYIPay;
	}

	/**
	 * Creates an empty bean lazily, so callers get a non-null instance to fill in before save.
	 */
	public static YIPayBean getYIPay() {
		if (mYiPay == null) {
			mYiPay = new YIPayBean();
		}
		return mYiPay;
	}

	public static void setYIPay(YIPayBean yiPay) {
		mYiPay = yiPay;
	}
}
