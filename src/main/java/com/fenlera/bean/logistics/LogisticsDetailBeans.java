/*
 * Holds logistics detail parsed from a JSON object: tracking and carrier strings, store and phone,
 * plus the ordered products and a list of status entries. getFromJSONObject is the entry point. It
 * copies each string key through optString, so an absent key yields an empty string rather than
 * null. It then builds the two lists by handing each array element to
 * OrderProduct.getFromJSONObject and LogisticsStatus.getFromJSONObject. The getters and setters
 * are plain field access with no validation.
 */
package com.fenlera.bean.logistics;

import com.fenlera.bean.order.OrderProduct;
import com.lib.api.bean.ImageBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogisticsDetailBeans extends ImageBean{
	private static final long serialVersionUID = 8043894955407188456L;
	private String ticketNo;
	private String pkgName;
	private String logo;
	private String express;
	private String status;
	private String statusDesc;
	private String phone;
	private String store;
	/**
	 * Stays null, not empty, when the JSON has no products array or the array is empty, so callers
	 * must null-check before iterating.
	 */
	private List<OrderProduct> mProducts;
	private List<LogisticsStatus> mStatus;


	public String getTicketNo() {
		return ticketNo;
	}
	

	
	public String getStore() {
		return store;
	}



	public void setStore(String store) {
		this.store = store;
	}



	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}



	public String getPkgName() {
		return pkgName;
	}



	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}



	public String getLogo() {
		return logo;
	}



	public void setLogo(String logo) {
		this.logo = logo;
	}



	public String getExpress() {
		return express;
	}



	public void setExpress(String express) {
		this.express = express;
	}



	public String getStatus() {
		return status;
	}



	public void setStatus(String status) {
		this.status = status;
	}



	public String getStatusDesc() {
		return statusDesc;
	}



	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}



	public String getPhone() {
		return phone;
	}



	public void setPhone(String phone) {
		this.phone = phone;
	}



	public List<OrderProduct> getmProducts() {
		return mProducts;
	}



	public void setmProducts(List<OrderProduct> mProducts) {
		this.mProducts = mProducts;
	}



	public List<LogisticsStatus> getmStatus() {
		return mStatus;
	}



	public void setmStatus(List<LogisticsStatus> mStatus) {
		this.mStatus = mStatus;
	}



	public static LogisticsDetailBeans getFromJSONObject(JSONObject obj){
		LogisticsDetailBeans bean = new LogisticsDetailBeans();

		bean.setTicketNo(obj.optString("ticketNo"));
		bean.setPkgName(obj.optString("pkgName"));
		bean.setLogo(obj.optString("logo"));
		bean.setExpress(obj.optString("express"));
		bean.setStatus(obj.optString("status"));
		bean.setStatusDesc(obj.optString("statusDesc"));
		bean.setPhone(obj.optString("phone"));
		bean.setStore(obj.optString("store"));
		
		JSONArray productArray = obj.optJSONArray("products");
		// Array entries that are not JSON objects are skipped, so for [ {..}, 5, {..} ] the list
		// gets two products and its indexes no longer match the array.
		if(productArray != null && productArray.length()>0) {
			ArrayList<OrderProduct> mProducts = new ArrayList<OrderProduct>();
			for(int i=0;i<productArray.length();i++) {
				JSONObject item = productArray.optJSONObject(i);
				if(item != null) {
					OrderProduct mOrderProduct = OrderProduct.getFromJSONObject(item);
					mProducts.add(mOrderProduct);
				}
			}
			bean.setmProducts(mProducts);
		}
		
		// Parsed the same way as products: a missing or empty array leaves mStatus null, and list
		// order follows the JSON array order.
		JSONArray logisticsArray = obj.optJSONArray("logistics");
		if(logisticsArray != null && logisticsArray.length()>0) {
			ArrayList<LogisticsStatus> mStatus = new ArrayList<LogisticsStatus>();
			for(int i=0;i<logisticsArray.length();i++) {
				JSONObject item = logisticsArray.optJSONObject(i);
				if(item != null) {
					LogisticsStatus mLogisticsStatus = LogisticsStatus.getFromJSONObject(item);
					mStatus.add(mLogisticsStatus);
				}
			}
			bean.setmStatus(mStatus);
		}
		
		
		return bean;
	}

	

}
