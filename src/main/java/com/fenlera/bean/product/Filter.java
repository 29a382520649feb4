/*
 * Describes one filter group with its key, name, value and count, plus the options parsed from its
 * "list" array as FilterValue objects. The selected flag is never read from JSON and changes only
 * through setSelected.
 */
package com.fenlera.bean.product;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String name;

	private int count;
	private String value;
	private List<FilterValue> values;

	private boolean selected;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public List<FilterValue> getValues() {
		return values;
	}

	public void setValues(List<FilterValue> values) {
		this.values = values;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	 // {"key":"","name":"","value":"","count":30,"list":[{"key":"","name":""}]}

	public static Filter fromJSONObject(JSONObject obj) {
		// Returns null only for a null object. Missing keys give "" or 0 through the opt getters.
		Filter filter = null;
		if (obj != null) {
			filter = new Filter();
			filter.setKey(obj.optString("key"));
			filter.setName(obj.optString("name"));
			filter.setValue(obj.optString("value"));
			filter.setCount(obj.optInt("count"));
			JSONArray array = obj.optJSONArray("list");
			// values stays null when "list" is absent, but an empty array gives an empty list.
			// Non-object elements and null results from FilterValue.fromJSONObject are skipped, so
			// the list may be shorter than the array.
			if(array != null) {
				int length = array.length();
				List<FilterValue> values = new ArrayList<FilterValue>(length);
				for(int i = 0; i < length; i++) {
					JSONObject o = array.optJSONObject(i);
					if(o != null) {
						FilterValue value = FilterValue.fromJSONObject(o);
						if(value != null) values.add(value);
					}
				}
				filter.setValues(values);
			}
		}
		return filter;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
