/*
 * Holds the server base URLs and the endpoint names that HttpRequest appends to API_URL to form
 * request URLs. The base addresses are read from string resources when the interface is first
 * initialized. The USE_TEST_ENVIRONMENT flag selects between the test address and the resource
 * address; with the flag false, API_URL is SERVICE plus "api/".
 */
package com.fenlera.http;

import com.fenlera.Fenlera;
import com.fenlera.R;

/**
 * Interface fields are implicitly public static final. Each endpoint name below is a plain path
 * segment, for example API_URL + "detail".
 */
public interface IKey {

	/** 是否使用测试环境 */
	public final static boolean USE_TEST_ENVIRONMENT = false;
	/** 测试环境的服务地址 */
	public final static String SERVICE_TEST = "http://192.168.9.36:8080/";
	/**
	 * Reads a string resource through Fenlera.getContext(). That context must already be available
	 * when IKey is first initialized, or initialization fails.
	 */
	public final static String SERVICE = Fenlera.getContext().getString(
			R.string.finalService);
	/**
	 * The HTTPS base comes from a separate string resource and has the same context requirement as
	 * SERVICE.
	 */
	public final static String SERVICE_HTTPS = Fenlera.getContext().getString(
			R.string.finalServiceHttps);
	/** 如果使用https方式请求时，接口用 API_URL_HTTPS */
	public final static String API_URL = USE_TEST_ENVIRONMENT ? SERVICE_TEST
			+ "api/" : SERVICE + "api/";
	/**
	 * HTTPS endpoints sit under mapi/ rather than api/. SIZE_CONTRAST_API below is a format
	 * template with three positional arguments.
	 */
	public final static String API_URL_HTTPS = SERVICE_HTTPS + "mapi/";
	/** 尺码专家H5链接 **/
	public final static String SIZE_CONTRAST_API = API_URL
			+ "sizecontrast?cate=%1$s&p=%2$s&ver=%3$s";

	/** 第一个频道活部数据接口 */
	public final static String METHOD_CHANNEL_ACTIVITY = "fenleraChannelActivity";

	/** 数据字典 */
	public final static String METHOD_CHANNELS = "fenleraChannel";

	/** 导航栏 */
	public final static String METHOD_NAVIGATIONS = "appnavigation";

	/** Main Page */
	public final static String METHOD_INDEX = "aolaiindex";

	/** Active Details */
	public final static String METHOD_ACT_LIST = "fenleraActList";

	/** 获取所有的活动的调用 */
	public final static String METHOD_ACTIVES = "activitylist";

	/** 获取阿里token串 */
	public final static String METHOD_GET_ALIPAY_TOKEN = "getalipaytoken";

	/** 获取订单的易商支付参数 */
	public final static String METHOD_ORDER_PAY = "payorder";

	/** 购物车中的删除功能 */
	public final static String METHOD_DELETE_FROM_CART = "shoppingcartdelv2";

	/** 查询某商品的费用明细/获取商品的快照信息 */
	public final static String FUNCTION_PRODUCT_SNAP = "spproductsnap";
	
	/**提交订单*/
	public final static String FUNCTION_SUBMIT_SETTLEMENT = "submitSettlement";
	
	/**商品列表*/
	public final static String FUNCTION_GET_PRODUCTLIST = "querySubjectProductList";
	
	/**析制分级*/
	public final static String FUNCTION_SUBJECT_PRODUCT_FILTER = "subjectProductFilter";
	
	/**商品详情方法名*/
	public final static String METHOD_PRODUCT_DETAIL = "detail";
	
	/**物流跟踪信息方法名*/
	public final static String FUNCTION_LOGISTIC_ORDER_INFO = "orderLogisticInfo";
	
	/** 查询个人信息 */
	public final static String METHOND_GET_USERINFO = "personalinfo";
	
}
