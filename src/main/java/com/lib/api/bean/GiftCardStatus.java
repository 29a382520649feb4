/*
 * Reads the points-card status from a response envelope whose "code" must be "0" and whose
 * "content" object carries the balance, a status code and a status description. The status code is
 * meant to be compared against the public constants. getFromJSONString always returns an object,
 * and on any miss its status stays 0, the same value as GIFT_STATUS_BIND_PHONE.
 */
package com.lib.api.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCardStatus {
    
    /**此用户没有充值历史 (GIFT_STATUS_NO_HISTORY)...*/
    public static final int GIFT_STATUS_NO_HISTORY = 110;
    /**积分卡设置密码 (GIFT_STATUS_SET_PASSWORD)...*/
    public static final int GIFT_STATUS_SET_PASSWORD = 100;
    /**积分卡正常 (GIFT_STATUS_OK)...*/
    public static final int GIFT_STATUS_OK = 111;
    /**未绑定手机..**/
    public static final int GIFT_STATUS_BIND_PHONE = 0;
    /**充值状态**/
    private int status;
    /**状态描述**/
    private String statusDesc;
    /**余额**/
    private int amount;

    public GiftCardStatus() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * <b>方法名：</b>：getFromJSONString<br/>
     * <b>功能说明：</b>:获取积分卡状态
     * @param json
     * @return
     */
    public static GiftCardStatus getFromJSONString(String json){
        // Created before any parsing, so callers never get null. Empty input, a non-"0" code or a
        // missing "content" all return these defaults.
        GiftCardStatus status = new GiftCardStatus();
        try{
            if(!TextUtils.isEmpty(json)){
                JSONObject result = new JSONObject(json);
                // optString turns a numeric 0 into "0" as well, so both {"code":0} and
                // {"code":"0"} pass this check.
                if("0".equals(result.optString("code"))){
                    JSONObject data = result.optJSONObject("content");
                    if(data != null){
                        status.setAmount(data.optInt("amount"));
                        // The status code is read as a string and then converted to an int, so a
                        // value like "111" maps onto GIFT_STATUS_OK.
                        status.setStatus(Integer.valueOf(data.optString("statusCode")));
                        status.setStatusDesc(data.optString("statusName"));
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return status;
    }
}
