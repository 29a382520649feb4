/*
 * Builds a product snapshot from a cart line plus an optional cached detail, and fills a
 * ProductShortcut with images and descriptive text. The cart line always supplies the id, name,
 * brand, properties, unit price and count. A detail, when present, adds the category, the share
 * url and the shortcut's images, base info, buyer and special info.
 */
package com.fenlera.bean.cart;

import com.fenlera.bean.product.ProductDetailBean;
import com.lib.api.bean.ImageBean;

import java.util.ArrayList;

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

	/**
	 * 购物车商品的快照：名称、属性、单价和数量取自购物车；图片、介绍和分享地址取自缓存的商品详情，
	 * 没有缓存的详情(detail为null)时只有购物车里的图片
	 */
	public Product(CartProduct item, ProductDetailBean detail) {
		id = item.getId();
		name = item.getName();
		brand = item.getBrand();
		firstPropertyName = item.getFristPropName();
		firstPropertyValue = item.getFristPropValue();
		secondPropertyName = item.getSecondPropName();
		secondPropertyValue = item.getSecondPropValue();
		// amount is the unit price taken from the cart line, not price times count.
		amount = item.getPrice();
		count = item.getCount();
		// The shortcut is created in both branches, so getShortCut never returns null for an
		// instance built here.
		shortCut = new ProductShortcut();
		if (detail != null) {
			cate = detail.getCategory();
			setUrl(detail.getUrl());
			shortCut.setImages(detail.getImages());
			shortCut.setBaseInfo(detail.getBaseInfos());
			shortCut.setBuyer(detail.getBuyer());
			shortCut.setSpecialInfo(detail.getSpecialInfo());
		} else {
			// With no detail, the cart item itself becomes the only image, since a CartProduct is
			// added where an ImageBean is expected. Base info is an empty array rather than null,
			// and cate and url stay null.
			ArrayList<ImageBean> images = new ArrayList<ImageBean>();
			images.add(item);
			shortCut.setImages(images);
			shortCut.setBaseInfo(new String[0]);
		}
	}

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
