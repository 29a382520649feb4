/*
 * Turns the payorder JSON string into payment parameter fields, plus the order date and the
 * remaining time. getFromJSONString always returns an instance and marks it valid only after every
 * field is copied, so callers check isVailde before use. The keys are read through the constants
 * of YIPayToken, so changing a constant changes which key is read.
 */
package com.fenlera.bean.pay;

import android.text.TextUtils;

import com.fenlera.pay.YIPayToken;

import org.json.JSONObject;

/**
 * 易付通支付数据(payorder)：
 * {"code":"0","msg":"","content":{"date":"","expiretime":0,"ServiceResponse":{"PARTNERID":"",...}}}
 * ServiceResponse中的字段名与YIPayToken中的常量相同，按顺序作为易付通的支付参数。
 */
public class YIPayDetails {

	public String partnerid;
	public String partnername;
	public String supplyorgcode1;
	public String supplyorgcode2;
	public String supplyorgcode3;
	public String supplyorgcode4;
	public String productno;
	public String partnerorderid;
	public String orderid;
	/** 金额(分) */
	public String txnamount;
	public String rating;
	public String goodsname;
	public String goodscount;
	public String sig;

	private String date;
	/** 剩余支付时间(毫秒) */
	private long expireTime;
	/**
	 * False on every failure path: empty input, a code other than "0", a missing content or
	 * ServiceResponse object, or malformed JSON.
	 */
	private boolean vailde;

	public boolean isVailde() {
		return vailde;
	}

	public String getTxnamount() {
		return txnamount;
	}

	public String getDate() {
		return date;
	}

	public long getExpireTime() {
		return expireTime;
	}

	/**
	 * 不会返回null；code为"0"且有ServiceResponse时有效
	 */
	public static YIPayDetails getFromJSONString(String json) {
		YIPayDetails details = new YIPayDetails();
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				// Compares strings, and optString turns a numeric 0 into "0", so the check passes
				// for either form.
				if ("0".equals(obj.optString("code"))) {
					obj = obj.optJSONObject("content");
					// date and expiretime come from content, while the payment fields come from
					// its ServiceResponse child. Both objects must exist for parsing to go on.
					JSONObject res = obj == null ? null : obj.optJSONObject("ServiceResponse");
					if (res != null) {
						details.date = obj.optString("date");
						details.expireTime = obj.optLong("expiretime");
						details.partnerid = res.optString(YIPayToken.PARTNERID);
						details.partnername = res.optString(YIPayToken.PARTNERNAME);
						details.supplyorgcode1 = res.optString(YIPayToken.SUPPLYORGCODE1);
						details.supplyorgcode2 = res.optString(YIPayToken.SUPPLYORGCODE2);
						details.supplyorgcode3 = res.optString(YIPayToken.SUPPLYORGCODE3);
						details.supplyorgcode4 = res.optString(YIPayToken.SUPPLYORGCODE4);
						details.productno = res.optString(YIPayToken.PRODUCTNO);
						details.partnerorderid = res.optString(YIPayToken.PARTNERORDERID);
						details.orderid = res.optString(YIPayToken.ORDERID);
						details.txnamount = res.optString(YIPayToken.TXNAMOUNT);
						details.rating = res.optString(YIPayToken.RATING);
						details.goodsname = res.optString(YIPayToken.GOODSNAME);
						details.goodscount = res.optString(YIPayToken.GOODSCOUNT);
						details.sig = res.optString(YIPayToken.SIG);
						// Set last, so an exception partway through leaves vailde false even if
						// some fields are already filled.
						details.vailde = true;
					}
				}
			} catch (Exception e) {
				// Parse errors are only logged; the caller gets an invalid instance that may be
				// empty or partly filled.
				e.printStackTrace();
			}
		}
		return details;
	}
}
