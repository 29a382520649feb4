/*
 * Holds the state of a payment for an order: date and expiry, main and sub pay mode, amount, order
 * id, three payment arguments, status text, the allowed actions (cancel, confirm, pay), and the
 * offered and selected payment types. getFromJSONObject fills an existing or new instance from a
 * payment-info object and marks it valid. OrderPaymentData reuses it by passing itself in.
 */
package com.fenlera.bean.pay;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class PaymentData implements Serializable {

	private static final long serialVersionUID = 1592980560432637262L;
	private String date;
	private long expireTime;
	private int payId;
	private int paySubId;
	/**
	 * A float, so a decimal amount from the payment info survives: "12.50" becomes 12.5f.
	 */
	private float amount;
	private String orderid;
	/**
	 * After parsing this always has three elements, and a missing key becomes "".
	 */
	private String[] payArgs;
	private String status;
	private String data;
	private boolean canCancel;
	private boolean canConfirm;
	private boolean canPay;
	private String msg;
	private boolean valide;
	private ArrayList<PayType> payments;
	private PayType pay;
	
	public PayType getPayment() {
		return pay;
	}

	public void setPayment(PayType pay) {
		this.pay = pay;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public String getOrderId() {
		return orderid;
	}

	public void setOrderId(String orderid) {
		this.orderid = orderid;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getPayId() {
		return payId;
	}

	public void setPayId(int payId) {
		this.payId = payId;
	}

	public int getPaySubId() {
		return paySubId;
	}
	
	public void setPaySubId(int paySubId) {
		this.paySubId = paySubId;
	}
	
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String[] getPayArgs() {
		return payArgs;
	}

	public void setPayArgs(String[] payArgs) {
		this.payArgs = payArgs;
	}

	public boolean canCancel() {
		return canCancel;
	}

	public void setCanCancel(boolean canCancel) {
		this.canCancel = canCancel;
	}

	public boolean canPay() {
		return canPay;
	}

	public void setCanPay(boolean canPay) {
		this.canPay = canPay;
	}

	public boolean canConfirm() {
		return canConfirm;
	}

	public void setCanConfirm(boolean canConfirm) {
		this.canConfirm = canConfirm;
	}

	public String getMessage() {
		return msg;
	}

	public void setMessage(String msg) {
		this.msg = msg;
	}

	public boolean isValide() {
		return valide;
	}

	public void setValide(boolean valide) {
		this.valide = valide;
	}

	public ArrayList<PayType> getPayments() {
		return payments;
	}

	public void setPayments(ArrayList<PayType> payments) {
		this.payments = payments;
	}

	public static PaymentData getFromJSONObject(JSONObject obj,PaymentData data){
		// Without a "date" key the argument comes back untouched: not marked valid, and still null
		// when null was passed.
		if(null!=obj && obj.has("date")){
			if(data==null)data=new PaymentData();
			data.setValide(true);
			data.setDate(obj.optString("date"));
			data.setExpireTime(obj.optLong("expiretime"));
			data.setPayId(obj.optInt("mainpaymode"));
			data.setPaySubId(obj.optInt("subpaymode"));
			String value = obj.optString("amount");
			// Float.valueOf throws NumberFormatException on non-numeric text. That is not caught
			// here, so the order id, arguments, status and flags below stay unset.
			// OrderPaymentData's catch handles the exception.
			if(!TextUtils.isEmpty(value))
				data.setAmount(Float.valueOf(value));
			data.setOrderId(obj.optString("orderid"));
			data.setPayArgs(new String[] {obj.optString("payarg1"),
										  obj.optString("payarg2"),
										  obj.optString("payarg3")});
			data.setStatus(obj.optString("statusdesc"));
			data.setData(obj.optString("data"));
			// Each flag is true only for 1. A missing key reads as 0 and gives false.
			data.setCanCancel(obj.optInt("cancancel")==1?true:false);
			data.setCanConfirm(obj.optInt("canconfirm")==1?true:false);
			data.setCanPay(obj.optInt("canpay")==1?true:false);
		}
		return data;
	}
}
