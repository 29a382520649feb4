/*
 * Starts a Lakala payment activity. pay expects six strings in the order orderId, amount, mac,
 * merId, minCode, random. It converts the amount to whole hundredths, shows a toast if any field
 * is empty, and otherwise calls try2Pay. try2Pay builds a "payInformation" bundle with the fixed
 * version, the current local time and macType "2", then starts the activity explicitly. The result
 * comes back to the host activity under mRequestCode.
 */
package com.tool.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tool.util.AppAlert;
import com.tool.util.UIUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;

class LakalaPay implements IPayment {
	public static final String PACKAGE_NAME = "com.lakala.android";
	private static final String PAYBY_LAKALA_CLASSNAME = "com.lakala.android.payplatform.PayByLakalaActivity";
	public static final String KEY_ISTRANSACTION = "transactionOk";
	private	String mMerID ,mOrderId ,mAount ,mMac ,mRandom ,mMinCode;
	private final String VERSION = "20060301";
	private int mRequestCode = 0;
	private Activity mActivity;

	public LakalaPay(Activity act, int requestCode) {
		mActivity = act;
		mRequestCode = requestCode;
	}

	@Override
	public boolean isPaymentVailde(int versionCode) {
		boolean vailde = AppAlert.isApplicationInstalled(mActivity, PACKAGE_NAME, versionCode);
		return vailde;

	}

	@Override
	public void installPayment(Runnable cancelAction) {
	}

	@Override
	public void onDestory() {
		mActivity = null;
	}

	@Override
	public void pay(String... params) {
		// Fewer than six values returns silently with no toast.
		if (params == null || params.length <= 5)
			return;
		mOrderId = params[0];
		// An amount of "12.5" becomes "12.50" and then "1250"; a non-numeric amount throws
		// NumberFormatException from parseFloat.
		mAount = dor2Fen(FilterAmount(params[1]));
		mMac = params[2];
		mMerID = params[3];
		mMinCode = params[4];
		mRandom = params[5];
		if (TextUtils.isEmpty(mOrderId) ||
				TextUtils.isEmpty(mAount)||
				TextUtils.isEmpty(mMerID)||
				TextUtils.isEmpty(mMinCode)||
				TextUtils.isEmpty(mRandom) || TextUtils.isEmpty(mMac))
				{
					// Nothing is launched when a field is empty.
					UIUtils.displayToast(mActivity, "data is empty");
				}else 
						try2Pay();
	}

	@SuppressLint("SimpleDateFormat")
	protected void try2Pay() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(PACKAGE_NAME, PAYBY_LAKALA_CLASSNAME));
		Bundle bundle = new Bundle();
		bundle.putString("ver", VERSION);
		bundle.putString("merId", mMerID);
		bundle.putString("orderId", mOrderId);
		bundle.putString("amount", mAount);
		// 获取系统日期时间
		long now=System.currentTimeMillis();
		// The time is formatted in the device's default time zone as, for example, "2000-01-02
		// 03:04:05".
		SimpleDateFormat formator = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formatTime = formator.format(new Date(now));
		bundle.putString("time", formatTime);
		bundle.putString("minCode", mMinCode);
		bundle.putString("macType", "2");
		bundle.putString("mac",mMac);
		bundle.putString("randnum", mRandom);
		intent.putExtra("payInformation", bundle);
		mActivity.startActivityForResult(intent, mRequestCode);
	}
	 
	/**
	 * Pads the decimal part: "3" becomes "3.00", "3." becomes "3.00", "3.5" becomes "3.50", and
	 * "3.25" becomes "3.2500", which parses to the same value.
	 */
	private String FilterAmount(String amountString){
			String comentString="";
			int flag = amountString.lastIndexOf(".");
			if(flag!=-1){
				comentString = amountString.substring(flag+1);
				if(comentString.length() == 1){
					amountString=amountString+"0";
				}else{
					amountString=amountString + "00";
						}
				}else{
					amountString=amountString + ".00";
			}
			return amountString;					
		}
	private String dor2Fen(String amount){
			float dollar = Float.parseFloat(amount);
			// Rounds to the nearest hundredth.
			int fen = Math.round(dollar*100);
			return String.valueOf(fen);
		}

}
