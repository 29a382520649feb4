/*
 * Represents one cart item, adding category, stock, activity, selection state, property text and
 * error fields to the OrderProduct it extends. getFromJSONObject_2 maps a cart JSON item onto the
 * inherited and own setters, and getFromJSONObject delegates to it with an OrderProduct return
 * type. Numeric fields are read as strings and converted with Integer.valueOf, which throws on bad
 * input; this class does not catch that, so the exception reaches the caller, such as CartDetail's
 * parser.
 */
package com.fenlera.bean.cart;

import android.text.TextUtils;

import com.fenlera.bean.order.OrderProduct;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购物车商品信息
 * 
 */
public class CartProduct extends OrderProduct {
	private static final long serialVersionUID = 1L;
	private String categoryNo;// 所属分类
	private int stock;// 商品库存,0表示没有库存
	private String error;// 错误信息
	private boolean isSwitch;
	private String activityId;// 活动ID
	/**
	 * Starts true, and the parser never sets it, so every parsed product begins selected.
	 */
	private boolean selected = true;//当前是否被选中
	private String propstr;
	private String errorCode;
	
	public String getCategoryNo() {
		return categoryNo;
	}

	public void setCategoryNo(String categoryNo) {
		this.categoryNo = categoryNo;
	}

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public boolean isSwitch() {
		return isSwitch;
	}

	public void setSwitch(boolean isSwitch) {
		this.isSwitch = isSwitch;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
	
	public void setSelected(boolean selected){
		this.selected=selected;
	}
	
	public boolean isSelected(){
		return this.selected;
	}
	
	public void setPropstr(String propstr){
		this.propstr = propstr;
	}
	
	public String getPropstr(){
		return this.propstr;
	}
	
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public static OrderProduct getFromJSONObject(JSONObject object){
		return CartProduct.getFromJSONObject_2(object);
	}
	
	/**
	 * Returns null only for a null object; otherwise a product whose missing string fields are ""
	 * and whose missing numbers stay unset.
	 */
	public static CartProduct getFromJSONObject_2(JSONObject obj){
		CartProduct product = null;
		if(obj!=null){
			product = new CartProduct();
			product.setSku(obj.optString("sku"));
			product.setId(obj.optString("productno"));
			product.setName(obj.optString("productname"));
			product.setBrand(obj.optString("brandname"));
			product.setShopDetailId(obj.optString("shopdetailid"));
			product.setCategoryNo(obj.optString("categoryno"));
			product.setActivityId(obj.optString("activityid"));
			// Empty or missing price is skipped; "1299" becomes 1299, while "12.5" throws
			// NumberFormatException out of this method.
			String str = obj.optString("price");
			if (!TextUtils.isEmpty(str))
				product.setPrice(Integer.valueOf(str));
			
			str = obj.optString("count");
			if (!TextUtils.isEmpty(str))
				product.setCount(Integer.valueOf(str));
			
			str = obj.optString("stock");
			if (!TextUtils.isEmpty(str))
				product.setStock(Integer.valueOf(str));
			
			// The image URL is set only when non-empty, so a missing "pic" leaves whatever value
			// OrderProduct already holds.
			str=obj.optString("pic");
			if(!TextUtils.isEmpty(str))
				product.setUrl(str);
			
			product.setPropstr(obj.optString("propstr"));

			JSONArray array = obj.optJSONArray("prop");
			if(array!=null && array.length()>0){
				int length = array.length();
				for(int i=0;i<length;i++){
					JSONObject o = array.optJSONObject(i);
					if(o!=null){
						// Position is by array index: element 0 fills the first property, and each
						// later element overwrites the second, so with three entries the third one
						// wins; if element 0 is not an object, the first property stays unset.
						if(i==0){
							product.setFristPropName(o.optString("name"));
							product.setFristPropValue(o.optString("value"));
						} else {
							product.setSecondPropName(o.optString("name"));
							product.setSecondPropValue(o.optString("value"));
						}
					}
				}
			}
			
			// Missing keys give empty strings here, not null.
			product.setError(obj.optString("errormsg"));
			product.setErrorCode(obj.optString("errorcode"));
		}
		return product;
	}
}
