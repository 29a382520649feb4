/*
 * Carries the order fields shared by list and detail views. The static getFromJSONObject writes
 * them into an instance the caller supplies, so a subclass instance can be passed in and get the
 * shared fields before it reads its own. Amounts are whole ints, and the four can-flags are
 * booleans derived from 0/1 ints. expireDate is a remaining duration as of loading, not a point in
 * time.
 */
package com.fenlera.bean.order;

import org.json.JSONObject;

/**
 * 订单列表(OrderPaymentBean)和订单详情(OrderDetail)共有的订单数据。金额为整数(元)。
 */
public class OrderBaseBean {

	/** 订单编号 */
	private String id;
	/** 下单时间 */
	private String date;
	/** 订单状态描述 */
	private String statusDesc;
	/** 剩余支付时间(毫秒，加载时) */
	private long expireDate;
	/** 商品总额 */
	private int amount;
	/** 应付金额 */
	private int payAmount;
	/** 优惠金额 */
	private int discount;
	/** 配送时间：1工作日，2不限，3周末 */
	private int express;
	/** 礼品卡支付金额 */
	private int giftCardAmount;
	/**
	 * Each can-flag is true only when its key equals 1, so 0, 2 or a missing key all give false.
	 */
	private boolean canPay;
	private boolean canCancel;
	private boolean canExchange;
	private boolean canLogistics;

	public String getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}

	public long getExpireDate() {
		return expireDate;
	}

	public int getAmount() {
		return amount;
	}

	public int getPayAmount() {
		return payAmount;
	}

	public void setPayAmount(int payAmount) {
		this.payAmount = payAmount;
	}

	public int getDiscount() {
		return discount;
	}

	public int getExpress() {
		return express;
	}

	public void setExpress(int express) {
		this.express = express;
	}

	/**
	 * Not filled by getFromJSONObject; stays 0 unless setGiftCardAmount is called.
	 */
	public int getGiftCardAmount() {
		return giftCardAmount;
	}

	public void setGiftCardAmount(int giftCardAmount) {
		this.giftCardAmount = giftCardAmount;
	}

	public boolean isCanPay() {
		return canPay;
	}

	public void setCanPay(boolean canPay) {
		this.canPay = canPay;
	}

	public boolean isCanCancel() {
		return canCancel;
	}

	public void setCanCancel(boolean canCancel) {
		this.canCancel = canCancel;
	}

	public boolean isCanExchange() {
		return canExchange;
	}

	public boolean isCanLogistics() {
		return canLogistics;
	}

	public void setCanLogistics(boolean canLogistics) {
		this.canLogistics = canLogistics;
	}

	/**
	 * 把obj中共有的订单数据填入bean，返回bean。各标志只有值为1时为真。
	 */
	public static OrderBaseBean getFromJSONObject(JSONObject obj, OrderBaseBean bean) {
		// A null obj returns bean unchanged. A null bean with a non-null obj throws
		// NullPointerException on the first assignment.
		if (obj != null) {
			bean.id = obj.optString("orderId");
			bean.date = obj.optString("date");
			bean.statusDesc = obj.optString("statusDesc");
			// optLong and optInt return 0 for a missing or non-numeric key, so an absent amount
			// reads as 0 yuan and an absent expireDate as no time left.
			bean.expireDate = obj.optLong("expireDate");
			bean.amount = obj.optInt("amount");
			bean.payAmount = obj.optInt("payAmount");
			bean.discount = obj.optInt("discount");
			bean.express = obj.optInt("express");
			bean.canPay = obj.optInt("canPay") == 1;
			bean.canCancel = obj.optInt("canCancel") == 1;
			bean.canExchange = obj.optInt("canExchange") == 1;
			bean.canLogistics = obj.optInt("canLogistics") == 1;
		}
		return bean;
	}
}
