/*
 * Plain holder for the product number, location and signature strings that arrive with the launch.
 * Each field stays null until its setter runs.
 */
package com.fenlera.bean.pay;

/**
 * 易付通拉起本应用时带来的数据，由YIPayToken保存。
 */
public class YIPayBean {

	private String productNo;
	private String location;
	private String sig;

	public String getProductNo() {
		return productNo;
	}

	public void setProductNo(String productNo) {
		this.productNo = productNo;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getSig() {
		return sig;
	}

	public void setSig(String sig) {
		this.sig = sig;
	}
}
