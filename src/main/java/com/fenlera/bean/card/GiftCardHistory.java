/*
 * Holds one change to a gift card's balance (amount, numeric type, date text and type description)
 * and builds it from a JSON object. getFromJSONString always returns a new instance: with a null
 * object every field stays at its default, and missing keys become 0 or an empty string through
 * optInt and optString.
 */
package com.fenlera.bean.card;

import java.io.Serializable;

import org.json.JSONObject;

public class GiftCardHistory implements Serializable{

	private static final long serialVersionUID = -9064352393216166268L;
	private int changeAmount;
	private int changeType;
	private String dateChange;
    private String typeDesc;

	public int getChangeAmount() {
		return changeAmount;
	}

	public void setChangeAmount(int changeAmount) {
		this.changeAmount = changeAmount;
	}

	public String getDateChange() {
		return dateChange;
	}

	public void setDateChange(String dateChange) {
		this.dateChange = dateChange;
	}

	public int getChangeType() {
		return changeType;
	}

	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}

	public String getTypeDesc() {
		return typeDesc;
	}

	public void setTypeDesc(String typeDesc) {
		this.typeDesc = typeDesc;
	}
	
	public static GiftCardHistory getFromJSONString(JSONObject obj){
		GiftCardHistory bean=new GiftCardHistory();
		if(null!=obj){
			bean.setChangeAmount(obj.optInt("changeAmount"));
			bean.setDateChange(obj.optString("dateChange"));
			bean.setChangeType(obj.optInt("changeType"));
			bean.setTypeDesc(obj.optString("typeDesc"));
		}
		return bean;
	}

}
