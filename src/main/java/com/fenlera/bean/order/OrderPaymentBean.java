/*
 * Holds one payment entry of an order response: carriage, gift-card balance and amount, a status
 * code with its message, the chosen payment type, and two sub-orders read from separate keys.
 * getFromJSONObject first lets the inherited parser fill the shared order fields into the same
 * instance, then reads its own keys. setPayment narrows the payment type to a fixed set of main
 * ids. The two product-empty checks let callers test each sub-order without null checks.
 */
package com.fenlera.bean.order;

import com.fenlera.bean.pay.PayType;
import com.fenlera.pay.PayUitls;

import org.json.JSONObject;

public class OrderPaymentBean extends OrderBaseBean {

    private int carriage;
    private PayType payment;
    private int code;
    private OrderBean shangPinOrder;
    private OrderBean fenleRaOrder;
    private String msg;
    private int giftCardBalance;
    private int giftCardAmount;

    /**
     * A null order, a null product list and an empty product list all count as empty.
     */
    private boolean isOrderEmpty(OrderBean bean) {
        return bean == null || bean.getProducts() == null || bean.getProducts().isEmpty();
    }

    public boolean isFenleraProductEmpty() {
        return isOrderEmpty(fenleRaOrder);
    }

    public boolean isShangpinProductEmpty() {
        return isOrderEmpty(shangPinOrder);
    }

    public int getCarriage() {
        return carriage;
    }

    public void setCarriage(int carriage) {
        this.carriage = carriage;
    }

    public PayType getPayment() {
        return payment;
    }

    /**
     * payment must not be null, since its id is read at once. Only main ids 2, 19, 20, 21 and 24
     * are kept, so a payMode with id 3 (PAY_GIFT_CARD) is replaced.
     */
    public void setPayment(PayType payment) {
        // Unsupported payment types fall back to Alipay
        switch (payment.getId()) {
            case PayType.PAY_DELIVER:
            case PayType.PAY_UNIT_PAY:
            case PayType.PAY_ALIPAY:
            case PayType.PAY_LAKALA:
            case PayType.PAY_YI_PAY:
                break;
            default:
                payment = PayUitls.getInstance().getAlipayment();
                break;
        }
        this.payment = payment;
    }

    public OrderBean getShangPinOrder() {
        return shangPinOrder;
    }

    public void setShangPinOrder(OrderBean shangPinOrder) {
        this.shangPinOrder = shangPinOrder;
    }

    public OrderBean getFenleRaOrder() {
        return fenleRaOrder;
    }

    public void setFenleRaOrder(OrderBean fenleRaOrder) {
        this.fenleRaOrder = fenleRaOrder;
    }


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Holds the text read from "codMsg", the message that goes with the "cod" value in code.
     */
    public String getError() {
        return msg;
    }

    public void setError(String msg) {
        this.msg = msg;
    }

    public int getGiftCardBalance() {
        return giftCardBalance;
    }

    public void setGiftCardBalance(int giftCardBalance) {
        this.giftCardBalance = giftCardBalance;
    }

    /**
     * Overrides the base accessors, so reads made through OrderBaseBean reach this field.
     */
    @Override
    public int getGiftCardAmount() {
        return giftCardAmount;
    }

    @Override
    public void setGiftCardAmount(int giftCardAmount) {
        this.giftCardAmount = giftCardAmount;
    }

    public static OrderPaymentBean getFromJSONObject(JSONObject obj) {
        OrderPaymentBean bean = null;
        if (obj != null) {
            bean = new OrderPaymentBean();
            bean.getFromJSONObject(obj, bean);
            bean.setCode(obj.optInt("cod"));
            bean.setError(obj.optString("codMsg"));
            bean.setCarriage(obj.optInt("carriage"));
            bean.setGiftCardBalance(obj.optInt("giftCardBalance"));
            bean.setGiftCardAmount(obj.optInt("giftCardAmount"));
            // Without "payMode" the payment stays null. setId picks a default sub id, but the
            // setSubId that follows always overwrites it, with 0 when "subId" is missing:
            // {"id":20} gives sub id 38 from setId, then 0, while the icon chosen for 38 stays.
            JSONObject ob = obj.optJSONObject("payMode");
            if (ob != null) {
                PayType pay = new PayType();
                pay.setId(ob.optInt("id"));
                pay.setSubId(ob.optInt("subId"));
                pay.setName(ob.optString("name"));
                bean.setPayment(pay);
            }
            // These two keys feed the sub-orders that isFenleraProductEmpty and
            // isShangpinProductEmpty test.
            bean.setFenleRaOrder(OrderBean.getFromJSONObject(obj.optJSONObject("fenleraOrder")));
            bean.setShangPinOrder(OrderBean.getFromJSONObject(obj.optJSONObject("shangpinOrder")));
        }
        return bean;
    }


}
