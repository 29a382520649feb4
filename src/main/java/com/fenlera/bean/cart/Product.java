package com.fenlera.bean.cart;

import com.lib.api.bean.ImageBean;

/**
 * 商品快照。url为分享地址。
 */
public class Product extends ImageBean {

	private static final long serialVersionUID = 1L;
	private String id;
	/** 品类，用于尺码对照表 */
	private String cate;
	private String name;
	private String brand;
	private ProductShortcut shortCut;
	private String firstPropertyName;
	private String firstPropertyValue;
	private String secondPropertyName;
	private String secondPropertyValue;
	/** 单价 */
	private int amount;
	private int count;

	public String getId() {
		return id;
	}

	public String getCate() {
		return cate;
	}

	public void setCate(String cate) {
		this.cate = cate;
	}

	public String getName() {
		return name;
	}

	public String getBrand() {
		return brand;
	}

	public ProductShortcut getShortCut() {
		return shortCut;
	}

	public String getFirstPropertyName() {
		return firstPropertyName;
	}

	public String getFirstPropertyValue() {
		return firstPropertyValue;
	}

	public String getSecondPropertyName() {
		return secondPropertyName;
	}

	public String getSecondPropertyValue() {
		return secondPropertyValue;
	}

	public int getAmount() {
		return amount;
	}

	public int getCount() {
		return count;
	}
}
