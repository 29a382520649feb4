/*
 * Mutable, serializable summary of a paid order: its id, a float amount, the date, the chosen
 * payment type and a code telling which screen the order came from.
 */
package com.fenlera.bean.pay;

import java.io.Serializable;

/**
 * 支付成功的订单摘要，用于显示支付结果。
 */
public class OrderPayResultSnap implements Serializable {

	private static final long serialVersionUID = 1L;
	private String orderId;
	/** 支付金额 */
	private float amount;
	private String date;
	private PayType payment;
	/** 订单来源：10确认订单，11订单列表，12订单详情 */
	private int type;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * A float, unlike the int amounts of the order beans, so it can carry a fractional part.
	 */
	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public PayType getPayment() {
		return payment;
	}

	public void setPayment(PayType payment) {
		this.payment = payment;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
