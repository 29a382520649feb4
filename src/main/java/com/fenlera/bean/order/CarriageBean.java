/*
 * Carries an amount, a reduction and a description parsed from JSON. getFromJSONObject returns
 * null unless the object exists and has an amount key, so callers can end up storing a null
 * carriage.
 */
package com.fenlera.bean.order;

import org.json.JSONObject;

public class CarriageBean {
	private int amount;
	private int reduction;
	/**
	 * 描述
	 */
	private String desc;

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}



	public int getReduction() {
		return reduction;
	}

	public void setReduction(int reduction) {
		this.reduction = reduction;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public static CarriageBean getFromJSONObject(JSONObject obj) {
		CarriageBean bean = null;
		if (obj!= null && obj.has("amount")) {
			bean = new CarriageBean();
			// optInt yields 0 for a missing reduction, so only the amount key decides whether a
			// bean is created.
			bean.setAmount(obj.optInt("amount"));
			bean.setDesc(obj.optString("desc"));
			bean.setReduction(obj.optInt("reduction"));
		}
		return bean;
	}

}
