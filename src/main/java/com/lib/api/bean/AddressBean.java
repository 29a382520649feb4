/*
 * Holds one delivery address: the region chain from province through city and area to town, each
 * as a numeric code plus a name, along with street, post code, phone, card id and three flags.
 * getFromJSONObject builds an instance from a server JSON object, accepting two spellings for
 * several keys. copy makes a separate instance with the same field values, and is the way to
 * change an address without touching the original. There is no shared state, and the methods can
 * be called in any order.
 */
package com.lib.api.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class AddressBean implements Serializable{
    /**
     * A fixed serialVersionUID makes serialization match on this value rather than a computed one,
     * so changing it stops previously serialized instances from being read back.
     */
    private static final long serialVersionUID = -6680963553992746293L;
    private String id;
    private String name;
    /**
     * The region codes are plain ints, and getFromJSONObject fills them with optInt, so a missing
     * or non-numeric key leaves 0.
     */
    private int provinceCode;
    private String provinceName;
    private int cityCode;
    private String cityName;
    private int areaCode;
    private String areaName;
    private int townCode;
    /**
     * The town name is stored here but reached through getTownName and setTownName.
     */
    private String town;
    private String postCode;
    private String address;
    private String phone;
    private String cardId;
    
    /**
     * Set by getFromJSONObject from the JSON key "isd", and only the value 1 counts as true.
     */
    private boolean defualt;
    //是否支持货到付款
    private boolean support;
    //选择收货地址时标志选中
    private boolean choice;
    public AddressBean(){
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

    public int getCityCode() {
        return cityCode;
    }

    public void setCityCode(int cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * <b>方法名：</b>：isDefualt<br/>
     * <b>功能说明：</b>:是否是默认地址
     * @return
     */
    public boolean isDefualt() {
        return defualt;
    }

    public void setDefualt(boolean defualt) {
        this.defualt = defualt;
    }

    /**
     * <b>方法名：</b>：isChoice<br/>
     * <b>功能说明：</b>:是否选中的地址
     * @return
     */
    public boolean isChoice() {
        return choice;
    }

    public void setChoice(boolean isChoice) {
        this.choice = isChoice;
    }

    public String getTownName() {
        return town;
    }

    public void setTownName(String town) {
        this.town = town;
    }

    public int getTownCode() {
        return townCode;
    }

    public void setTownCode(int townCode) {
        this.townCode = townCode;
    }

    public int getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(int provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
    
    /**
     * <b>方法名：</b>：isSupport<br/>
     * <b>功能说明：</b>:是否支持货到付款
     * @return
     */
    public boolean isSupport() {
        return support;
    }

    public void setSupport(boolean support) {
        this.support = support;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Returns null for null input, otherwise a new instance with every field assigned, including
     * the choice flag. The Strings are shared by reference, which is harmless because they are
     * immutable.
     */
    public static AddressBean copy(AddressBean bean){
        AddressBean address = null;
        if(bean != null){
            address = new AddressBean();
            address.setId(bean.id);
            address.setName(bean.name);
            address.setDefualt(bean.defualt);
            address.setSupport(bean.support);
            address.setChoice(bean.choice);
            
            address.setAddress(bean.address);
            address.setTownCode(bean.townCode);
            address.setTownName(bean.town);
            address.setAreaCode(bean.areaCode);
            address.setAreaName(bean.areaName);
            address.setCityCode(bean.cityCode);
            address.setCityName(bean.cityName);
            address.setProvinceCode(bean.provinceCode);
            address.setProvinceName(bean.provinceName);
            address.setPostCode(bean.postCode);
            address.setPhone(bean.phone);
            address.setCardId(bean.cardId);
        }
        return address;
    }
    
    /**
     * Returns null only for null input. Otherwise optString gives "" and optInt gives 0 for
     * missing keys, so an empty object yields a bean with empty strings, zero codes and false
     * flags, never an exception.
     */
    public static AddressBean getFromJSONObject(JSONObject data){
        AddressBean address = null;
        if(data != null){
            address = new AddressBean();
            address.setId(data.optString("id"));
            address.setName(data.optString("name"));
            address.setProvinceCode(data.optInt("province"));
            // The lowercase key is tried first and the camel-case key is only a fallback. For
            // example, {"provName":"X"} gives "" for "provname", isEmpty is true, so "X" is used.
            // If both keys are present, "provname" wins.
            String str = data.optString("provname");
            if(TextUtils.isEmpty(str)){
                str = data.optString("provName");
            }
            address.setProvinceName(str);
            address.setCityCode(data.optInt("city"));
            // Same two-key fallback as the province name: "cityname" first, then "cityName".
            str = data.optString("cityname");
            if(TextUtils.isEmpty(str)){
                str = data.optString("cityName");
            }
            address.setCityName(str);
            address.setAreaCode(data.optInt("area"));
            str = data.optString("areaname");
            if(TextUtils.isEmpty(str)){
                str = data.optString("areaName");
            }
            address.setAreaName(str);
            address.setTownCode(data.optInt("town"));
            // If neither town key is present, the name ends up as "" rather than null.
            str = data.optString("townname");
            if(TextUtils.isEmpty(str)){
                str = data.optString("townName");
            }
            address.setTownName(str);
            address.setAddress(data.optString("addr"));
            // The post code may arrive as "postcode" or as "zip". An empty "postcode" also falls
            // through to "zip".
            str = data.optString("postcode");
            if(TextUtils.isEmpty(str)){
                str = data.optString("zip");
            }
            address.setPostCode(str);
            // The phone is read from "tel" and the street line from "addr" above. These field
            // names differ from the JSON keys.
            address.setPhone(data.optString("tel"));
            address.setDefualt(data.optInt("isd")==1);
            // Cash-on-delivery support comes from "cod", with the same rule: only 1 is true, so 0,
            // 2 or a missing key all give false.
            address.setSupport(data.optInt("cod")==1);
            // The card id is the one key read with the same camel-case spelling as the field.
            address.setCardId(data.optString("cardId"));
        }
        return address;
    }
}
