/*
 * Holds display data for a product summary on top of ImageBean: past and current prices, a rebate,
 * further images, special text, an array of base information lines and a buyer string. It has no
 * parsing or logic; values come only through its setters, and getters hand back the stored list
 * and array themselves, so changes made through them alter this object.
 */
package com.fenlera.bean.cart;

import com.lib.api.bean.ImageBean;

import java.util.ArrayList;

public class ProductShortcut extends ImageBean {
	
	private static final long serialVersionUID = 9078139464361920579L;
	/**
	 * Whole-number prices, unlike rebate, which is a float.
	 */
	private int pricePast;
	private int priceNow;
	private float rebate;
	private ArrayList<ImageBean> images;
	private String specialInfo;
	/**
	 * Returned as stored, so callers editing the array change this object's contents.
	 */
	private String[] baseInfo;
	private String buyer;
	
	public float getRebate() {
		return rebate;
	}
	public void setRebate(float rebate) {
		this.rebate = rebate;
	}
	public int getPricePast() {
		return pricePast;
	}
	public void setPricePast(int pricePast) {
		this.pricePast = pricePast;
	}
	public int getPriceNow() {
		return priceNow;
	}
	public void setPriceNow(int priceNow) {
		this.priceNow = priceNow;
	}
	public ArrayList<ImageBean> getImages() {
		return images;
	}
	public void setImages(ArrayList<ImageBean> images) {
		this.images = images;
	}
	public String[] getBaseInfo() {
		return baseInfo;
	}
	public void setBaseInfo(String[] baseInfo) {
		this.baseInfo = baseInfo;
	}
	public String getBuyer() {
		return buyer;
	}
	public void setBuyer(String buyer) {
		this.buyer = buyer;
	}
	public String getSpecialInfo() {
		return specialInfo;
	}
	public void setSpecialInfo(String specialInfo) {
		this.specialInfo = specialInfo;
	}
}
