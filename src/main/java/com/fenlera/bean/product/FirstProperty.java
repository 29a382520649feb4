/*
 * Represents a first-level option: an inherited image, a name, a selected flag and its list of
 * second-level options. ProductDetailBean reads and sets the flag when it tracks which option is
 * chosen.
 */
package com.fenlera.bean.product;

import com.lib.api.bean.ImageBean;

import java.util.ArrayList;

public class FirstProperty extends ImageBean {

	private static final long serialVersionUID = 1L;
	private String name;
	private boolean selected;
	private ArrayList<SecondProperty> secondProperties;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<SecondProperty> getSecondProperties() {
		return secondProperties;
	}

	public void setSecondProperties(ArrayList<SecondProperty> secondProperties) {
		this.secondProperties = secondProperties;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
