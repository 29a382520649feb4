/*
 * Parses a cart response into validity, message, server and end times, totals and a list of
 * CartProduct items. The top-level "code" decides validity, and only then is "content" read field
 * by field, with each list item built by CartProduct.getFromJSONObject_2. Numbers arrive as
 * strings and are converted with Long.valueOf or Integer.valueOf. Exceptions are printed and
 * swallowed, so fields read after a failing one keep their defaults, and callers check isValide
 * and isEmpty.
 */
package com.fenlera.bean.cart;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartDetail {
	private boolean valide;
	private String msg;
	private long sysTime;
	private long endTime;
	private int totalAmount;
	private int totalCount;
	private List<CartProduct> product;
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
	public long getSysTime() {
		return sysTime;
	}
	public void setSysTime(long sysTime) {
		this.sysTime = sysTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public int getTotalAmount() {
		return totalAmount;
	}
	public void setTotalAmount(int totalAmount) {
		this.totalAmount = totalAmount;
	}
	public int getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	public List<CartProduct> getProducts() {
		return product;
	}
	public void setProducts(List<CartProduct> product) {
		this.product = product;
	}
	
	/**
	 * 是否不包含商品
	 */
	public boolean isEmpty(){
		// Covers both cases the parser leaves behind: no list (null) and a list from which every
		// item was skipped.
		return this.product==null || this.product.isEmpty();
	}
	
	/**
	 * Returns a new CartDetail for every input; null or empty json gives valide false and null
	 * products.
	 */
	public static CartDetail getFromJSONString(String json) {
		CartDetail detail = new CartDetail();
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				String str = obj.optString("code");
				detail.setValide("0".equals(str));
				detail.setMessage(obj.optString("msg"));
				if (detail.isValide()) {
					obj=obj.optJSONObject("content");
					// A successful code with no "content" object is reported as invalid, so
					// isValide alone tells callers whether cart data was read.
					if(obj==null){
						detail.setValide(false);
						return detail;
					}
					
					// optString also turns a JSON number into text, so "systime": 1500 and
					// "systime": "1500" both give 1500; a missing key gives "" and is skipped,
					// while a non-numeric value throws and aborts the rest of the parse.
					str = obj.optString("systime");
					if (!TextUtils.isEmpty(str))
						detail.setSysTime(Long.valueOf(str));
					str = obj.optString("endtime");
					if (!TextUtils.isEmpty(str))
						detail.setEndTime(Long.valueOf(str));
					
					str = obj.optString("totalcount");
					if (!TextUtils.isEmpty(str))
						detail.setTotalCount(Integer.valueOf(str));
					
					str = obj.optString("totalamount");
					if (!TextUtils.isEmpty(str))
						detail.setTotalAmount(Integer.valueOf(str));

					JSONArray array = obj.optJSONArray("list");
					CartProduct product = null;
					if (null != array) {
						List<CartProduct> products = null;
						int length = array.length();
						// An empty array returns here with products still null.
						if (length <= 0)
							return detail;

						for (int i = 0; i < length; i++) {
							// The list is created on the first pass with capacity equal to the
							// array length.
							if (i == 0)
								products = new ArrayList<CartProduct>(length);
							product = CartProduct.getFromJSONObject_2(array
									.optJSONObject(i));
							// Entries that are not JSON objects come back null and are dropped, so
							// a list of three with a plain string in the middle yields two
							// products.
							if (null != product)
								products.add(product);
						}
						detail.setProducts(products);

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return detail;
	}
}
