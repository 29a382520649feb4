/*
 * Holds a user's shopping counters (cart items, orders awaiting payment, being prepared and being
 * delivered) plus a logistics status and an exchange flag with its URL. The two-argument
 * getFromJSONString updates an existing instance in place and reports success, clear resets it,
 * and copy pulls values from another one. Every count setter clamps negatives to 0, so the counts
 * are never negative.
 */
package com.lib.api.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBuyInfo {
    private int cartProductCount;
    private int waitPayCount;
    private int prepareProductCount;
    private int deliverProductCount;
    /**
     * Unlike the counts, this value is not clamped, and clear and copy leave it as it is.
     */
    private int logisticsStatus;
    
    private boolean exchangeProduct;
    private String exchangeProductUrl;
    
    /**
     * Resets through the setters, so the counts become 0 and the exchange URL becomes null.
     */
    public void clear(){
        setCartCount(0);
        setWaitPayCount(0);
        setDeliverCount(0);
        setPrepareCount(0);
        setExchangeProduct(false);
        setExchangeProductUrl(null);
    }
    
    /**
     * Null input leaves this instance unchanged. The source's fields are read directly, and their
     * values were already clamped when they were set there.
     */
    public void copy(UserBuyInfo info){
        if(info != null){
            setCartCount(info.cartProductCount);
            setWaitPayCount(info.waitPayCount);
            setDeliverCount(info.deliverProductCount);
            setPrepareCount(info.prepareProductCount);
            setExchangeProduct(info.exchangeProduct);
            setExchangeProductUrl(info.exchangeProductUrl);
        }
    }
    
    public int getLogisticsStatus() {
        return logisticsStatus;
    }

    public void setLogisticsStatus(int logisticsStatus) {
        this.logisticsStatus = logisticsStatus;
    }

    public int getCartCount() {
        return cartProductCount;
    }
    
    public void setCartCount(int cartCount) {
        // Negative counts are stored as 0, so setCartCount(-3) then getCartCount() returns 0.
        this.cartProductCount = cartCount < 0 ? 0 : cartCount;
    }
    
    public int getWaitPayCount() {
        return waitPayCount;
    }
    
    public void setWaitPayCount(int waitPayCount) {
        this.waitPayCount = waitPayCount < 0 ? 0 : waitPayCount;
    }
    
    public int getPrepareCount() {
        return prepareProductCount;
    }
    
    public void setPrepareCount(int prepareCount) {
        this.prepareProductCount = prepareCount < 0 ? 0 : prepareCount;
    }
    
    public int getDeliverCount() {
        return deliverProductCount;
    }
    
    public void setDeliverCount(int deliverCount) {
        this.deliverProductCount = deliverCount < 0 ? 0 : deliverCount;
    }

    /**
     * <b>方法名：</b>：canExchangeProduct<br/>
     * <b>功能说明：</b>:能够兑换商品
     * @return
     */
    public boolean canExchangeProduct() {
        return exchangeProduct;
    }

    public void setExchangeProduct(boolean exchangeProduct) {
        this.exchangeProduct = exchangeProduct;
    }

    public String getExchangeProductUrl() {
        return exchangeProductUrl;
    }

    public void setExchangeProductUrl(String exchangeProductUrl) {
        this.exchangeProductUrl = exchangeProductUrl;
    }

    /**
     * Always returns an instance, and when parsing fails its counts are all 0.
     */
    public static UserBuyInfo getFromJSONString(String json){
        UserBuyInfo info = new UserBuyInfo();
        getFromJSONString(info, json);
        return info;
    }
    
    /**
     * Returns true only when the JSON parses, "code" is "0" and "content" is an object. In every
     * other case, including null info or empty json, it returns false and leaves info untouched.
     */
    public static boolean getFromJSONString(UserBuyInfo info, String json){
        boolean flag = false;
        if(!TextUtils.isEmpty(json) && info != null){
            try{
                JSONObject result = new JSONObject(json);
                if("0".equals(result.optString("code"))){
                    JSONObject data = result.optJSONObject("content");
                    if(data != null){
                        flag = true;
                        // optInt gives 0 for a missing key, so absent counters overwrite any
                        // earlier values with 0.
                        info.setCartCount(data.optInt("cartgoodscount"));
                        info.setWaitPayCount(data.optInt("waitpaycount"));
                        info.setPrepareCount(data.optInt("preparegoodscount"));
                        info.setDeliverCount(data.optInt("delivergoodscount"));
                        info.setLogisticsStatus(data.optInt("logisticsstatus"));
                        // Only exchangeflag equal to 1 enables exchange. A missing "exchangeurl"
                        // stores "" rather than null.
                        info.setExchangeProduct(data.optInt("exchangeflag")==1);
                        info.setExchangeProductUrl(data.optString("exchangeurl"));
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return flag;
    }
}
