/*
 * Holds one product entry of a promotion list, built by the static factory from a JSON object. The
 * factory copies each named key into the bean and fills the inherited url and key. Prices and
 * count are stored as the ints read, with no conversion.
 */
package com.fenlera.bean.product;

import com.lib.api.bean.ImageBean;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ActiveProduct extends ImageBean {

	private static final long serialVersionUID = 4643925248634190332L;
	
	private String productNo;
	private String productName;
	private String brand;
	private int priceNow;
	private int pricePast;
	private String categoryNo;
	private int count;
	private String saleInfo;
	private String subjectNo;

	public String getProductNo() {
		return productNo;
	}

	public void setProductNo(String productNo) {
		this.productNo = productNo;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public int getPriceNow() {
		return priceNow;
	}

	public void setPriceNow(int priceNow) {
		this.priceNow = priceNow;
	}

	public int getPricePast() {
		return pricePast;
	}

	public void setPricePast(int pricePast) {
		this.pricePast = pricePast;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getCategoryNo() {
		return categoryNo;
	}

	public void setCategoryNo(String categoryNo) {
		this.categoryNo = categoryNo;
	}

	public String getSaleInfo() {
		return saleInfo;
	}

	public void setSaleInfo(String saleInfo) {
		this.saleInfo = saleInfo;
	}
	
	public String getSubjectNo() {
		return subjectNo;
	}

	public void setSubjectNo(String subjectNo) {
		this.subjectNo = subjectNo;
	}

	/**
	 * Returns null only for a null object. Absent keys become "" or 0, because optString and
	 * optInt return defaults instead of throwing.
	 */
	public static ActiveProduct getFromJSONObject(JSONObject obj){
		ActiveProduct bean = null;
		if (obj != null){
			bean = new ActiveProduct();
			bean.setProductNo(obj.optString("productNo"));
			bean.setBrand(obj.optString("brandName"));
			bean.setProductName(obj.optString("productName"));
			bean.setSubjectNo(obj.optString("subjectNo"));
			bean.setCategoryNo(obj.optString("categoryNo"));
				
			bean.setPriceNow(obj.optInt("now"));
			bean.setPricePast(obj.optInt("past"));
			bean.setCount(obj.optInt("count"));
			bean.setSaleInfo(obj.optString("rebate"));
			bean.setUrl(obj.optString("picurl"));
			// The key is the URL-encoded form of the value read back through getUrl, so this line
			// must stay after setUrl.
			bean.setKey(URLEncoder.encode(bean.getUrl()));
		}
		return bean;
	}

}
