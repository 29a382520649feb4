/*
 * Parses a gift card history response into a validity flag, message, balance and a list of
 * GiftCardHistory entries. getFromJSONString is the only way the fields are filled from JSON, and
 * each list entry is built by GiftCardHistory.getFromJSONString. Parse errors are printed and
 * swallowed, so callers always get a bean and must check isVailde and then whether the list is
 * null.
 */
package com.fenlera.bean.card;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftCardHistoryBean {
	/**
	 * True only when the response "code" is the string "0"; balance and list are read only in that
	 * case.
	 */
	private boolean vailde;
	private String msg;
	private int balance;
	private List<GiftCardHistory> mList;
	public boolean isVailde() {
		return vailde;
	}

	public void setVailde(boolean vailde) {
		this.vailde = vailde;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public List<GiftCardHistory> getmList() {
		return mList;
	}

	public void setmList(List<GiftCardHistory> mList) {
		this.mList = mList;
	}
	
	/**
	 * Empty or null input returns a bean with vailde false, msg null, balance 0 and mList null.
	 */
	public static GiftCardHistoryBean getFromJSONString(String json) {
		GiftCardHistoryBean bean = new GiftCardHistoryBean();
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				bean.setVailde("0".equals(obj.optString("code")));
				bean.setMsg(obj.optString("msg"));
				if(bean.isVailde()){
					obj = obj.optJSONObject("content");
					if(null!=obj){
						// If "giftcard" is absent, optJSONObject returns null and this call
						// throws; the catch below ends parsing, so vailde and msg stay set while
						// balance stays 0 and mList stays null.
						bean.setBalance(obj.optJSONObject("giftcard").optInt("balance"));
						JSONArray array = obj.optJSONArray("list");
						// An absent or empty "list" leaves mList null rather than an empty list.
						if (null != array && array.length() > 0) {
							int length = array.length();
							List<GiftCardHistory> mGiftCardHistories = new ArrayList<GiftCardHistory>();
							for (int i = 0; i < length; i++) {
								GiftCardHistory mCardHistory = GiftCardHistory
										.getFromJSONString(array.optJSONObject(i));
								if (null != mCardHistory) {
									mGiftCardHistories.add(mCardHistory);
								}
							}
							bean.setmList(mGiftCardHistories);
						}	
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bean;
	}

}
