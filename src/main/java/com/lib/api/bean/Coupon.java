package com.lib.api.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 优惠券。列表项的字段与ConfirmOrderFee中"couponcode"的字段相同：
 * {"couponcode":"","name":"","type":1,"amount":20,"discountamount":200,"desc":"","validitydate":""}
 */
public class Coupon implements Serializable {

    private static final long serialVersionUID = 1L;
    /** 优惠券编号(券码) */
    private String id;
    private String name;
    /** 1现金券，2优惠码 */
    private int type;
    /** 面值 */
    private int amount;
    /** 满多少可用 */
    private int discount;
    /** 使用规则 */
    private String rule;
    /** 有效期 */
    private String expiryDate;
    private boolean selected;

    public Coupon() {
    }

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * obj为null时返回null
     */
    public static Coupon getFromJSONObject(JSONObject obj) {
        Coupon coupon = null;
        if (obj != null) {
            coupon = new Coupon();
            coupon.setId(obj.optString("couponcode"));
            coupon.setName(obj.optString("name"));
            coupon.setType(obj.optInt("type"));
            coupon.setAmount(obj.optInt("amount"));
            coupon.setDiscount(obj.optInt("discountamount"));
            coupon.setRule(obj.optString("desc"));
            coupon.setExpiryDate(obj.optString("validitydate"));
        }
        return coupon;
    }
}
