/*
 * Models one payment method: main id, sub id, display name, description, enabled flag and icon
 * resource, plus parsers for JSON payment lists. setId picks a default sub id, and setSubId picks
 * the icon, so one setId call can fill all three. A later setSubId replaces that default. Names
 * come from string resources through Fenlera.getContext(), so the static helpers need that
 * context. getFromJSONArray turns one delivery entry into a post entry and a cash entry.
 */
package com.fenlera.bean.pay;

import android.content.Context;

import com.fenlera.Fenlera;
import com.fenlera.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayType implements Serializable {

    private static final long serialVersionUID = -2536936513444074417L;

    /**
     * Main ids, matched by getId. The gift card uses 3 as both its main id and its sub id.
     */
    public static final int PAY_DELIVER = 2;
    public static final int PAY_GIFT_CARD = 3;
    public static final int PAY_UNIT_PAY = 19;
    public static final int PAY_ALIPAY = 20;
    public static final int PAY_LAKALA = 21;
    public static final int PAY_YI_PAY = 24;

    /**
     * Sub ids, matched by getSubId, by the icon choice and by the name lookup.
     */
    public static final int SUBPAY_LAKALA = 43;
    public static final int SUBPAY_ALIPAY = 38;
    public static final int SUBPAY_UNIT_PAY = 36;
    public static final int SUBPAY_ALIWALLET = 51;
    public static final int SUBPAY_YI_PAY = 52;

    public static final int SUBPAY_GIFT_CARD = 3;
    public static final int SUBPAY_DELIVER_POST = 67;
    public static final int SUBPAY_DELIVER_CASH = 68;
    private int id;
    private int subId;
    private String name;
    private String desc;
    private boolean valide;
    private int iconResId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        // An id without a case leaves the sub id and icon as they were. setId(20) sets sub id 38,
        // which sets the Alipay icon.
        switch (id) {
            case PAY_DELIVER:
                setSubId(SUBPAY_DELIVER_POST);
                break;
            case PAY_GIFT_CARD:
                setSubId(SUBPAY_GIFT_CARD);
                break;
            case PAY_UNIT_PAY:
                setSubId(SUBPAY_UNIT_PAY);
                break;
            case PAY_ALIPAY:
                setSubId(SUBPAY_ALIPAY);
                break;
            case PAY_LAKALA:
                setSubId(SUBPAY_LAKALA);
                break;
            case PAY_YI_PAY:
                setSubId(SUBPAY_YI_PAY);
                break;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isValide() {
        return valide;
    }

    public void setValide(boolean valide) {
        this.valide = valide;
    }


    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
        // A sub id without a case keeps the previous icon. Gift card sub id 3 has no case, so a
        // new object keeps icon 0.
        switch (subId) {
            case SUBPAY_UNIT_PAY:
                setIconResourceId(R.drawable.ic_unitpay);
                break;
            case SUBPAY_ALIPAY:
            case SUBPAY_ALIWALLET:
                setIconResourceId(R.drawable.ic_alipay);
                break;
            case SUBPAY_LAKALA:
                setIconResourceId(R.drawable.ic_lakala_pay);
                break;
            case SUBPAY_DELIVER_POST:
                setIconResourceId(R.drawable.ic_delivery_post);
                break;
            case SUBPAY_DELIVER_CASH:
                setIconResourceId(R.drawable.ic_delivery_cash);
                break;
            case SUBPAY_YI_PAY:
                setIconResourceId(R.drawable.ic_yipay);
                break;
        }
    }

    public int getIconResourceId() {
        return iconResId;
    }

    public void setIconResourceId(int resId) {
        iconResId = resId;
    }

    /**
     * Any id without a case gets the gift-card name, including SUBPAY_ALIWALLET (51). The
     * gift-card case repeats that default.
     */
    public static String getPaymentNameByPaymentId(int id) {
        Context context = Fenlera.getContext();
        String name = context.getString(R.string.gift_card_payment);
        switch (id) {
            case SUBPAY_UNIT_PAY:
                name = context.getString(R.string.unit_payment);
                break;
            case SUBPAY_ALIPAY:
                name = context.getString(R.string.ali_payment);
                break;
            case SUBPAY_GIFT_CARD:
                name = context.getString(R.string.gift_card_payment);
                break;
            case SUBPAY_LAKALA:
                name = context.getString(R.string.lakala_payment);
                break;
            case SUBPAY_DELIVER_CASH:
                name = context.getString(R.string.payment_delivery_cash);
                break;
            case SUBPAY_DELIVER_POST:
                name = context.getString(R.string.payment_delivery_pose);
                break;
            case SUBPAY_YI_PAY:
                name = context.getString(R.string.yi_payment);
                break;
        }
        return name;
    }

    /**
     * Entries are appended to ps when it is given. A null or empty array returns ps unchanged,
     * which may be null. [{id:2},{id:20}] yields post (2/67), cash (2/68), then Alipay (20/38).
     * Only the cash entry carries the parsed "enable" flag.
     */
    public static ArrayList<PayType> getFromJSONArray(JSONArray a, ArrayList<PayType> ps) {
        if (a != null && a.length() >= 1) {
            int len = a.length();
            if (ps == null) ps = new ArrayList<PayType>(len);
            for (int i = 0; i < len; i++) {
                PayType pay = getFromJSONObject(a.optJSONObject(i));
                if (pay != null) {
                    // Delivery is split into a post entry and a cash entry
                    if (pay.getId() == PAY_DELIVER) {
                        pay.setName(Fenlera.getContext().getString(R.string.payment_delivery_cash));
                        PayType p = new PayType();
                        p.setId(PAY_DELIVER);
                        p.setName(Fenlera.getContext().getString(R.string.payment_delivery_pose));
                        // Setting sub id 68 also switches this entry's icon to the cash icon.
                        pay.setSubId(SUBPAY_DELIVER_CASH);
                        ps.add(p);
                    }
                    ps.add(pay);
                }
            }
        }
        return ps;
    }

    public static PayType getFromJSONObject(JSONObject obj) {
        PayType pay = null;
        if (obj != null) {
            pay = new PayType();
            pay.setId(obj.optInt("id"));
            pay.setName(obj.optString("name"));
            // Only an "enable" of 1 marks the type as usable. A missing key reads as 0 and gives
            // false.
            pay.setValide(obj.optInt("enable") == 1);
        }
        return pay;
    }

}
