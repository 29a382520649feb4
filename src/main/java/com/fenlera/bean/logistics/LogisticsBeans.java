/*
 * Plain holder for an order's logistics: the order id and date, one delivery address and a list of
 * packages. It is built with the empty constructor, and every value is then set through setters.
 */
package com.fenlera.bean.logistics;

import com.lib.api.bean.AddressBean;

import java.io.Serializable;
import java.util.List;

/**
 * 订单的物流信息：订单编号、日期、收货地址和各个包裹。由Paraser.parseLogisticsBeans填充。
 */
public class LogisticsBeans implements Serializable {
	private static final long serialVersionUID = 1L;
	private String orderId;
	private String date;
	/** 收货地址 */
	private AddressBean mAddressBean;
	/** 包裹列表 */
	private List<LogisticsDetailBeans> mList;

	public LogisticsBeans() {

	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public AddressBean getmAddressBean() {
		return mAddressBean;
	}

	public void setmAddressBean(AddressBean mAddressBean) {
		this.mAddressBean = mAddressBean;
	}

	/**
	 * Returns the stored list itself; null until setmList is called.
	 */
	public List<LogisticsDetailBeans> getmList() {
		return mList;
	}

	public void setmList(List<LogisticsDetailBeans> mList) {
		this.mList = mList;
	}

}
