/*
 * Gathers the app's fixed strings and numbers in one place. Nested classes group key strings,
 * order view types, web load flags, action strings, callers, invoice options, push audiences and
 * delivery windows. Top-level fields hold intent key strings, WHAT_ message codes, time units, and
 * login and account types. Nothing is computed except the time units built from SCONDE. Each
 * nested class is a non-static inner class, but its fields are compile-time constants, so they are
 * read as Constant.SPKey.SP_CONFIG with no instance.
 */
package com.fenlera;

public final class Constant {

	/**
	 * Lookups match the string value, not the constant name, and several values differ from their
	 * names (SP_DB_EXPRIESID is sp_db_expries_in, SP_USER_WAIT_PAY is sp_user_wait_count).
	 * Renaming a constant changes nothing at run time, but editing a value means anything written
	 * under the old string no longer matches.
	 */
	public class SPKey {

		public static final String SP_CONFIG = "sp_config";
		public static final String SP_USER_TOKEN = "sp_user_token";
		public final static String SP_APP_DOWNLOAD_URL = "sp_app_download_url";
		public static final String SP_ONLINE_VERSION_NAME = "sp_online_version_name";
		public static final String SP_ONLINE_APK_SIZE = "sp_online_apk_size";
		public static final String SP_DB_EXPRIESID = "sp_db_expries_in";
		public static final String SP_DB_CHANNEL = "sp_db_channel";
		// for push
		public static final String SP_RUNNING = "sp_runing";
		public static final String SP_PUSH = "sp_push";
		public static final String SP_USER_ACCOUNT = "sp_user_account";
		public static final String SP_USER_TYPE = "sp_user_type";
		public static final String SP_GUIDE_MAIN = "sp_guide_main";
		public static final String SP_GUIDE_HOME = "sp_guide_home";
		public static final String SP_GUIDE_SETTING = "sp_guide_setting";
		public static final String SP_USER_CART_COUNT = "sp_user_cart_count";
		public static final String SP_FREEZE_GIFT_COUNT = "sp_freeze_gift_count";
		public static final String SP_GIFTCARD_STATUS_JSON = "sp_giftcard_status_json";

		public static final String SP_UPDATE_TIME = "sp_update_time";
		public static final String SP_UPDATE_IS_FORCE = "sp_update_is_force";
		public static final String SP_UPDATE_JSON = "sp_update_json";
		public static final String SP_NAVIGATION_UPDATE_TIME = "sp_navigation_update_time";
		public static final String SP_IS_USER_CANCEL = "sp_is_user_cancel";
		public static final String SP_APP_LAUNCHER = "sp_application_laucher";
		// for push settings
		public final static String SP_SETTING_PUSH = "sp_setting_push";
		public final static String SP_SETTING_PUSH_TYPE = "sp_setting_push_type";
		public final static String SP_SETTING_TRAFFIC = "sp_setting_traffic";
		public final static String SP_SETTING_SHARE = "sp_setting_share";
		// for user
		public final static String SP_USER_JSON = "sp_user_json";
		// for order number
		public final static String SP_USER_WAIT_PAY = "sp_user_wait_count";
		public final static String SP_USER_WAIT_CONFIRM = "sp_user_wait_confirm";
		public final static String SP_USER_PRAPARE_COUNT = "sp_user_prapare_count";

		public final static String SP_USER_CAN_EXCHANGE = "sp_user_can_exchange";
		public final static String SP_USER_EXCHANGE_URL = "sp_user_exchange_url";
		public final static String SP_USER_BUY_INFO_CHANGED = "sp_user_buy_info_changed";
		public final static String SP_USER_BUY_INFO_CHECK_TIME = "sp_user_buy_check_time";
	}

	/**
	 * Codes 10, 11 and 12; a new type needs a value outside this range to stay distinguishable.
	 */
	public class Order {
		public final static int TYPE_NEW = 10;
		public final static int TYPE_OLD_LIST = 11;
		public final static int TYPE_OLD_DETAIL = 12;
	}

	public class WebFlag {
		public final static int WEB_PAGE_FLAG_LOAD_URL = 1;
		public final static int WEB_PAGE_FLAG_LOAD_RAW_DATA = 2;
	}

	public class Action {
		public final static String ACTION_PUSH = "com.fenlera.action.PUSH";
		public final static String ACTION_LOGOUT = "com.fenlera.action.LOGOUT";
		/**
		 * This is the only action outside the com.fenlera prefix. Actions are compared as exact
		 * strings.
		 */
		public final static String ACTION_STROLL = "com.shangpin.action.STORLL";
		public final static String ACTION_START_SERVICE = "com.fenlera.action.SERVICE_FENLERA";
	}

	public class Caller {
		public final static int CALLER_TOPICES = 0;
		public final static int CALLER_ACTIVITIES = 1;
		public final static int CALLER_HISTORY = 2;
		public final static int CALLER_PUSH = 3;
	}

	/**
	 * Every pair here reuses 0 and 1 (ASK_INVOICE and INVOICE_TYPE_PERSONAL are both 1), so a
	 * value can only be read against the field it was set from.
	 */
	public class Invoice {
		public static final int ASK_INVOICE = 1;
		public static final int UNASK_INVOICE = 0;
		public final static int INVOICE_TYPE_PERSONAL = 1;
		public final static int INVOICE_TYPE_COMPANY = 0;
		public final static int POST_SAME_TO_RECEVICE = 0;
		public final static int POST_TO_OTHER = 1;

	}

	/**
	 * Values 0 and 1 line up with GENDER_FMALE and GENDER_MALE below, and 2 adds the all option.
	 */
	public class Push {
		/** 女 */
		public static final int PUSH_TYPE_FMALE = 0;
		/** 男 */
		public static final int PUSH_TYPE_MALE = 1;
		/** 所有 */
		public static final int PUSH_TYPE_ALL = 2;
	}

	/**
	 * 送货时间
	 * 
	 */
	public class Delivery {
		/** 送货时间 全天 */
		public static final int DELIVERY_ALL_DAYS = 1;
		/** 工作日送货 */
		public static final int DELIVERY_WORK_DAYS = 2;
		/** 周末/休息日送货 */
		public static final int DELIVERY_REST_DAYS = 3;
	}

	/**
	 * These four repeat the strings of the same-named SPKey fields, so Constant.SP_UPDATE_TIME and
	 * Constant.SPKey.SP_UPDATE_TIME name one key, and changing only one copy would split them.
	 */
	public static final String SP_ONLINE_VERSION_NAME = "sp_online_version_name";
	public static final String SP_ONLINE_APK_SIZE = "sp_online_apk_size";
	public static final String SP_UPDATE_TIME = "sp_update_time";
	public static final String SP_UPDATE_IS_FORCE = "sp_update_is_force";
	// auth of alipay
	public final static String SP_ALIPAY_USER_ID = "sp_alipay_user_id";// string
	public final static String SP_ALIPAY_AUTH_CODE = "sp_alipay_auth_code";

	// for share type json keys
	public final static String INTENT_SOCIAL_KEY = "social_key";
	public final static String INTENT_SOCIAL_REDIRECT_URL = "social_redirect_url";
	/** 休眠时长 */
	public final static String INTENT_SPLASH_USED_TIME = "spUsedTime";
	// 已订阅活动
	public final static String INTENT_ID = "id";
	/**
	 * Plain key strings compared by exact value, so two constants given the same string would
	 * collide in one set of extras and the later put would replace the earlier one.
	 */
	public final static String INTENT_TITLE = "title";
	public final static String INTENT_TIME = "time";
	public final static String INTENT_ISCOLLECTION = "isCollection";
	public final static String INTENT_END_TIME = "end_time";
	public final static String INTENT_IMAGE = "image";
	public final static String INTENT_SHOW_TITLE = "show_title";
	public final static String INTENT_SHOW_CONTROLLER = "show_controller";
	public final static String INTENT_TYPE = "type";
	public final static String INTENT_CALLER = "caller";
	public final static String INTENT_ACTIVE_ID = "active_id";
	public final static String INTENT_ACTIVE_TITLE = "active_title";
	public final static String INTENT_CATEAGORY = "categoryno";
	public final static String INTENT_EXTRA = "extra";
	public final static String INTENT_FLAG = "flag";
	public final static String INTENT_JSON = "json";
	public final static String INTENT_URL = "url";
	public final static String API_HELP = "aolaihelp";
	/**
	 * As a date pattern this gives a two-digit month and a two-digit day, with 月 and 日 copied as
	 * literal characters because only ASCII letters are pattern letters.
	 */
	public static final String DATE_FORMAT_MOUTH_DAY = "MM月dd日";
	// for send on line order
	public final static String INTENT_PRICE = "price";
	public final static String INTENT_DATA = "data";
	public final static int SHOP_FROM_FENLERA = 2;
	public final static String INTENT_ACTIVE_BRAND_NAME = "active_brandname";

	// for order finish
	public final static String INTENT_ADDRESS = "address";
	public final static String INTENT_COUNT = "count";
	public final static String INTENT_INDEX = "index";
	public final static String INTENT_DESC = "desc";
	public final static String INTENT_CODE = "code";

	public final static String INTENT_SYSTEM_TIME = "system_time";

	/** 性别为男 */
	public static final int GENDER_MALE = 1;
	/** 性别为女 */
	public static final int GENDER_FMALE = 0;

	public static final int TYPE_FROM_ACTIVE = 1;
	public static final int TYPE_FROM_TOPIC = 2;

	/**
	 * SCONDE is 1000, MINUTE 60000, HOUER 3600000 and DAY 86400000. All are int, so DAY times 25
	 * (2160000000) already passes Integer.MAX_VALUE (2147483647) and wraps negative; widen to long
	 * before multiplying by a count of days.
	 */
	public static final int SCONDE = 1000;
	public static final int MINUTE = 60 * SCONDE;
	public static final int HOUER = 60 * MINUTE;
	public static final int DAY = 24 * HOUER;
	public static final float IMAGE_SCALE_FACTIOR = 0.6f;

	public static final int REQUEST_BANNER = 10000;

	public static final int FLAG_CHANNEL = 0;
	public static final int FLAG_SERVER = 1;

	/**
	 * Message codes: several names share a value, so code that compares or switches on them cannot
	 * tell those names apart.
	 */
	public final static int WHAT_ACTION_SETTING = 20;
	public final static int WHAT_ACTION_CHOOSE = 18;
	public final static int WHAT_ACTION_LOGISTICS = 38;
	public final static int WHAT_ACTION_PAY = 37;
	public final static int WHAT_ACTION_CONFIRM = 36;
	public final static int WHAT_ACTION_CANCEL = 35;
	public final static int WHAT_ACTION_WEB_PAY = 34;
	public final static int WHAT_PAY_RESUlT = 33;
	public final static int WHAT_ACTION_SUCCEED = 32;
	public final static int WHAT_ACTION_FAILED = 25;
	public final static int WHAT_ACTION_EDIT = 22;
	public final static int WHAT_ACTION_DELETE = 24;
	public final static int WHAT_ACTION_NEW = 23;
	public final static int WHAT_ACTION_MANAGE = 19;
	public final static int WHAT_ACTION_LOGIN = 21;
	public final static int WHAT_ACTION_NONE = 17;
	public final static int WHAT_ACTION_DONE = 16;
	public final static int WHAT_SESSION_FAILED = -1;
	public final static int WHAT_SEESION_TIME_OUT = -2;
	public final static int WHAT_ACTION_DETAIL = 39;
	/**
	 * 35 and 36 equal WHAT_ACTION_CANCEL and WHAT_ACTION_CONFIRM, so each pair cannot both be case
	 * labels in one switch, and a receiver of 35 sees a single code.
	 */
	public final static int WHAT_YIPAY_REQUEST = 35;
	public final static int WHAT_YIPAY_RESULT = 36;
	public final static int WHAT_TRACK_ORDER = 53;

	/**
	 * 48 is shared by WHAT_ACTION_BUY and WHAT_ACTION_TO_HOME, and 49 by WHAT_ACTION_REFRSH and
	 * WHAT_ACTION_TO_ORDERS, with the same effect.
	 */
	public final static int WHAT_ACTION_BUY = 48;
	public final static int WHAT_ACTION_TO_HOME = 48;
	public final static int WHAT_NOTIFICATION = 40;
	public final static int WHAT_APPLICATON_OPEND = 41;
	public final static int WHAT_ACTION_REFRSH = 49;
	public final static int WHAT_ACTION_TO_ORDERS = 49;
	public final static int WHAT_ACTION_CLEAR_CACHE = 50;
	public final static int WHAT_ALIPAY_RESUlT = 51;
	public final static int WHAT_FORGET_PASSWORD = 52;

	public final static int WHAT_UPDATE_APP = 54;

	/**
	 * These agree with the ACCOUNT_ values below only from -1 through 2. Here 3 is
	 * LOGIN_TYPE_YIPAY while ACCOUNT_ZHIFUBAO is 3 there, and ALIPAY is 4 here, so a stored value
	 * must be read with the set it came from.
	 */
	public static final int LOGIN_UNLOGIN = -1;
	public static final int LOGIN_TYPE_SHANGPIN = 0;
	public static final int LOGIN_TYPE_WEIBO = 1;
	public static final int LOGIN_TYPE_QQ = 2;
	public static final int LOGIN_TYPE_YIPAY = 3;
	public static final int LOGIN_TYPE_ALIPAY = 4;

	/**
	 * 45000 equals 45 times SCONDE.
	 */
	public static final int HTTP_TIME_OUT = 45000;

	/** 密码最小要求长度 */
	public static final int MIN_PASSWORD_LENGTH = 8;
	/** 登陆密码最小要求长度 */
	public static final int MIN_LOGIN_PASSWORD_LENGTH = 6;

	public static final int ACCOUNT_NOTLOGIN = -1;
	public static final int ACCOUNT_FENLERA = 0;
	public static final int ACCOUNT_WEIBO = 1;
	public static final int ACCOUNT_QQ = 2;
	public static final int ACCOUNT_ZHIFUBAO = 3;

}
