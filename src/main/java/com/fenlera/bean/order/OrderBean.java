/*
 * Parses one source's product group of an order from a JSON object that holds a list array.
 */
package com.fenlera.bean.order;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单中一个来源的商品：{"list":[商品...]}
 */
public class OrderBean {

	private List<OrderProduct> products;

	public List<OrderProduct> getProducts() {
		return products;
	}

	/**
	 * obj为null时返回null；没有"list"时商品列表为null
	 */
	public static OrderBean getFromJSONObject(JSONObject obj) {
		OrderBean bean = null;
		if (obj != null) {
			bean = new OrderBean();
			JSONArray array = obj.optJSONArray("list");
			if (array != null) {
				int length = array.length();
				bean.products = new ArrayList<OrderProduct>(length);
				for (int i = 0; i < length; i++) {
					OrderProduct product = OrderProduct.getFromJSONObject(array.optJSONObject(i));
					// Null results are skipped, so products can hold fewer entries than the array.
					if (product != null) {
						bean.products.add(product);
					}
				}
			}
		}
		return bean;
	}
}
