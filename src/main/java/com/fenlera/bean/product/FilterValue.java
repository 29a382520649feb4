package com.fenlera.bean.product;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One selectable value of a Filter: {"key":"","name":""}. The key is the id sent back as sizeNo.
 * selected is not read from JSON and starts false.
 */
public class FilterValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	private boolean selected;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public static FilterValue fromJSONObject(JSONObject obj) {
		// Returns null only for a null object.
		FilterValue value = null;
		if (obj != null) {
			value = new FilterValue();
			value.setId(obj.optString("key"));
			value.setName(obj.optString("name"));
		}
		return value;
	}

}
