/*
 * Reads an in-app link, stores its action name and known query parameters in the singleton, and
 * later starts the activity matching that action. Callers run init(url) first, which sets or
 * clears the shared action and parameter map. They then call isInterrupt, which reads that state,
 * tries each handler in a fixed order and returns whether one started an activity. The context,
 * image and caller passed to isInterrupt are kept in fields so the handlers can build their
 * intents.
 */
package com.fenlera.global;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenlera.Fenlera;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.common.ActivityProductDetails;
import com.fenlera.activity.common.ActivityProductLists;
import com.fenlera.activity.common.ActivityWebView;
import com.fenlera.activity.trade.ActivityComfirmOrder;
import com.lib.api.bean.ImageBean;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class InterruptUrlUtils {

	/**
	 * Marker in callback, url and shopDetailId values that initParams turns back into the
	 * separator below.
	 */
	private static final String KEY_REPLACE = "8uuuuu8";
	private static final String KEY_SPACEMENT = "&";
	private static final String KEY_SHOP_DETAIL_ID = "shopDetailId";
	private static InterruptUrlUtils mInstance;
	
	/**
	 * Matched against the lower-cased URL, so the scheme check is case-insensitive.
	 */
	private static String SCHEME = "shangpinapp://";
	public static String ACTION_LOGIN = "accountaction!loginui";
	public static String ACTION_REGISTER = "actionregister";
	public static String ACTION_ACTIVITY_LIST = "actiongoactivitylist";
	public static String ACTION_PRODUCT_DETAIL = "actiongodetail";
	public static String ACTION_GO_WEBVIEW = "actiongowebview";
	public static String ACTION_GO_SETTLEMENT = "actiongosettlement";
	public static String ACTION_GO_HOME_PAGE = "actiongoindexpage";
	
	
	public static String KEY_TITLE = "title";
	public static String KEY_CALLBACK = "callback";
	public static String KEY_ACTIVITY_ID = "activityid";
	public static String KEY_CATEGORY_NO = "categoryno";
	public static String KEY_PRODUCT_NO = "productno";
	public static String KEY_URL = "url";
	
	
	private String mAction = "";
	/**
	 * Holds only the parameters that were present and non-empty in the last URL accepted by init.
	 */
	private Map<String, String> mParams = new HashMap<String, String>();
	
	private Context mContext;
	
	private String mCaller;
	
	private InterruptUrlUtils() {
	}

	public static InterruptUrlUtils getInstance() {
		if (mInstance == null) {
			synchronized (InterruptUrlUtils.class) {
				if (mInstance == null) {
					mInstance = new InterruptUrlUtils();
				}
			}
		}
		return mInstance;
	}

	public Map<String, String> getParams() {
		return mParams;
	}

	public String getAction() {
		return mAction;
	}

	private ImageBean toppic;
	/**
	 * Handlers run in order list, detail, web view, settlement, home; the first whose action
	 * matches starts its activity and stops the chain. The login action has no handler here, so it
	 * returns false even though interruptable() is true.
	 */
	public boolean isInterrupt(Context context,ImageBean pic,String caller) {
		mContext = context;
		this.toppic = pic;
		mCaller = caller;
		boolean interrupt = false;
		String action = getAction();
		if (TextUtils.isEmpty(action)) {
			interrupt = false;
		}else {
			interrupt = isJumpToProductList(action, getParams());
			if(!interrupt){
				interrupt = isJumpToProductDetail(action,getParams());
			}
			if(!interrupt){
				interrupt = isJumpToWebView(action, getParams());
			}
			if(!interrupt){
				interrupt = isJumpToSettlement(action, getParams());
			}
			if(!interrupt){
				interrupt = isJumpHomePage(action, getParams());
			}
		}
		return interrupt;
	}

	/**
	 * True once init has accepted a URL, whether or not isInterrupt has a handler for its action.
	 */
	public boolean interruptable(){
		return !TextUtils.isEmpty(mAction);
	}
	/**
	 * 1、用于初始化参数
	 * 2、替换自定义关键字
	 */
	public InterruptUrlUtils init(String url) {
		// An empty URL returns without touching mAction or mParams, so the previous link's state
		// stays in place.
		if(TextUtils.isEmpty(url))
			return mInstance;
		Log.d("wapurl", url);
		Uri uri = Uri.parse(url);
		// Keeps only the last path segment, e.g. path "/a/actiongodetail" becomes
		// "a/actiongodetail" and then "actiongodetail".
		String action = uri.getPath();
		
		if(!TextUtils.isEmpty(action)){
			action = action.substring(1);
			if(action.contains("/")){
				action = action.substring(action.lastIndexOf("/")+1);
			}
		}
		String newUrl = url.toLowerCase();
		// Accepted when the URL uses the app scheme or its action is the login action under any
		// scheme; anything else clears the state so isInterrupt does nothing.
		if(uri!=null&&(newUrl.startsWith(SCHEME)||ACTION_LOGIN.equals(action))){
			mAction = action;
			initParams(uri);
		}else{
			mParams.clear();
			mAction = "";
		}
		// Returns the shared instance so calls can be chained into isInterrupt.
		return mInstance;
	}

	private void initParams(Uri uri){
		// Cleared first so keys from an earlier link don't carry over when this one lacks them.
		mParams.clear();
		String param = uri.getQueryParameter(KEY_TITLE);
		if(!TextUtils.isEmpty(param))
			mParams.put(KEY_TITLE, param);
		
		param = uri.getQueryParameter(KEY_CALLBACK);
		if(!TextUtils.isEmpty(param)){
			// E.g. "a=18uuuuu8b=2" becomes "a=1&b=2".
			if(param.contains(KEY_REPLACE)){
				param = param.replace(KEY_REPLACE, KEY_SPACEMENT);
			}
			mParams.put(KEY_CALLBACK, param);
		}
		
		param = uri.getQueryParameter(KEY_ACTIVITY_ID);
		if(!TextUtils.isEmpty(param))
			mParams.put(KEY_ACTIVITY_ID, param);
		
		param = uri.getQueryParameter(KEY_CATEGORY_NO);
		if(!TextUtils.isEmpty(param))
			mParams.put(KEY_CATEGORY_NO, param);
		
		param = uri.getQueryParameter(KEY_PRODUCT_NO);
		if(!TextUtils.isEmpty(param))
			mParams.put(KEY_PRODUCT_NO, param);
		
		param = uri.getQueryParameter(KEY_URL);
		if(!TextUtils.isEmpty(param)){
			if(param.contains(KEY_REPLACE)){
				param = param.replace(KEY_REPLACE, KEY_SPACEMENT);
			}
			mParams.put(KEY_URL, param);
		}
		
		param = uri.getQueryParameter(KEY_SHOP_DETAIL_ID);
		if(!TextUtils.isEmpty(param)){
			if(param.contains(KEY_REPLACE)){
				param = param.replace(KEY_REPLACE, KEY_SPACEMENT);
			}
			mParams.put(KEY_SHOP_DETAIL_ID, param);
		}
	}
	
	/**
	 * 跳转活动
	 */
	private boolean isJumpToProductList(String action, Map<String, String> params) {
		boolean flag = false;
		// Matched ignoring case, unlike the web view, settlement and home actions, which use
		// equals.
		if (ACTION_ACTIVITY_LIST.equalsIgnoreCase(action)) {
			checkUserBuyInfo();
			String title = params.get(KEY_TITLE);
			String id = params.get(KEY_ACTIVITY_ID);
			Intent intent = new Intent(mContext,ActivityProductLists.class);
			intent.putExtra("title", title);					
			intent.putExtra("data", id);					
			// The image extra is added only when isInterrupt was given a non-null image.
			if(toppic!=null)
				intent.putExtra("image", toppic);
			intent.putExtra("caller", mCaller);
			mContext.startActivity(intent);
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 跳转商品
	 */
	private boolean isJumpToProductDetail(String action, Map<String, String> params) {
		boolean flag = false;
		if (ACTION_PRODUCT_DETAIL.equalsIgnoreCase(action)) {
			checkUserBuyInfo();
			String id = params.get(KEY_PRODUCT_NO);
			String categoryNo = params.get(KEY_CATEGORY_NO);
			Intent intent = new Intent(mContext,ActivityProductDetails.class);
			intent.putExtra("data", id);						
			intent.putExtra("categoryno", categoryNo);
			intent.putExtra("caller", mCaller);
			mContext.startActivity(intent);
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 打开Webview
	 */
	private boolean isJumpToWebView(String action, Map<String, String> params) {
		boolean flag = false;
		// The only handler that does not call checkUserBuyInfo.
		if (ACTION_GO_WEBVIEW.equals(action)) {
			Intent intent = new Intent(mContext,
					ActivityWebView.class);
			intent.putExtra("title", params.get(KEY_TITLE));
			intent.putExtra("data", params.get(KEY_URL));
            intent.putExtra("type", 1);
			intent.putExtra("caller", mCaller);
			mContext.startActivity(intent);
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 结算
	 */
	private boolean isJumpToSettlement(String action, Map<String, String> params) {
		boolean flag = false;
		if (ACTION_GO_SETTLEMENT.equals(action)) {
			checkUserBuyInfo();
			Intent intent = new Intent(mContext, ActivityComfirmOrder.class);
			intent.putExtra("data", params.get(KEY_SHOP_DETAIL_ID));
			intent.putExtra("caller", mCaller);
			mContext.startActivity(intent);
			// Records an analytics event after starting the order screen.
			MobclickAgent.onEvent(mContext, "Bag_Settlement"); 
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 跳转到首页
	 */
	private boolean isJumpHomePage(String action, Map<String, String> params) {
		boolean flag = false;
		if (ACTION_GO_HOME_PAGE.equals(action)) {
			checkUserBuyInfo();
			Intent i = new Intent(mContext, ActivityMain.class);
			// Brings an existing main activity forward and clears activities above it rather than
			// stacking a new one.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			i.putExtra("caller", mCaller);
			mContext.startActivity(i);
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Called by the list, detail, settlement and home handlers before they start their activity.
	 */
	private void checkUserBuyInfo(){
		Fenlera.queryUserBuyInfo();
	}
}
