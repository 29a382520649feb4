package com.fenlera.bean.product;

import java.io.Serializable;

/**
 * A second-level option (e.g. a size) of a FirstProperty, with its sku and stock.
 */
public class SecondProperty implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String sku;
	/** 库存 */
	private int count;
	private boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
