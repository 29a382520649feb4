/*
 * Collects the app's HTTP calls as static methods that send each request and return nothing;
 * results arrive through the HttpHandler passed in. Most methods build the endpoint URL as
 * IKey.API_URL plus a method name from IKey, fill a String-to-String parameter map and pass it to
 * Fenlera.getAPI().request with the handler and a timeout. The others delegate to typed methods on
 * the same API object. Many methods read the user id and session id from Dao.getUser() when they
 * are called, so a user must be available in Dao before they run.
 */
package com.fenlera.http;

import android.text.TextUtils;

import com.fenlera.Fenlera;
import com.fenlera.dao.Dao;
import com.lib.api.http.HttpHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * @category 系统用到http请求方法汇总类
 */
public final class HttpRequest {

	/**
	 * Request parameter names that must match the server exactly, so keys that differ only in
	 * case, such as pageindex and pageIndex, userid and userId, or categoryno and categoryNo, are
	 * separate keys used by different endpoints and must not be merged.
	 */
	static class Constants {

		/** 请求过程中传递的参数key值 */
		static final String KEY_CATE_ID = "cateid";
		static final String KEY_ACTIVE_ID = "actid";
		static final String KEY_TAB_ID = "tabid";
		static final String KEY_USER_ID = "userid";

		/**
		 * These lower-case paging keys are used by getChannelActivity and getActivess, while
		 * getSubjectProductList sends the camel-case KEY_PAGE_INDEXS and KEY_PAGE_SIZES instead.
		 */
		static final String KEY_PAGE_INDEX = "pageindex";
		static final String KEY_PAGE_SIZE = "pagesize";

		static final String KEY_TYPE = "type";
		static final String KEY_PIC_W = "picw";
		static final String KEY_PIC_H = "pich";
		static final String KEY_THUMB_NAIL_W = "thumbnailw";
		static final String KEY_THUMB_NAIL_H = "thumbnailh";
		static final String KEY_GENDER = "gender";
		static final String KEY_AUTH_CODE = "authcode";
		static final String KEY_ALIPAY_UID = "alipayuid";
		static final String KEY_REFRESH_TOKEN = "refreshtoken";
		static final String KEY_SIG = "sig";// 数据签名校验串
		// 商品详情页
		static final String KEY_GOODS_ID = "goodsid";
		static final String KEY_CATEGORY_NO = "categoryno";
		/**
		 * The lower-case sessionid key is sent by queryOrderYiPaymentData and getUserInformation,
		 * whereas submitSettlement writes the literal key sessionId.
		 */
		static final String KEY_SESSION_ID = "sessionid";
		static final String KEY_ORDER_ID = "orderid";
		static final String KEY_PRODUCT_NO = "productno";
		static final String KEY_MAIN_PAY_MODEL = "mainpaymode";
		static final String KEY_SUB_PAY_MODEL = "subpaymode";
		static final String KEY_SUBJECTNO = "subjectNo";
		static final String KEY_PAGE_INDEXS = "pageIndex";
		static final String KEY_PAGE_SIZES = "pageSize";
		static final String KEY_ISHAVESTOCK = "isHaveStock";
		static final String KEY_SIZE_NO = "sizeNo";
		static final String KEY_CATEGORY_NUMBERS = "categoryNo";
		static final String KEY_ORDERTYPE = "orderType";
		
		//新版购物车和订单 需要的key
		static final String KEY_USER_IDS = "userId";
		/**
		 * These are the camel-case counterparts of KEY_USER_ID and KEY_ORDER_ID. They are used by
		 * submitSettlement, getSubjectProductList, getProductClassify and getLogisticsDetails.
		 */
		static final String KEY_ORDER_IDS = "orderId";
		static final String KEY_SHOP_DETAIL_ID = "shopDetailId";	
	}

	/**
	 * @category 请求客户端中的数据字典中的频道数据
	 * @param handler
	 */
	public static void getChannels(HttpHandler handler) {
		// This endpoint takes no parameters, so an empty map is sent. The fixed 45000 timeout is
		// also used by every method here that has no timeout argument.
		String method = IKey.API_URL + IKey.METHOD_CHANNELS;
		Map<String, String> params = new HashMap<String, String>();
		Fenlera.getAPI().request(method, handler, params,
				45000, false);

	}

	/**
	 * @category 请求底部的导航栏
	 * @param handler
	 */
	public static void getNavigations(HttpHandler handler) {

		String method = IKey.API_URL + IKey.METHOD_NAVIGATIONS;
		Map<String, String> params = new HashMap<String, String>();
		Fenlera.getAPI().request(method, handler, params,
				45000, false);
	}

	/**
	 * @category 请求底部导航的active里面的内容ListActivity
	 * @param handler
	 */
	public static void getActiveList(HttpHandler handler, String tabId) {

		String method = IKey.API_URL + IKey.METHOD_ACT_LIST;
		Map<String, String> params = new HashMap<String, String>();
		params.put(Constants.KEY_TAB_ID, tabId);
		// The user id is read from the current Dao user at call time. Concatenating an empty
		// string turns it into the String value the map needs.
		params.put(Constants.KEY_USER_ID, Dao.getUser().getId() + "");// userid
																		// 状态
		Fenlera.getAPI().request(method, handler, params,
				45000, false);
	}

	/**
	 * @category 请求首个频道的数据
	 * @param handler
	 * @param cateId
	 * @param pageIndex
	 * @param pageSize
	 * @param picw
	 * @param pich
	 */
	public static void getChannelActivity(HttpHandler handler,String cateId,int pageIndex,int pageSize,int picw,int pich){
		String method = IKey.API_URL + IKey.METHOD_CHANNEL_ACTIVITY;
		Map<String, String> params = new HashMap<String, String>();
		params.put(Constants.KEY_CATE_ID, cateId);
		// Gender is the current Dao user's sex converted with String.valueOf, so the request
		// reflects whatever value Dao holds at the moment of the call.
		params.put(Constants.KEY_GENDER, String.valueOf(Dao.getUser().getSex()));
		params.put(Constants.KEY_PAGE_INDEX, String.valueOf(pageIndex));
		params.put(Constants.KEY_PAGE_SIZE, String.valueOf(pageSize));
		params.put(Constants.KEY_PIC_W, String.valueOf(picw));
		params.put(Constants.KEY_PIC_H, String.valueOf(pich));
		params.put(Constants.KEY_USER_ID, Dao.getUser().getId());
		Fenlera.getAPI().request(method, handler, params,45000, false);
	}
	
	/**
	 * @category 查询收藏列表
	 * @param handler
	 * @param userid
	 * @param type
	 * @param pageIndex
	 * @param pageSize
	 */
	public static void queryCollection(HttpHandler handler,String userid,String type, int pageIndex, int pageSize,int picw,int pich){
		// This delegates to the API's queryCollection instead of building a map. The user id and
		// session id come from Dao and are followed by two empty strings, then type, paging and
		// picture size as given.
		Fenlera.getAPI().queryCollection(handler, 45000, 
				Dao.getUser().getId(),Dao.getUser().getSessionId(),"","",type, pageIndex, pageSize,picw,pich);
	}
	
	/**
	 * @category 添加收藏项目
	 * @param handler
	 * @param userid
	 * @param activityId 活动ID
	 */
	public static void addCollection(HttpHandler handler,String userid,String activityId){
		// This follows the same delegation pattern as queryCollection: identity and session come
		// from Dao, followed by the activity id to add.
		Fenlera.getAPI().addCollection(handler, 45000, 
				Dao.getUser().getId(),Dao.getUser().getSessionId(), activityId);
	}
	
	/**
	 * @category 删除收藏项目
	 * @param handler
	 * @param userid
	 * @param activityId 活动ID
	 */
	public static void deleteCollection(HttpHandler handler,String userid,String activityId){
		// This mirrors addCollection, passing the same identity and session from Dao with the
		// activity id to remove.
		Fenlera.getAPI().deleteCollection(handler, 45000, 
				Dao.getUser().getId(),Dao.getUser().getSessionId(), activityId);
	}
	
	/**
	 * @category 请求进入快速品类的方法
	 * @param handler
	 * @param actId
	 * @param pageIndex
	 * @param pageSize
	 */
	public static void getActivess(HttpHandler handler,String actId,int pageIndex,int pageSize,int picw,int pich){
		String method = IKey.API_URL + IKey.METHOD_ACTIVES;
		Map<String, String> params = new HashMap<String, String>();
		params.put(Constants.KEY_ACTIVE_ID, actId);
		params.put(Constants.KEY_USER_ID, String.valueOf(Dao.getUser().getId()));
		params.put(Constants.KEY_GENDER, String.valueOf(Dao.getUser().getSex()));
		params.put(Constants.KEY_PAGE_INDEX, String.valueOf(pageIndex));
		// A page size below 1 falls back to 10, so pageSize 0 or -5 sends "10" and pageSize 20
		// sends "20". pageIndex is sent without any check.
		params.put(Constants.KEY_PAGE_SIZE, String.valueOf( pageSize<1? 10:pageSize));
		params.put(Constants.KEY_PIC_W, String.valueOf(picw));
		params.put(Constants.KEY_PIC_H, String.valueOf(pich));
		Fenlera.getAPI().request(method, handler, params,45000, false);
	}
	
	/**
     * @category 线下接口中删除购物车中的商品接口
     * @param handler
     * @param cartId
     */
    public static void deleteFromCart(HttpHandler handler,int timeout, String cartId,int pich,int picw,int platformOrderType)
    {
        // This method receives pich before picw but forwards picw before pich, so reordering its
        // parameters would swap width and height. The trailing 2 is a fixed argument that
        // getProductSnap and addProductCart also pass.
        Fenlera.getAPI().deleteProductsFromCart(handler,timeout,Dao.getUser().getId(),Dao.getUser().getSessionId(),
                cartId,picw,pich,platformOrderType,2);
    }
    
    /**
     * 获取商品的快照信息
     * @param handler
     * @param timeout
     * @param goodsId
     * @param propstr
     * @param amount
     * @param count
     * @param picw
     * @param pich
     */
    public static void getProductSnap(HttpHandler handler,int timeout,String goodsId,String propstr,int amount,int count,int picw,int pich) {
        // The goods id, property string, amount, count and picture size are forwarded unchanged,
        // with the same trailing constant 2.
        Fenlera.getAPI().queryProductSnap(handler,timeout,Dao.getUser().getId(),Dao.getUser().getSessionId(),
                goodsId,propstr,amount,count,picw,pich,2);
    }
    
    /**
	 * 得到确认订单的数据
	 * @param handler
	 * @param timeout
	 * @param shopDetailIds
	 */
	public static void submitSettlement(HttpHandler handler,int timeout,String shopDetailIds,int picw,int pich,int isPromotionGoods) {
		// Unlike the other map-based calls, this one uses the seven-argument request overload with
		// the extra flags false, true, false.
		String method = IKey.API_URL + IKey.FUNCTION_SUBMIT_SETTLEMENT;
		Map<String, String> param = new HashMap<String, String>();
		param.put(Constants.KEY_USER_IDS, Dao.getUser().getId());
		param.put("sessionId", Dao.getUser().getSessionId());
		param.put(Constants.KEY_SHOP_DETAIL_ID, shopDetailIds);
		param.put("picw",String.valueOf(picw));
		param.put("pich",String.valueOf(pich));
		// isPromotion carries the caller's int as text, so 1 becomes "1". shopType is always "2".
		param.put("isPromotion", String.valueOf(isPromotionGoods));
		param.put("shopType", String.valueOf(2));
		Fenlera.getAPI().request(method, handler, param, timeout, false, true, false);
	}

	/**
	 * 得到确认订单的数据(网络入口)
	 * @param handler
	 * @param timeout
	 * @param buysIds
	 * @param coupon
	 * @param couponFlag
	 * @param addrId
	 */
	public static void updateConfiremOrder(HttpHandler handler,int timeout,String buysIds,String coupon,String couponFlag,String addrId,int platformOrderType)
	{
		// Identity and session come from Dao, and the order ids, coupon, coupon flag, address id
		// and platform order type are forwarded as given.
		Fenlera.getAPI().updateConfiremOrderInfo(handler, timeout, Dao.getUser().getId(), 
				Dao.getUser().getSessionId(), buysIds, coupon, couponFlag, addrId,platformOrderType);
	}
	
	/**
	 * 提交订单的数据（网络入口）
	 * @param handler
	 * @param timeout
	 * @param addrId
	 * @param deliveryType
	 * @param invoiceFlag
	 * @param invoiceType
	 * @param invoiceTitle
	 * @param invoiceContent
	 * @param invoiceAddressId
	 * @param errorSkus
	 * @param coupons
	 * @param couponFlags
	 * @param branchBuysId
	 */
	public static void submitOrder(HttpHandler handler, int timeout, String addrId, int deliveryType, int invoiceFlag, 
			int invoiceType, String invoiceTitle, String invoiceContent, String invoiceAddressId, String errorSkus, 
			String coupons, String couponFlags, String branchBuysId,int platformOrderType)
	{

		// platformOrderType is forwarded right after the session id and ahead of addrId, even
		// though it is the last parameter of this method.
		Fenlera.getAPI().submitOrder(handler, timeout, Dao.getUser().getId(), Dao.getUser().getSessionId(),
				platformOrderType, addrId, deliveryType, invoiceFlag, invoiceType, invoiceTitle, invoiceContent, invoiceAddressId, errorSkus, coupons, couponFlags, branchBuysId);
	}
	
    /**
     * @category 添加商品到购物车
     * @param productNo
     * @param categoryNo
     * @param skues
     * @param count
     */
    public static void addProductCart(HttpHandler handler, int timeout, String productNo,
            String categoryNo, String skues, int count)
    {
        // The argument order changes here: skues is forwarded before productNo and categoryNo, and
        // the fixed 2 comes last.
        Fenlera.getAPI().addProductsToCart(handler, timeout, Dao.getUser().getId(),
                Dao.getUser().getSessionId(), skues,productNo,categoryNo,count, 2);

    }
    
    /**
     * @category 获取管品列表信息
     * @param handler
     * @param timeout
     * @param subjectNo
     * @param pageIndex
     * @param pageSize
     * @param categoryNo
     * @param sizeNo
     * @param isHaveStock
     */
    public static void getSubjectProductList(HttpHandler handler,int timeout,String subjectNo,int pageIndex,int pageSize,
    		 String categoryNo,String sizeNo,int isHaveStock,int orderType,String userId) {
		String method = IKey.API_URL + IKey.FUNCTION_GET_PRODUCTLIST;
		Map<String, String> param = new HashMap<String, String>();
		param.put(Constants.KEY_SUBJECTNO, subjectNo);
		param.put(Constants.KEY_PAGE_INDEXS, String.valueOf(pageIndex));
		param.put(Constants.KEY_PAGE_SIZES, String.valueOf(pageSize));
		// A null or empty category or size becomes "", so these keys are always present with a
		// non-null value. For example, a null categoryNo sends categoryNo="".
		param.put(Constants.KEY_CATEGORY_NUMBERS, TextUtils.isEmpty(categoryNo)?"":categoryNo);
		param.put(Constants.KEY_SIZE_NO, TextUtils.isEmpty(sizeNo)?"":sizeNo);
		param.put(Constants.KEY_ISHAVESTOCK, String.valueOf(isHaveStock));
		param.put(Constants.KEY_ORDERTYPE, String.valueOf(orderType));
		// The user id here comes from the caller's argument, not from the Dao user as in the
		// Dao-based methods.
		param.put(Constants.KEY_USER_IDS, userId);
		Fenlera.getAPI().request(method, handler, param, timeout, false);
	}
    
    /**
     * @category 析制分级
     * @param handler
     * @param timeout
     * @param userId
     * @param subjectNo
     */
    public static void getProductClassify(HttpHandler handler,int timeout,String userId,String subjectNo) {
		String method = IKey.API_URL + IKey.FUNCTION_SUBJECT_PRODUCT_FILTER;
		Map<String, String> param = new HashMap<String, String>();
		// As in getSubjectProductList, the user id is the caller's value, sent under the
		// camel-case key.
		param.put(Constants.KEY_USER_IDS, userId);
		param.put(Constants.KEY_SUBJECTNO, subjectNo);
		Fenlera.getAPI().request(method, handler, param, timeout, false);
	}
	
	/**
	 * 商品详情
	 * @param handler
	 * @param goodsid
	 * @param categoryno
	 * @param type
	 * @param picw
	 * @param pich
	 * @param thumbnailw
	 * @param thumbnailh
	 */
    public static void getProductDetails(HttpHandler handler, String goodsId,
            String categoryno, int type, int picw, int pich, int thumbNailW,
            int thumbNailH)
    {
        String method = IKey.API_URL + IKey.METHOD_PRODUCT_DETAIL;

        Map<String, String> params = new HashMap<String, String>();
        params.put(Constants.KEY_GOODS_ID, goodsId);
        params.put(Constants.KEY_CATEGORY_NO, categoryno);
        // picquality is always sent empty. The type and both picture and thumbnail sizes go as
        // decimal text with the fixed 45000 timeout.
        params.put("picquality", "");
        params.put(Constants.KEY_TYPE, String.valueOf(type));
        params.put(Constants.KEY_PIC_W, String.valueOf(picw));
        params.put(Constants.KEY_PIC_H, String.valueOf(pich));
        params.put(Constants.KEY_THUMB_NAIL_W, String.valueOf(thumbNailW));
        params.put(Constants.KEY_THUMB_NAIL_H, String.valueOf(thumbNailH));
        Fenlera.getAPI().request(method, handler, params, 45000, false);
    }
    
    /**
     * @category 获得订单的物流信息
     * @param userId
     * @param orderId
     * @param handler
     */
    public static void getLogisticsDetails(HttpHandler handler,String userId,String orderId)
    {
        String method = IKey.API_URL + IKey.FUNCTION_LOGISTIC_ORDER_INFO;
        Map<String, String> params = new HashMap<String, String>();
        // Both ids come from the caller, not from Dao, and they use the camel-case keys.
        params.put(Constants.KEY_USER_IDS, userId);
        params.put(Constants.KEY_ORDER_IDS, orderId);
        Fenlera.getAPI().request(method, handler, params, 45000, false);
    }
	
	/**
	 * 获取阿里支付串
	 * @param handler
	 * @param timeout
	 * @param alipayUid 支付宝一次性组合key
	 * @param authCode  支付宝一次性授权码
	 */
	public static void getAlipayToken(HttpHandler handler,int timeout,String alipayUid,String authCode,String refreshToken)
	{
		// Defaulting to "" keeps the refreshtoken value non-null: a null or "" argument sends "",
		// while "abc" sends "abc". alipayUid and authCode are put exactly as given.
		String refreshToken2="";
		
		if(!TextUtils.isEmpty(refreshToken)){
			refreshToken2=refreshToken;
		}
		
		String method =IKey.API_URL+IKey.METHOD_GET_ALIPAY_TOKEN;
		Map<String,String> param =new HashMap<String, String>();
		param.put(Constants.KEY_ALIPAY_UID, alipayUid);
		param.put(Constants.KEY_AUTH_CODE, authCode);
		param.put(Constants.KEY_REFRESH_TOKEN, refreshToken2);
		Fenlera.getAPI().request(method, handler, param,timeout,false);
	}
	
	/**
	 * 查询订单的易商支付参数
	 * @param handler
	 * @param timeout
	 * @param orderId 自己订单号的ID
	 * @param mainPayModel  支付方式的大分类
	 * @param subPayModel 支付方式的小分类
	 * @param productNO  商品编号
	 * @param sig 数据签名校验串
	 */
	public static void queryOrderYiPaymentData(HttpHandler handler,int timeout,String orderId,String mainPayModel,String subPayModel,String productNO,String sig){
		String method = IKey.API_URL+IKey.METHOD_ORDER_PAY;
		Map<String,String> param= new HashMap<String,String>();
		// Identity and session come from Dao. The sig is whatever the caller passes; this method
		// does not compute it.
		param.put(Constants.KEY_USER_ID, Dao.getUser().getId());
		param.put(Constants.KEY_SESSION_ID, Dao.getUser().getSessionId());
		param.put(Constants.KEY_ORDER_ID, orderId);
		param.put(Constants.KEY_MAIN_PAY_MODEL, mainPayModel);
		param.put(Constants.KEY_SUB_PAY_MODEL, subPayModel);
		param.put(Constants.KEY_PRODUCT_NO, productNO);
		param.put(Constants.KEY_SIG, sig);
		Fenlera.getAPI().request(method, handler, param,timeout,false);
	}
	
	/**
	 * 查询个人信息
	 * @param handler
	 * @param timeout
	 */
	public static void getUserInformation(HttpHandler handler, int timeout){
		String method = IKey.API_URL+IKey.METHOND_GET_USERINFO;
		
		Map<String,String> param= new HashMap<String,String>();
		// Only the Dao user's id and session are sent, and the profile is delivered to the
		// handler.
		param.put(Constants.KEY_USER_ID, Dao.getUser().getId());
		param.put(Constants.KEY_SESSION_ID, Dao.getUser().getSessionId());
		Fenlera.getAPI().request(method, handler, param,timeout,false);
	}

}
