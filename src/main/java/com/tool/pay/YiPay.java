/*
 * Starts an external payment app through an explicit Intent, with fourteen order fields packed
 * into a Bundle, and checks whether that app is installed at a minimum version. The caller builds
 * it with an Activity and a request code. `pay` starts the app for a result, so the outcome
 * returns to that Activity's `onActivityResult` under the same request code. `onDestory` drops the
 * Activity, after which `pay` would throw NullPointerException.
 */
package com.tool.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.tool.util.AppAlert;

/**
 * 翼支付SDK
 */
class YiPay implements IPayment {
	/**
	 * Explicit component target for the Intent. If this package or activity is not installed,
	 * startActivityForResult throws ActivityNotFoundException, so check isPaymentVailde first.
	 */
	private static final String PACKAGE_NAME = "com.chinatelecom.bestpayclient";
	private static final String ACTIVITY_NAME = "com.chinatelecom.bestpayclient.PaymentActivity";
	private int requstCode;
	private Activity activity;
	/**
	 * Bundle keys. The order of the puts in pay fixes the order in which callers must supply the
	 * values.
	 */
	private final static String    PARTNERID            ="PARTNERID";
	private final static String    PARTNERNAME          ="PARTNERNAME";
	private final static String    SUPPLYORGCODE1       ="SUPPLYORGCODE1";
	private final static String    SUPPLYORGCODE2       ="SUPPLYORGCODE2";
	private final static String    SUPPLYORGCODE3       ="SUPPLYORGCODE3";
	private final static String    SUPPLYORGCODE4       ="SUPPLYORGCODE4";
	private final static String    PRODUCTNO            ="PRODUCTNO";
	private final static String    PARTNERORDERID       ="PARTNERORDERID";
	private final static String    ORDERID              ="ORDERID";
	private final static String    TXNAMOUNT            ="TXNAMOUNT";
	private final static String    RATING               ="RATING";
	private final static String    GOODSNAME            ="GOODSNAME";
	private final static String    GOODSCOUNT           ="GOODSCOUNT";
	private final static String    SIG                  ="SIG";
	
	public YiPay(Activity activity, int requstCode) {
		this.activity   = activity;
		this.requstCode = requstCode;
	}
	@Override
	public void pay(String... paramters) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PACKAGE_NAME, ACTIVITY_NAME));
		
		Bundle mBundle = new Bundle();
		// paramters must hold at least fourteen values in the order of the puts below. Fewer
		// values throw ArrayIndexOutOfBoundsException, and any extra values are ignored.
		int index = 0;
		mBundle.putString(PARTNERID ,            paramters[index++]);
		mBundle.putString(PARTNERNAME,           paramters[index++]);
		mBundle.putString(SUPPLYORGCODE1,        paramters[index++]);
		mBundle.putString(SUPPLYORGCODE2,        paramters[index++]);
		mBundle.putString(SUPPLYORGCODE3,        paramters[index++]);
		mBundle.putString(SUPPLYORGCODE4,        paramters[index++]);
		mBundle.putString(PRODUCTNO,             paramters[index++]);
		mBundle.putString(PARTNERORDERID,        paramters[index++]);
		mBundle.putString(ORDERID,               paramters[index++]);
		mBundle.putString(TXNAMOUNT,             paramters[index++]);
		mBundle.putString(RATING,                paramters[index++]);
		mBundle.putString(GOODSNAME,             paramters[index++]);
		mBundle.putString(GOODSCOUNT,            paramters[index++]);
		mBundle.putString(SIG,                   paramters[index++]);

        intent.putExtras(mBundle);
		// The payment result comes back to this Activity's onActivityResult tagged with
		// requstCode.
		activity.startActivityForResult(intent, requstCode);
	}

	@Override
	public void installPayment(Runnable runnable) {
	}

	@Override
	public boolean isPaymentVailde(int minVersion) {
		// Passes the stored Activity as context, with the package name and the caller's minimum
		// version.
		return AppAlert.isApplicationInstalled(activity, PACKAGE_NAME, minVersion);
	}

	@Override
	public void onDestory() {
		// Releases the Activity reference. Later calls to pay dereference null.
		activity = null;
	}
}
