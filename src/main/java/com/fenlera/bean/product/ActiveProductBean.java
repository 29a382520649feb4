/*
 * Turns a promotion response string into a bean. The response code decides validity, and only a
 * valid response that has a content object fills the timing, share, name and product fields. Each
 * element of the content's list goes through ActiveProduct's factory. getActiveProductArray then
 * groups such a product list two per row into ActiveProductPairs. Any exception during parsing is
 * printed and leaves the bean with whatever fields were set before it.
 */
package com.fenlera.bean.product;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveProductBean {

	private String name;
	private String key;
	private boolean collect;
	private String shareUrl;
	private long startTime;
	private long endTime;
	private long systemTime;
	/**
	 * True only when the response code read as a string equals "0"; set by getFromJSONString.
	 */
	private boolean vailde;
	private String msg;
	private String activePromotionDesc;
	private List<ActiveProduct> products;

	public String getActivePromotionDesc() {
		return activePromotionDesc;
	}

	public void setActivePromotionDesc(String activePromotionDesc) {
		this.activePromotionDesc = activePromotionDesc;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getSystemTime() {
		return systemTime;
	}

	public void setSystemTime(long systemTime) {
		this.systemTime = systemTime;
	}

	public boolean isVailde() {
		return vailde;
	}

	public void setVailde(boolean vailde) {
		this.vailde = vailde;
	}

	public String getMessag() {
		return msg;
	}

	public void setMessag(String messag) {
		this.msg = messag;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public List<ActiveProduct> getProducts() {
		return products;
	}

	public void setProducts(List<ActiveProduct> products) {
		this.products = products;
	}

	/**
	 * Gives -1 when no list was ever set, unlike 0 for an empty list. The parser never sets an
	 * empty list, because it skips an empty or missing array, so both cases read as -1.
	 */
	public int getRequestProductCount() {
		return products == null ? -1 : products.size();
	}

	public boolean isCollect() {
		return collect;
	}

	public void setCollect(boolean collect) {
		this.collect = collect;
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

	/**
	 * Packs the list in order, two items per pair, into ceil(size/2) pairs. For example, 5
	 * products give lines = 2 + 1 = 3 pairs: (0,1), (2,3), (4,null). A null input returns null and
	 * an empty list returns an empty list.
	 */
	public static List<ActiveProductPairs> getActiveProductArray(List<ActiveProduct> topics) {
		ArrayList<ActiveProductPairs> result = null;
		if (topics == null) {
			result = null;
		} else {
			int size = topics.size();
			// Integer division rounds down, so an odd size needs one more line for its last,
			// unpaired item.
			int lines = size / 2;
			if (size % 2 != 0)
				lines++;
			result = new ArrayList<ActiveProductPairs>(lines);
			int id = 0;
			for (int i = 0; i < lines && id < size; i++) {
				ActiveProductPairs pair = new ActiveProductPairs();
				// The loop condition already holds id < size here. The second check below is the
				// one that leaves the right item null on an odd tail.
				if (id < size) {
					pair.setLeftItem(topics.get(id));
					id++;
				}
				if (id < size) {
					pair.setRightItem(topics.get(id));
					id++;
				}
				result.add(pair);
			}
		}
		return result;
	}

	/**
	 * Always returns a non-null bean. A null or empty string yields all defaults with vailde
	 * false.
	 */
	public static ActiveProductBean getFromJSONString(String raw) {
		ActiveProductBean bean = new ActiveProductBean();
		if (!TextUtils.isEmpty(raw)) {
			try {
				JSONObject rawobj = new JSONObject(raw);
				// optString turns a numeric code into its text, so a code of 0 sent as a number
				// also counts as valid.
				bean.setVailde("0".equals(rawobj.optString("code")));
				bean.setMessag(rawobj.optString("msg"));
				if (bean.isVailde()) {
					// When content is missing, the bean stays valid with only msg set and products
					// null.
					JSONObject obj = rawobj.optJSONObject("content");
					if(obj != null) {
						bean.setCollect(obj.optInt("isCollect") == 1);
						bean.setShareUrl(obj.optString("shareUrl"));
						bean.setStartTime(obj.optLong("startTime"));
						bean.setEndTime(obj.optLong("endTime"));
						bean.setSystemTime(obj.optLong("sysTime"));
						bean.setName(obj.optString("name"));
						bean.setActivePromotionDesc(obj.optString("activePromotionDesc"));
						JSONArray array = obj.optJSONArray("list");
						if (array != null && array.length() > 0) {
							int length = array.length();
							List<ActiveProduct> list = new ArrayList<ActiveProduct>(length);
							ActiveProduct bean2;
							for (int i = 0; i < length; i++) {
								bean2 = ActiveProduct.getFromJSONObject(array
										.optJSONObject(i));
								// Elements that are not JSON objects give null from the factory
								// and are skipped, so the list can be shorter than the array.
								if(bean2 != null) {
									list.add(bean2);
								}
							}
							bean.setProducts(list);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bean;
	}

}
