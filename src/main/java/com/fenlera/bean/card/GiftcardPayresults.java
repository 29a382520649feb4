/*
 * Parses the result of a gift card payment request: a validity flag and message from the top
 * level, then the payment outcome and amounts from "content". When "content" is present, payDetail
 * is built by PaymentData.getFromJSONObject from "payinfo". Any exception is printed and
 * swallowed, so the returned bean can be partly filled, and callers need to check isValide first.
 */
package com.fenlera.bean.card;

import android.text.TextUtils;

import com.fenlera.bean.pay.PaymentData;

import org.json.JSONObject;

public class GiftcardPayresults {
	//1部分支付，2是全部支付
	public static final int GIFT_CARD_PAY_PART = 1;
	public static final int GIFT_CARD_PAY_ALL = 2;
	
	/**
	 * Set from the response "code" being "0", separately from the code field below.
	 */
	private boolean valide;
	private String msg;
	/**
	 * Holds "payresult" from the content object, not the response-level code, which only drives
	 * valide.
	 */
	private int code;
	private int totalAmount;
	private int payAmount;
	private int discountAmount;
	private int giftcardAmount;
	private PaymentData payDetail;
	
	public boolean isValide() {
		return valide;
	}

	public void setValide(boolean valide) {
		this.valide = valide;
	}

	public String getMessage() {
		return msg;
	}

	public void setMessage(String msg) {
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(int totalAmount) {
		this.totalAmount = totalAmount;
	}

	public int getPayAmount() {
		return payAmount;
	}

	public void setPayAmount(int payAmount) {
		this.payAmount = payAmount;
	}

	public int getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(int discountAmount) {
		this.discountAmount = discountAmount;
	}

	public int getGiftcardAmount() {
		return giftcardAmount;
	}

	public void setGiftcardAmount(int giftcardAmount) {
		this.giftcardAmount = giftcardAmount;
	}

	public PaymentData getPayDetail() {
		return payDetail;
	}

	public void setPayDetail(PaymentData payDetail) {
		this.payDetail = payDetail;
	}

	/**
	 * Null or empty input gives a bean with valide false and every other field at its default.
	 */
	public static GiftcardPayresults getFromJSONString(String json) {
		GiftcardPayresults bean = new GiftcardPayresults();
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				bean.setValide("0".equals(obj.optString("code")));
				bean.setMessage(obj.optString("msg"));
				if(bean.isValide()){
					obj = obj.optJSONObject("content");
					if(null!=obj){
						// Must run before the amount read on the next line, so a result code is
						// kept even when that read fails.
						bean.setCode(obj.optInt("payresult"));
						// getInt throws if "amount" is missing or not a number; the catch then
						// leaves this and every later field at 0 and payDetail null, while code,
						// valide and msg are already set.
						bean.setTotalAmount(obj.getInt("amount"));
						bean.setPayAmount(obj.optInt("onlineamount"));
						bean.setDiscountAmount( obj.optInt("discountamount"));
						bean.setGiftcardAmount( obj.optInt("giftcardamount"));
						bean.setPayDetail(PaymentData.getFromJSONObject(
								obj.optJSONObject("payinfo"), null));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bean;
	}

}
