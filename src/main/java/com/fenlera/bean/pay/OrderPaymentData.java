/*
 * Parses the response to an order payment request into gift-card values, the offered payment
 * types, the selected payment and the base PaymentData fields. valid is first set from a "code" of
 * "0", then forced false when "content" is absent. The nested "payinfo" parse sets it true again
 * whenever that object has a "date". Parse errors are printed and the partly filled object is
 * returned.
 */
package com.fenlera.bean.pay;

import android.text.TextUtils;

import org.json.JSONObject;

public class OrderPaymentData extends PaymentData {

    private static final long serialVersionUID = 4614314140551805606L;

    private int giftCardBalance;

    private int giftCard;


    public int getGiftCardBalance() {
        return giftCardBalance;
    }

    public void setGiftCardBalance(int giftCardBalance) {
        this.giftCardBalance = giftCardBalance;
    }

    public int getGiftCard() {
        return giftCard;
    }

    public void setGiftCard(int giftCard) {
        this.giftCard = giftCard;
    }


    public static OrderPaymentData getFromJSONString(String json) {
        OrderPaymentData data = new OrderPaymentData();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                data.setValide("0".equals(obj.optString("code")));
                data.setMessage(obj.optString("msg"));

                obj = obj.optJSONObject("content");
                if(obj==null){
                    data.setValide(false);
                }else{
                    data.setGiftCard(obj.optInt("giftcard"));
                    JSONObject ob = obj.optJSONObject("giftcardinfo");
                    // The balance comes from "giftcardinfo" when that object has "orderid".
                    // Otherwise it comes from the lowercase top-level key when present and
                    // non-null, and else from the camelCase key. isNull is also true for a missing
                    // key, so when both keys are missing the balance is 0.
                    if (ob != null && ob.has("orderid")) {
                        data.setOrderId(ob.optString("orderid"));
                        data.setDate(ob.optString("date"));
                        data.setGiftCardBalance(ob.optInt("giftcardbalance"));
                    } else {
                        if (!obj.isNull("giftcardbalance")) {
                            data.setGiftCardBalance(obj.optInt("giftcardbalance"));
                        } else {
                            data.setGiftCardBalance(obj.optInt("giftCardBalance"));
                        }
                    }
                    data.setPayments(PayType.getFromJSONArray(obj.optJSONArray("payment"), null));
                    ob = obj.optJSONObject("selectedpayment");
                    if (ob != null) {
                        PayType pay = new PayType();
                        // The display name is looked up by sub id, not main id. A missing
                        // "subpaymode" yields 0 and replaces the default sub id that setId chose.
                        pay.setId(ob.optInt("mainpaymode"));
                        pay.setSubId(ob.optInt("subpaymode"));
                        pay.setName(PayType.getPaymentNameByPaymentId(pay.getSubId()));
                        data.setPayment(pay);
                    }

                    // The has check keeps the amount unchanged when the key is missing. The
                    // payinfo parse below can still overwrite it.
                    if (obj.has("payamount")) {
                        data.setAmount(obj.optInt("payamount"));
                    }
                    // This runs last, so a payinfo object with "date" overwrites the order id and
                    // date read from giftcardinfo, with "" when its own "orderid" is missing.
                    PaymentData.getFromJSONObject(obj.optJSONObject("payinfo"), data);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

}
