/*
 * Turns a JSON order response into a status flag, a message and a list of OrderPaymentBean
 * entries, and lets callers count, test or extend that list. getFromJSONString reads the message
 * and treats a "code" of "0" as valid. Only then does it walk content.list, building one entry per
 * element and dropping nulls. A parse error is printed and the partly filled manager is still
 * returned, so callers get an object rather than null.
 */
package com.fenlera.bean.order;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderManagerBean {

    private boolean valid;
    private String msg;
    private List<OrderPaymentBean> orders;

    /**
     * A list that was never set and an empty list both count as empty.
     */
    public boolean isEmpty() {
        return orders == null || orders.isEmpty();
    }

    public void addOrder(OrderPaymentBean order) {
        if (orders == null) orders = new ArrayList<OrderPaymentBean>();
        orders.add(order);
    }

    /**
     * When no list exists yet, the given list is adopted as is, so later addOrder calls add to the
     * caller's own list. A null argument adds nothing.
     */
    public void addOrders(List<OrderPaymentBean> os) {
        if (orders == null) {
            orders = os;
        } else {
            if (os != null) orders.addAll(os);
        }
    }

    public int getOrderCount() {
        return orders == null ? 0 : orders.size();
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getMessage() {
        return msg;
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    public List<OrderPaymentBean> getOrders() {
        return orders;
    }

    public void setOrders(List<OrderPaymentBean> orders) {
        this.orders = orders;
    }

    public static OrderManagerBean getFromJSONString(String json) {
        OrderManagerBean manager = new OrderManagerBean();
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject obj = new JSONObject(json);
                // getString throws when "msg" is missing, so such a response jumps to the catch
                // and leaves valid false and the message null.
                manager.setMessage(obj.getString("msg"));
                manager.setValid("0".equals(obj.optString("code")));
                if (manager.isValid()) {
                    obj = obj.optJSONObject("content");
                    if (obj != null) {
                        JSONArray array = obj.optJSONArray("list");
                        // A missing or empty list leaves orders null, so getOrderCount returns 0.
                        if (array != null && array.length() > 0) {
                            int len = array.length();
                            List<OrderPaymentBean> orders = new ArrayList<OrderPaymentBean>(len);
                            for (int i = 0; i < len; i++) {
                                // getJSONObject throws on a non-object element. That ends the loop
                                // in the catch before setOrders runs, so none of the entries
                                // parsed so far are kept.
                                OrderPaymentBean bean = OrderPaymentBean.getFromJSONObject(array.getJSONObject(i));
                                if (bean != null) orders.add(bean);
                            }
                            manager.setOrders(orders);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manager;
    }
}
