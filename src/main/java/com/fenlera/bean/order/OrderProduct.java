/*
 * Describes one product line of an order, built from a JSON object: identifiers, name, brand,
 * whole-number price and count, an image taken from "pic", and up to two property name/value
 * pairs. The image URL is stored as the url of the ImageBean parent and, URL-encoded, as its key.
 * Each property goes to the first or the second slot, chosen by its "code", or by its position in
 * the array when it has no code.
 */
package com.fenlera.bean.order;

import android.text.TextUtils;

import com.lib.api.bean.ImageBean;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderProduct extends ImageBean {

    private static final long serialVersionUID = 1L;

    private String sku;
    private String id;
    private String name;
    private String brand;
    private int price;
    private int count;
    /**
     * The first slot takes a property coded "color", or an uncoded property at index 0. Every
     * other property lands in the second slot.
     */
    private String fristPropName;
    private String fristPropValue;
    private String secondPropName;
    private String secondPropValue;
    private String shopDetailId;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShopDetailId() {
        return shopDetailId;
    }

    public void setShopDetailId(String shopDetailId) {
        this.shopDetailId = shopDetailId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getFristPropName() {
        return fristPropName;
    }

    public void setFristPropName(String fristPropName) {
        this.fristPropName = fristPropName;
    }

    public String getFristPropValue() {
        return fristPropValue;
    }

    public void setFristPropValue(String fristPropValue) {
        this.fristPropValue = fristPropValue;
    }

    public String getSecondPropName() {
        return secondPropName;
    }

    public void setSecondPropName(String secondPropName) {
        this.secondPropName = secondPropName;
    }

    public String getSecondPropValue() {
        return secondPropValue;
    }

    public void setSecondPropValue(String secondPropValue) {
        this.secondPropValue = secondPropValue;
    }

    /**
     * Returns null only for a null object. Missing string keys become "" through optString, not
     * null.
     */
    public static OrderProduct getFromJSONObject(JSONObject obj) {
        OrderProduct product = null;
        if (obj != null) {
            product = new OrderProduct();
            product.setSku(obj.optString("sku"));
            product.setId(obj.optString("productNo"));
            product.setName(obj.optString("productName"));
            product.setBrand(obj.optString("brandName"));
            product.setShopDetailId(obj.optString("shopDetailId"));
            // optString also turns a JSON number into text, so "price": 99 gives "99" and then 99.
            // A missing key gives "" and leaves 0. Text such as "12.5" makes Integer.valueOf throw
            // NumberFormatException, which this method does not catch.
            String str = obj.optString("price");
            if (!TextUtils.isEmpty(str)) {
                product.setPrice(Integer.valueOf(str));
            }
            str = obj.optString("count");
            if (!TextUtils.isEmpty(str)) {
                product.setCount(Integer.valueOf(str));
            }
            str = obj.optString("pic");
            if (!TextUtils.isEmpty(str)) {
                product.setUrl(str);
                product.setKey(URLEncoder.encode(str));
            }
            // Later entries overwrite earlier ones in the same slot.
            // [{code:"size"},{code:"color"}] puts color first and size second. With three uncoded
            // entries, the third replaces the second. An entry at index 0 coded "size", followed
            // by an uncoded one, leaves only the uncoded one in the second slot.
            JSONArray array = obj.optJSONArray("prop");
            if (array != null && array.length() > 0) {
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    // Elements that are not objects give null here and are skipped.
                    JSONObject o = array.optJSONObject(i);
                    if (o != null) {
                        String key = o.optString("code");
                        if (TextUtils.isEmpty(key)) {
                            if (i == 0) {
                                product.setFristPropName(o.optString("name"));
                                product.setFristPropValue(o.optString("value"));
                            } else {
                                product.setSecondPropName(o.optString("name"));
                                product.setSecondPropValue(o.optString("value"));
                            }
                        } else {
                            if (key.equals("color")) {
                                product.setFristPropName(o.optString("name"));
                                product.setFristPropValue(o.optString("value"));
                            } else {
                                product.setSecondPropName(o.optString("name"));
                                product.setSecondPropValue(o.optString("value"));
                            }
                        }

                    }
                }
            }
        }
        return product;
    }
}
