/*
 * Extends the paid-order summary with what is needed to choose a payment again: remaining time,
 * whether cash on delivery is allowed, the gift card balance and the offered payment types.
 */
package com.fenlera.bean.pay;

import java.util.ArrayList;

/**
 * 未完成支付的订单，用于重新选择支付方式。
 */
public class OrderPayResult extends OrderPayResultSnap {

	private static final long serialVersionUID = 1L;
	/** 剩余支付时间(毫秒) */
	private long expireTime;
	/** 是否可以货到付款：1可以 */
	private int code;
	/** 礼品卡余额 */
	private int giftcard;
	private ArrayList<PayType> payments;

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getGiftcard() {
		return giftcard;
	}

	public void setGiftcard(int giftcard) {
		this.giftcard = giftcard;
	}

	/**
	 * Returns the stored list itself, or null if setPayments was never called.
	 */
	public ArrayList<PayType> getPayments() {
		return payments;
	}

	public void setPayments(ArrayList<PayType> payments) {
		this.payments = payments;
	}
}
