/*
 * Turns one push message JSON into a bean with an action type, action target, action argument,
 * alert text and display time. getFromJSONObject maps the "action" string through getPushAction
 * and parses "showtime" through formatDate, clamping that time to no earlier than now. For detail
 * pushes it builds the target from a nested JSON string as "productId;topicId".
 */
package com.lib.api.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class PushBean implements Serializable {
	
	/**
	 * Only an empty or missing action gives ACTION_UNKNOWN, while any other unrecognised string
	 * becomes ACTION_PUSH2USER_NOTICE.
	 */
	public static final int ACTION_UNKNOWN = -1;
	/** 跳转到链接 (ACTION_LINK)**/
	public static final int ACTION_LINK = 0;
	public static final int ACTION_TOPIC = 1;
	public static final int ACTION_ACTIVITY = 2;
	/** 跳转到商品 (ACTION_DETAIL)**/
	public static final int ACTION_DETAIL = 3;
	public static final int ACTION_OPENAPP = 4;
	public static final int ACTION_PUSH2USER_NOTICE = 5;
	private static final long serialVersionUID = 1845540055243037277L;
    private int action;
    private String actionObj;
    private String actionArg;
    /**
     * Stored in epoch milliseconds, and getFromJSONObject never sets it earlier than the moment of
     * parsing.
     */
    private long showTime;
    private String createTime;
    private String alert;
    private String id;
    public PushBean() {
        
    }
    public int getAction() {
        return action;
    }
    public void setAction(int action) {
        this.action = action;
    }
    public String getActionObj() {
        return actionObj;
    }
    public void setActionObj(String actionObj) {
        this.actionObj = actionObj;
    }
    public String getActionArg() {
        return actionArg;
    }
    public void setActionArg(String actionArg) {
        this.actionArg = actionArg;
    }
    public long getShowTime() {
        return showTime;
    }
    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }
    public String getCreateTime() {
        return createTime;
    }
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
    public String getAlert() {
        return alert;
    }
    public void setAlert(String alert) {
        this.alert = alert;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public static PushBean getFromJSONObject(JSONObject object){
        PushBean pushBean = null;
        if(object != null){
        	// Any exception below is caught, so a bean created here is returned as far as it was
        	// filled rather than as null.
        	try{
        		pushBean = new PushBean();
        		pushBean.setId(object.optString("id"));
            	String timeStr = object.optString("showtime");
            	long now = System.currentTimeMillis();
            	long showTime = formatDate(timeStr);
            	// formatDate returns 0 for a missing or bad time, and 0 is less than now, so such
            	// pushes, like any past time, are scheduled for immediate display.
            	if(showTime < now){
            		pushBean.setShowTime(now);
            	}else{
            		pushBean.setShowTime(showTime);
            	}
            	pushBean.setAction(getPushAction(object.optString("action")));
            	pushBean.setActionArg(object.optString("actionarg"));
            	// The alert text sits inside a nested "aps" object. Without it, alert stays null.
            	JSONObject aps = object.optJSONObject("aps");
            	if(aps != null){
            		pushBean.setAlert(aps.optString("alert"));
            	}
            	if(pushBean.getAction() == ACTION_DETAIL){
            		JSONObject actionObj = null;
            		try {
						// For detail pushes "actionobj" holds JSON as a string. When it is
						// missing, optString gives "", parsing "" throws, the exception is caught,
						// and actionObj stays null.
						actionObj = new JSONObject(object.optString("actionobj"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(actionObj!=null){
						String goodsId = actionObj.optString("productid");
						if(TextUtils.isEmpty(goodsId)){
							goodsId = actionObj.optString("goodsid");
						}
						// The topic id falls back to "categoryno", just as the product id falls
						// back to "goodsid".
						String activityId = actionObj.optString("topicid");
						if(TextUtils.isEmpty(activityId)){
							activityId = actionObj.optString("categoryno");
						}
						// The topic id is appended only when a product id exists. For example,
						// "123 " with " 45" gives "123;45", while a topic id alone is dropped.
						if(!TextUtils.isEmpty(goodsId)){
							goodsId = goodsId.trim();
							if(!TextUtils.isEmpty(activityId)){
								activityId = activityId.trim();
								goodsId = goodsId + ";" + activityId;
							}
						}
							
						// When no product id was found the target is left null rather than set to
						// "".
						if(!TextUtils.isEmpty(goodsId)){
							pushBean.setActionObj(goodsId);
						}
					}
            	}else{
            		// For every other action the target is the raw "actionobj" string, or "" when
            		// the key is absent.
            		pushBean.setActionObj(object.optString("actionobj"));
            	}
        	}catch(Exception e){
        		e.printStackTrace();
        	}	
        }
        return pushBean;
    }
    
    /**
     * Matching is exact and case-sensitive, so "Link" maps to ACTION_PUSH2USER_NOTICE, not
     * ACTION_LINK.
     */
    protected static int getPushAction(String action){
    	int result = ACTION_UNKNOWN;
    	if(TextUtils.isEmpty(action)){
			result = ACTION_UNKNOWN;
		}else if( action.equals("link")){
			result = ACTION_LINK;
		}else if(action.equals("topic")){
			result = ACTION_TOPIC;
		}else if(action.equals("activity")){
			result = ACTION_ACTIVITY;
		}else if(action.equals("detail")){
			result = ACTION_DETAIL;
		}else if(action.equals("openapp")){
			result = ACTION_OPENAPP;
		}else{
			result = ACTION_PUSH2USER_NOTICE;
		}
    	return result;
    }
    
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and returns epoch
     * milliseconds. Empty or unparsable input returns 0. A new formatter is made per call, so no
     * instance is shared across threads.
     */
    private static long formatDate(String dateStr){
        long date = 0;
        if(!TextUtils.isEmpty(dateStr)){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                date = sdf.parse(dateStr).getTime();
            } catch (ParseException e) {
            }
        }
        return date;
    }
}
