/*
 * Parses a fee-confirmation response string into amounts, an optional carriage and an optional
 * coupon. getFromJSONString always returns a bean, never null. valide comes from the top-level
 * code being the string "0", and the content object, if present, is read whatever that code was.
 * Carriage parsing is delegated to CarriageBean, while the coupon is built here by hand from the
 * couponcode object. Parse errors are printed and swallowed, leaving whatever fields were already
 * set.
 */
package com.fenlera.bean.order;

import android.text.TextUtils;

import com.lib.api.bean.Coupon;

import org.json.JSONObject;

public class ConfirmOrderFee {

	/**
	 * 不享受优惠的金额
	 */
	private int discountAmount;

	/***
	 * 总金额
	 */
	private int totalAmount;
	/**
	 * 支付金额
	 */
	private int payAmount;

	/**
	 * 运费优惠
	 */
	private CarriageBean carriage;
	/**
	 * 优惠券信息
	 */
	private Coupon coupon;
	private boolean valide;

	/**
	 * 返回的信息
	 */
	private String msg;

	public int getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(int discountAmount) {
		this.discountAmount = discountAmount;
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

	public CarriageBean getCarriage() {
		return carriage;
	}

	public void setCarriage(CarriageBean carriage) {
		this.carriage = carriage;
	}

	public Coupon getCoupon() {
		return coupon;
	}

	public void setCoupon(Coupon coupon) {
		this.coupon = coupon;
	}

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

	public ConfirmOrderFee() {

	}

	public static ConfirmOrderFee getFromJSONString(String json) {
		ConfirmOrderFee bean = new ConfirmOrderFee();
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				bean.setValide("0".equals(obj.optString("code")));
				bean.setMessage(obj.optString("msg"));

				obj = obj.optJSONObject("content");

				// A missing content object forces valide to false even when code was "0": for
				// {"code":"0"} the bean ends with valide false and only msg set.
				if (obj == null) {
					bean.setValide(false);
					return bean;
				}
				bean.setTotalAmount(obj.optInt("amount"));
				bean.setPayAmount(obj.optInt("payamount"));
				bean.setDiscountAmount(obj.optInt("discountamount"));
				CarriageBean car = CarriageBean.getFromJSONObject(obj
						.optJSONObject("carriage"));
				bean.setCarriage(car);
				obj = obj.optJSONObject("couponcode");
				// The coupon is built only when couponcode carries an expiredate key, though the
				// stored expiry is read from validitydate.
				if (obj != null && obj.has("expiredate")) {
					Coupon coupon = new Coupon();
					coupon.setAmount(obj.optInt("amount"));
					// Unlike the optInt calls around it, getInt throws when discountamount is
					// absent or not numeric. The catch below then leaves coupon unset while the
					// amounts and carriage stay filled.
					coupon.setDiscount(obj.getInt("discountamount"));
					coupon.setId(obj.optString("couponcode"));
					coupon.setName(obj.optString("name"));
					coupon.setRule(obj.optString("desc"));
					coupon.setExpiryDate(obj.optString("validitydate"));
					coupon.setType(2);
					bean.setCoupon(coupon);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bean;
	}

}
