/*
 * Parses a filter response into a list of Filter entries. Response code "0" marks it valid, and a
 * missing content object sets it back to invalid. Each element of content's list is parsed through
 * Filter.fromJSONObject. Only JSONException is caught, and it is printed.
 */
package com.fenlera.bean.product;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 筛选对象
 * 
 */
public class BaseFilter implements Serializable {

	private static final long serialVersionUID = 722314265230980330L;

	private boolean valide;
	private String msg;

	private List<Filter> mFilters;

	public boolean isValide() {
		return valide;
	}

	public void setValide(boolean valide) {
		this.valide = valide;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public List<Filter> getmFilters() {
		return mFilters;
	}

	public void setmFilters(List<Filter> mFilters) {
		this.mFilters = mFilters;
	}

	/**
	 * Always returns a non-null object. mFilters stays null when raw is empty, the response is
	 * invalid, content is missing, or the list is missing or empty.
	 */
	public static BaseFilter fromJSONObject(String raw) {
		BaseFilter filter = new BaseFilter();
		if (!TextUtils.isEmpty(raw)) {
			try {
				JSONObject rawobj = new JSONObject(raw);
				filter.setValide("0".equals(rawobj.optString("code")));
				filter.setMsg(rawobj.optString("msg"));
				if (filter.isValide()) {
					JSONObject obj = rawobj.optJSONObject("content");
					// Here a missing content clears validity, so a valid result always had a
					// content object.
					if (obj == null)
						filter.setValide(false);
					else {
						JSONArray array = obj.optJSONArray("list");
						if (array != null && array.length() > 0) {
							int length = array.length();
							List<Filter> filteres = new ArrayList<Filter>(length);
							for (int i = 0; i < length; i++) {
								// getJSONObject throws on a non-object element. The exception
								// jumps to the catch below before setmFilters runs, so the filters
								// already read are dropped and mFilters stays null.
								Filter item = Filter.fromJSONObject(array.getJSONObject(i));
								if (item != null)
									filteres.add(item);
							}
							filter.setmFilters(filteres);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return filter;

	}

}
