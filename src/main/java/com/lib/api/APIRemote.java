/*
 * Builds HTTP requests for a remote shop service, runs them on a thread pool and returns each
 * reply to an HttpHandler. Each endpoint method picks a plain or HTTPS base URL, appends a
 * Function name and fills a map with Key or NewKey names, then calls a doGet or doPost overload.
 * Those overloads end in startHttpRequest, which consults the optional OnHttpCircumventListener,
 * copies the handler's tag and object and any unexpired temporary channel onto an HttpTask, and
 * queues it. On the pool thread the task adds the static token and location, signs the map when
 * asked, sends the request, and either diverts the reply to the listener or posts a Message.
 */
package com.lib.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.lib.api.http.HttpHandler;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance owns its thread pool, base URLs, channel and listener. The token and location
 * fields are static, so they are shared by every instance: calling setToken or setLocationPoint on
 * any one instance changes what all later tasks from all instances send.
 */
public class APIRemote {
    /**
     * Function names that are appended directly to a base URL. The URL is base plus name, with no
     * separator added, so each base must already end where a name can follow. For example, a base
     * ending in "/" gives base + "login".
     */
    private class Function {

        static final String FUNCTION_REGIST = "regist";
        static final String FUNCTION_LOGIN = "login";
        static final String FUNCTION_LOGIN_THIRD = "thirdlogin";
        static final String FUNCTION_GET_ALIPAY_LOGIN_DATA = "getalipaylogindata";

        static final String FUNCTION_UPDATE = "update";
        static final String FUNCTION_PUSH = "pushManage";
        static final String FUNCTION_FEED_BACK = "feedback";
        static final String FUNCTION_GET_APP_LAUCH_PICTURES = "appPictures";
        static final String FUNCTION_APP_DOWNLOAD_ADDRESS = "appAddress";
        static final String FUNCTION_PRODUCT_SNAP = "spproductsnap";
        static final String FUNCTION_GET_ADDRESS = "getaddr";
        static final String FUNCTION_DELETE_ADDRESS = "deladdr";
        static final String FUNCTION_EDIT_ADDRESS = "editaddr";
        static final String FUNCTION_ADD_ADDRESS = "addaddress";
        static final String FUNCTION_GET_INVOICE_ADDRESS = "getconsigneeaddress";
        static final String FUNCTION_DELETE_INVOICE_ADDRESS = "delinvoiceaddr";
        static final String FUNCTION_ADD_INVOICE_ADDRESS = "addinvoiceaddr";
        static final String FUNCTION_EDIT_INVOICE_ADDRESS = "editinvoiceaddr";
        static final String FUNCTION_ORDER_LOGISTIC = "orderlogistic";
        static final String FUNCTION_LOGISTICS_LIST = "logistics";
        static final String FUNCTION_LOGISTICS_DETAIL = "logisticsdetail";
        static final String FUNCTION_PROMOTIONS = "promotions";
        static final String FUNCTION_CART = "shoppingcart";
        static final String FUNCTION_BUYINFO = "userbuyinfo";
        static final String FUNCTION_ADD_NEWCART = "addnewcart";
        static final String FUNCTION_DELETE_CART = "delcart";
        static final String FUNCTION_ORDER_CONFIRM = "confirmorderinfo";
        /**
         * This is the function submitOrder posts to; FUNCTION_SUBMIT_ORDER below is used by
         * submitAndPayOrder instead.
         */
        static final String FUNCTION_ORDER = "orderv2";
        static final String FUNCTION_ORDER_CANCEL = "cancelorder";
        /**
         * Both payorder query methods use this name; they differ in HTTP verb and parameters.
         */
        static final String FUNCTION_ORDER_PAY = "payorder";
        static final String FUNCTION_SEND_SMS_CODE = "sendsmscode";
        static final String FUNCTION_BIND_PHONE = "bindphone";
        static final String FUNCTION_VERIFY_SMS_CODE = "verifysmscode";
        static final String FUNCTION_BIND_COUPON = "bindcoupon";
        static final String FUNCTION_ACTIVE_COUPON = "activateCoupon";
        static final String FUNCTION_COUPONS = "coupons";
        static final String FUNCTION_FIND_PASSWORD = "findpassword";
        static final String FUNCTION_RESET_USER_PASSWORD = "resetUserPassword";
        /**
         * The value is the exact path segment that is sent, so editing its spelling changes which
         * endpoint is called.
         */
        static final String FUNCTION_RESET_LOGIN_PASSWORD = "resetLoginPasswrod";
        static final String FUNCTION_SUBMIT_ORDER = "submitOrder";
        static final String FUNCTION_RECHARGE_GIFTCARD = "cardRecharge";
        static final String FUNCTION_QUERY_GIFTCARD_STATUS = "queryGiftCardStatus";
        static final String FUNCTION_SET_GIFTCARD_PAY_PASSWORD = "setGiftCartPwd";
        static final String FUNCTION_RESET_GIFTCARD_PAY_PASSWORD = "resetGiftCartPwd";
        static final String FUNCTION_QUERY_ORDER_LIST = "orderList";
        static final String FUNCTION_QUERY_ORDER_DETAIL = "orderDetail";
        static final String FUNCTION_QUERY_ORDER_PAYMENT_DATA = "payOrderNew";
        static final String FUNCTION_MODIFY_ORDER_INFO = "modifyOrderInfo";
        static final String FUNCTION_PAY_GIFTCARD_NEW = "payGiftCardNew";
        static final String FUNCTION_UPATE_CONFIRM_ORDERINFO = "updateconfirmorderinfo";
        static final String FUNCTION_QUERY_LOGISTICS = "orderLogisticInfo";
        static final String FUNCTION_CANCEL_MERGE_ORDER = "cancelMergeOrder";
        static final String FUNCTION_QUERY_GIFTCARD_HISTORY = "giftHistory";
        static final String FUNCTION_QUERY_VERIFY_CODE = "getCaptcha";
        static final String FUNCTION_CHECK_VERIFY_CODE = "verifyCaptcha";
        static final String FUNCTION_QUERY_COLLECTION = "queryCollection";
        static final String FUNCTION_ADD_COLLECTION = "addCollection";
        static final String FUNCTION_DELETE_COLLECTION = "delCollection";
    }

    /**
     * Lower-case parameter names used by most endpoints. Some values coincide: KEY_COUPON_ID and
     * KEY_COUPON are both "coupon". Because every map here is a HashMap, putting two such
     * constants into one map keeps only the value written last.
     */
    private class Key {

        static final String KEY_VERSION = "ver";
        static final String KEY_MANUAL = "manual";
        /**
         * Differs only in case from NewKey.KEY_USER_ID. Each endpoint method uses one spelling or
         * the other, so copy the constant that method already uses.
         */
        static final String KEY_USER_ID = "userid";
        static final String KEY_SEX = "sex";
        static final String KEY_PROPERTY_STR = "propstr";
        static final String KEY_PRODUCT_NO = "productno";
        static final String KEY_AMOUNT = "amount";
        static final String KEY_COUNT = "count";
        static final String KEY_CATEGORY_NO = "categoryno";
        static final String KEY_SKU = "sku";
        static final String KEY_SHOPCART_DETAILIDS = "shopcartdetailids";
        static final String KEY_FLAG = "flag";
        static final String KEY_NAME = "consigneename";
        static final String KEY_ADDRESS = "address";
        static final String KEY_PHONE = "phone";
        static final String KEY_POST_CODE = "postcode";
        static final String KEY_TELPHONE = "tel";
        static final String KEY_TOWN = "town";
        static final String KEY_AREA = "area";
        static final String KEY_CITY = "city";
        static final String KEY_USER_NAME = "username";
        static final String KEY_GENDER = "gender";
        static final String KEY_PROVINCE = "province";
        /**
         * Only the addAddress and editAddress methods send this key, and only for delivery
         * addresses, as the text "true" or "false".
         */
        static final String KEY_IS_DEFUALT = "default";
        static final String KEY_ADDRESS_ID = "addrid";
        static final String KEY_TYPE = "type";
        static final String KEY_ISUSE_GIFT_CARD = "isusegiftcard";
        static final String KEY_MAIN_PAY_MODEL = "mainpaymode";
        static final String KEY_SUB_PAY_MODEL = "subpaymode";
        static final String KEY_SOURCE = "source";
        /**
         * Same string as KEY_COUPON. submitOrder and submitAndPayOrder use this constant, and
         * updateConfiremOrderInfo uses the other.
         */
        static final String KEY_COUPON_ID = "coupon";
        /**
         * Same string as NewKey.KEY_DELIVERY, which modifyOrderInfo uses.
         */
        static final String KEY_DELIVERY_TYPE = "express";
        static final String KEY_INVOICE_FLAG = "invoiceflag";
        static final String KEY_INVOICE_TYPE = "invoicetype";
        static final String KEY_INVOICE_TITLE = "invoicetitle";
        static final String KEY_INVOICE_CONTANT = "invoicecontent";
        static final String KEY_INVOICE_ADDRESS = "invoiceaddrid";
        static final String KEY_INVOICE_ERROR_SKUS = "errorskus";
        /**
         * Every method that sends a session id uses this lower-case name, even where the user id
         * and order id keys come from NewKey.
         */
        static final String KEY_SESSION_ID = "sessionid";
        // 0国内,1国际
        static final String KEY_SHOP_TYPE = "shoptype";
        static final String KEY_PRODUCT_ID = "productid";
        // 登录码
        static final String KEY_TOKEN = "token";
        // 前端高
        static final String KEY_PIC_H = "pich";
        // 前端宽
        static final String KEY_PIC_W = "picw";
        static final String KEY_DETAIL_PIC_H = "detailpich";
        static final String KEY_DETAIL_PIC_W = "detailpicw";
        static final String KEY_PASS_WORD = "password";
        static final String KEY_ORDER_ID = "orderid";
        static final String KEY_MSG = "msg";
        static final String KEY_LOGIN_NAME = "loginname";
        static final String KEY_PHONE_NUM = "phonenum";
        static final String KEY_SMS_CODE = "smscode";
        static final String KEY_COUPON_TYPE = "coupontype";

        static final String KEY_UUID = "uid";
        static final String KEY_MODE = "mode";
        static final String KEY_NICK_NAME = "nickname";
        static final String KEY_TURE_NAME = "truename";
        static final String KEY_CHECK_TIME = "checktime";
        static final String KEY_ALIPAY_USERID = "alipayuserid";
        static final String KEY_PAGE_INDEX = "pageindex";

        static final String KEY_EMAIL = "email";
        static final String KEY_SHOP_DETAIL_IDS = "shopdetailids";
        static final String KEY_PAY_TYPE = "paytype";
        static final String KEY_SIG = "sig";
        static final String KEY_BUYS_IDS = "buysids";

        static final String KEY_PAGE_SIZE = "pagesize";

        static final String KEY_COUPON_FLAG = "couponflag";

        static final String KEY_CARDID = "cardID";
        static final String KEY_COUPON = "coupon";
        static final String KEY_ORDER_TYPE = "ordertype";
        static final String KEY_STAUTS = "status";
        static final String KEY_TICKET_NUMBER = "ticketno";

        /**
         * These two counts are used only as the arguments to the MyThreadPool constructor; no
         * parameter map contains them.
         */
        static final int MAX_THREAD_SIZE = 4;
        static final int MIN_THREAD_SIZE = 3;
    }

    /**
     * Camel-case parameter names for endpoints that expect them. Several methods mix both sets;
     * for example, queryOrders sends userId from here but sessionid from Key. KEY_DELIVERY,
     * KEY_PASS_WORD and KEY_PRODUCT_NO hold the same strings as their Key counterparts.
     */
    private class NewKey {
        static final String KEY_DELIVERY = "express";
        static final String KEY_SMS_CODE = "smsCode";
        static final String KEY_PHONE_NUM = "phoneNum";
        static final String KEY_ACTIVITY_ID = "activityId";
        static final String KEY_PASS_WORD = "password";
        static final String KEY_PRODUCT_NO = "productno";
        static final String KEY_USER_ID = "userId";
        static final String KEY_PAGE_SIZE = "pageSize";
        static final String KEY_PAGE_INDEX = "pageIndex";
        static final String KEY_END_TIME = "endTime";
        static final String KEY_CARD_NO = "cardNo";
        static final String KEY_CARD_PASSWORD = "cardPwd";
        static final String KEY_START_TIME = "startTime";
        static final String KEY_ORDER_ID = "orderId";
        static final String KEY_MODIFY_INVOICE = "isModifyInvoice";
        static final String KEY_INVOICE_FLAG = "invoiceFlag";
        static final String KEY_INVOICE_TYPE = "invoiceType";
        static final String KEY_INVOICE_TITLE = "invoiceTitle";
        static final String KEY_INVOICE_CONTENT = "invoiceContent";
        static final String KEY_INVOICE_ADDRID = "invoiceAddrId";
        static final String KEY_ADDRID = "addrId";
        static final String KEY_COUPON_CODE = "couponCode";
        static final String KEY_VERIFY_CODE = "captcha";
    }

    /**
     * Passed to the constructor of every HttpTask and HttpDataTask. The constructor replaces the
     * initial true with its debug argument.
     */
    private boolean mDebuge = true;

    /**
     * Holds the details of one request and is passed to onCircumvent when the reply matches the
     * listener's rule. It stores the handler, url, params map and timeout exactly as
     * startHttpRequest received them.
     */
    private final class HttpBeanImpl implements HttpBean {
        private boolean isPost = false;
        private HttpHandler handler;
        private String url;
        private Map<String, String> params;
        private int timeout;

        /**
         * @param handler
         * @param url
         * @param params
         * @param timeout
         * @param isPost  Get or Post
         */
        HttpBeanImpl(HttpHandler handler, String url, Map<String, String> params, int timeout, boolean isPost) {
            this.handler = handler;
            this.url = url;
            // The map is stored by reference. The bean therefore holds the same instance that the
            // task passed to setSignInfo and to its send call.
            this.params = params;
            this.timeout = timeout;
            this.isPost = isPost;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public Map<String, String> getParams() {
            return params;
        }

        @Override
        public int getTimeOut() {
            return timeout;
        }

        @Override
        public HttpHandler getHandler() {
            return handler;
        }

        @Override
        public boolean isPost() {
            return isPost;
        }
    }

    /**
     * Call order in startHttpRequest: interrupt() is checked before anything is queued.
     * hasCircumvent(params) runs on the caller's thread for non-empty maps.
     * checkCircumventAccordingRule(data) and onCircumvent(bean) run on the pool thread after a
     * result that came back (not a cancelled one).
     */
    public interface OnHttpCircumventListener {

        /**
         * Checked first in startHttpRequest. Returning true means no task is created and nothing
         * is sent. The handler instead gets an immediate message whose bundle holds only the tag.
         */
        boolean interrupt();

        /**
         * Its answer becomes the task's flag at queue time and is not asked again when the reply
         * arrives. It sees the map before the task adds any signature at run time.
         */
        boolean hasCircumvent(Map<String, String> params);

        /**
         * Receives the raw reply string. Returning true sends the reply to onCircumvent, and the
         * handler then gets no message for that request.
         */
        boolean checkCircumventAccordingRule(String data);

        /**
         * Called on the pool thread. The bean it receives carries the handler that would otherwise
         * have received this reply.
         */
        void onCircumvent(HttpBean httpReceiverBean);
    }

    /**
     * Created in the constructor. Every request path queues through it, including doGetForBytes,
     * and cancleTask and onDestroy delegate to it.
     */
    private MyThreadPool mThreadPool;
    /**
     * Read once in the constructor. checkUpdate sends it as the ver parameter.
     */
    private String mVersionName;
    /**
     * Passed to the constructor of every task. This is separate from the temporary channel that
     * setChannel controls.
     */
    private String mChannel;

    /**
     * Base for most endpoints. An endpoint URL is this string plus a Function name.
     */
    private final String API_URL;
    /**
     * Base for registration, login, password and gift-card payment calls. Those calls also pass
     * isHttps true to the task.
     */
    private final String API_URL_HTTPS;
    /**
     * Static and shared by all instances. Each HttpTask reads it when it runs, not when it is
     * queued.
     */
    private static String token = "";
    private static String userid = "";
    /**
     * Static like token. Until setLocationPoint is called, tasks pass 0.0 for both coordinates to
     * addLocationPoint.
     */
    private static double lon = 0.0d;
    private static double lat = 0.0d;
    /**
     * Applied to a task only while mExpireTimeOfChannel is later than the clock at queue time.
     */
    private String mTempChannel;
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis(). The initial 0 keeps the
     * temporary channel, product id and version off until setChannel stores a later time.
     */
    private long mExpireTimeOfChannel = 0;
    /**
     * May be null. In that case no request is interrupted or diverted, and every reply goes to its
     * handler.
     */
    private OnHttpCircumventListener mListener;
    /**
     * Given to each task's constructor; here it is also used to read the version name.
     */
    private Context mContext;

    /**
     * getVersionName runs last and throws a RuntimeException if the app's own package can't be
     * found. The thread pool has already been created by then, but the caller gets no instance.
     */
    public APIRemote(Context context, String url,String https, String channel, OnHttpCircumventListener listener,boolean debug) {
        API_URL = url;
        API_URL_HTTPS = https;
        mChannel = channel;
        mDebuge = debug;
        mContext = context;
        mListener = listener;
        mThreadPool = new MyThreadPool(Key.MAX_THREAD_SIZE, Key.MIN_THREAD_SIZE);
        mVersionName = getVersionName(context);
    }


    /**
     * Writes the static token, so it affects requests from every instance. That includes tasks
     * that are queued but have not started yet.
     */
    public void setToken(String mToken) {
        token = mToken;
    }

    /**
     * Both values are static and read at the start of each task's run. A task queued earlier but
     * started after this call sends the new point.
     */
    public void setLocationPoint(double mLon, double mLat) {
        lon = mLon;
        lat = mLat;
    }

    /**
     * expireTime is an absolute epoch-millisecond deadline, not a duration. Example: with
     * expireTime = now + 60000, requests queued within the next minute carry this channel, and
     * later ones get a null channel, product id and version. A time in the past switches the
     * temporary channel off at once.
     */
    public void setChannel(String channel, long expireTime) {
        mTempChannel = channel;
        mExpireTimeOfChannel = expireTime;
    }

    /**
     * Passes the tag straight to the pool; nothing in this class keeps a record of queued tasks.
     */
    public void cancleTask(String tag) {
        mThreadPool.cancelTask(tag);
    }

    /* 程序销毁被调 */
    public void onDestroy() {
        // Only the pool is released here. The static token and location stay set and are still
        // seen by any other instance.
        if (mThreadPool != null) {
            mThreadPool.onDestroy();
        }
    }

    /**
     * 注册新用户<br>
     * 当注册的用户名存在时, type字段的值为2, 重新调用接口时, type的值为2, smscode字段为短信验证码
     *
     * @param handler
     * @param timeout
     * @param username
     * @param password
     * @param gender
     * @param smsCode
     * @param type
     */
    public void register(HttpHandler handler, int timeout, String username, String password, int gender, String smsCode, int type) {
        // Returns without sending anything and without notifying the handler when the username or
        // password is empty, so a caller waiting for a reply gets none. The SMS code key is added
        // only when the code is non-empty. The request is an unsigned doPost to the HTTPS base
        // with isHttps true.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }
        String uri = API_URL_HTTPS + Function.FUNCTION_REGIST;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_NAME, username);
        params.put(Key.KEY_PASS_WORD, password);
        if (!TextUtils.isEmpty(smsCode)) {
            params.put(Key.KEY_SMS_CODE, smsCode);
        }
        params.put(Key.KEY_GENDER, String.valueOf(gender));
        params.put(Key.KEY_TYPE, String.valueOf(type));
        doPost(uri, handler, params, timeout, false, true);
    }

    /**
     * 用户登录
     *
     * @param handler
     * @param timeout
     * @param username
     * @param password
     */
    public void login(HttpHandler handler, int timeout, String username, String password) {
        // Like register, it returns silently on empty input. Both credentials go through doPost to
        // the HTTPS base, unsigned, with isHttps set.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }
        String uri = API_URL_HTTPS + Function.FUNCTION_LOGIN;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_NAME, username);
        params.put(Key.KEY_PASS_WORD, password);
        doPost(uri, handler, params, timeout, false, true);
    }

    /**
     * 第三方用户登录
     *
     * @param handler
     * @param timeout
     * @param mode
     * @param uuId
     * @param gender
     * @param nickName
     * @param turName
     * @param source
     */
    public void loginThirdAccount(HttpHandler handler, int timeout, String mode, String uuId, int gender, String nickName, String turName, String source) {
        // Has no input check: a null argument becomes a null map entry. Gender is sent under sex
        // here, not under gender as in register.
        String uri = API_URL_HTTPS + Function.FUNCTION_LOGIN_THIRD;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_MODE, mode);
        params.put(Key.KEY_UUID, uuId);
        params.put(Key.KEY_SEX, String.valueOf(gender));
        params.put(Key.KEY_NICK_NAME, nickName);
        params.put(Key.KEY_TURE_NAME, turName);
        params.put(Key.KEY_SOURCE, source);
        doPost(uri, handler, params, timeout, false, true);
    }

    /**
     * 支付宝登录
     *
     * @param handler
     * @param timeout
     * @param alipayUserId
     */
    public void queryAlipayLogindata(HttpHandler handler, int timeout, String alipayUserId) {
        // With an empty id the map stays null. The POST then has no parameters, is not signed, and
        // is not shown to the listener's hasCircumvent.
        String uri = API_URL + Function.FUNCTION_GET_ALIPAY_LOGIN_DATA;
        Map<String, String> params = null;
        if (!TextUtils.isEmpty(alipayUserId)) {
            params = new HashMap<String, String>(1);
            params.put(Key.KEY_ALIPAY_USERID, alipayUserId);
        }
        doPost(uri, handler, params, timeout);
    }

    /**
     * 升级信息查询
     *
     * @param handler  HttpHandler对象
     * @param timeout  http通讯超时时间，以毫秒为单位
     * @param isManual true - 客户端手动点击更新, false -
     *                 客户端自动更新,确定有更新之后太弹出更新提示框
     */
    public void checkUpdate(HttpHandler handler, int timeout, boolean isManual) {
        // isManual becomes the text "true" or "false". mVersionName is already a string, because
        // getVersionName turns a missing version name into the text "null".
        String uri = API_URL + Function.FUNCTION_UPDATE;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_VERSION, String.valueOf(mVersionName));
        params.put(Key.KEY_MANUAL, String.valueOf(isManual));
        doGet(uri, handler, params, timeout);
    }

    /**
     * 设置推送参数
     *
     * @param handler  HttpHandler对象，通讯结果异步操作
     * @param timeout  http通讯超时时间，以毫秒为单位
     * @param deviceId 设备ID，为空时传空串
     * @param gender   推送类型
     */
    public void push(HttpHandler handler, int timeout, String deviceId, int gender) {
        // The device id is sent under the userid key and the type under the gender key. A null or
        // empty id becomes "", so the key is present in every request.
        String uid = TextUtils.isEmpty(deviceId) ? "" : deviceId;

        String uri = API_URL + Function.FUNCTION_PUSH;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uid);
        params.put(Key.KEY_GENDER, String.valueOf(gender));
        doGet(uri, handler, params, timeout);
    }

    /**
     * 意见反馈
     *
     * @param handler
     * @param timeout
     * @param uuid
     * @param userId
     * @param msg
     * @param phone
     */
    public void feedBack(HttpHandler handler, int timeout, String uuid, String userId, String msg, String phone) {
        // The argument names differ from the keys they fill: uuid goes under userid and userId
        // goes under loginname.
        String url = API_URL + Function.FUNCTION_FEED_BACK;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_LOGIN_NAME, userId);
        params.put(Key.KEY_MSG, msg);
        params.put(Key.KEY_PHONE, phone);
        doPost(url, handler, params, timeout);
    }

    /**
     * 应用多图
     *
     * @param handler
     * @param timeout
     */
    public void queryAppLaunchPictures(HttpHandler handler, int timeout) {
        // The map is null, so the request is neither signed nor passed to hasCircumvent.
        String uri = API_URL + Function.FUNCTION_GET_APP_LAUCH_PICTURES;
        doGet(uri, handler, null, timeout);
    }

    /**
     * App应用下载地址
     *
     * @param handler
     * @param timeout
     * @param productID
     * @param versionName
     */
    public void queryAppDownloadAddress(HttpHandler handler, int timeout, String productID, String versionName) {
        // This is the only caller of the doGet overload that carries a product id and version.
        // startHttpRequest attaches them only while the temporary channel is unexpired. Otherwise
        // both are set to null and a bare GET with no parameters goes out.
        String uri = API_URL + Function.FUNCTION_APP_DOWNLOAD_ADDRESS;
        doGet(uri, handler, null, timeout, productID, versionName);
    }

    /**
     * 查询用户购买信息
     *
     * @param handler   HttpHandler对象
     * @param timeout   http通讯超时时间，以毫秒为单位
     * @param uuid      用户ID
     * @param sessionId session id
     * @param checkTime 时间戳
     * @param store     商店类型
     */
    public void queryUserBuyInfo(HttpHandler handler, int timeout, String uuid, String sessionId, String checkTime, int store) {
        // store is sent as decimal text under shoptype; for example, 1 becomes "1". The request is
        // a signed GET to the plain base (needSignature true, isHttps false).
        String uri = API_URL + Function.FUNCTION_BUYINFO;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_CHECK_TIME, checkTime);
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(store));
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * picw comes before pich in the signature, but each is written under its own key, so swapping
     * the two at a call site changes the request with no error. The request is sent by doPost
     * without signing.
     */
    public void queryProductSnap(HttpHandler handler, int timeout, String uuid, String SessionId, String productID, String propStr,
                                 int amount, int count, int picw, int pich, int shopType) {
        String uri = API_URL + Function.FUNCTION_PRODUCT_SNAP;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, SessionId);
        params.put(Key.KEY_PRODUCT_ID, productID);
        params.put(Key.KEY_PROPERTY_STR, propStr);
        params.put(Key.KEY_AMOUNT, String.valueOf(amount));
        params.put(Key.KEY_COUNT, String.valueOf(count));
        params.put(Key.KEY_PIC_H, String.valueOf(pich));
        params.put(Key.KEY_PIC_W, String.valueOf(picw));
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(shopType));
        doPost(uri, handler, params, timeout);
    }

    /**
     * 获取收货或者发票地址
     *
     * @param handler    HttpHandler对象
     * @param timeout    http通讯超时时间，以毫秒为单位
     * @param uuid       用户ID
     * @param sessionId  session id
     * @param isInvoiver 真-发票
     */
    public void queryAddresses(HttpHandler handler, int timeout, String uuid, String sessionId, boolean isInvoiver) {
        // The flag only selects the function name. Both cases send the same userid and sessionid
        // as a signed GET.
        String uri = API_URL;
        if (isInvoiver) {
            uri += Function.FUNCTION_GET_INVOICE_ADDRESS;
        } else {
            uri += Function.FUNCTION_GET_ADDRESS;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * 添加收货地址或发票地址
     *
     * @param handler   HttpHandler对象
     * @param timeout   http通讯超时时间，以毫秒为单位
     * @param uuid      用户Id
     * @param sessionId SessionId
     * @param name      接货人姓名或发票抬头
     * @param province  省
     * @param city      市
     * @param area      区
     * @param town      镇
     * @param address   详细地址
     * @param postCode  邮编
     * @param phone     座机或手机
     * @param isDefault true-默认
     * @param isInvoice 发票
     */
    public void addAddress(HttpHandler handler, int timeout,
                           String uuid, String sessionId, String name,
                           int province, int city, int area, int town, String address, String postCode, String phone,
                           boolean isDefault, boolean isInvoice) {
        // The region codes are ints sent as decimal text. The phone goes under tel, not phone. The
        // default flag is added only when isInvoice is false.
        String uri = API_URL;
        if (isInvoice) {
            uri += Function.FUNCTION_ADD_INVOICE_ADDRESS;
        } else {
            uri += Function.FUNCTION_ADD_ADDRESS;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_NAME, name);
        params.put(Key.KEY_PROVINCE, String.valueOf(province));
        params.put(Key.KEY_CITY, String.valueOf(city));
        params.put(Key.KEY_AREA, String.valueOf(area));
        params.put(Key.KEY_TOWN, String.valueOf(town));
        params.put(Key.KEY_ADDRESS, address);
        params.put(Key.KEY_POST_CODE, postCode);
        params.put(Key.KEY_TELPHONE, phone);
        if (!isInvoice) {
            params.put(Key.KEY_IS_DEFUALT, String.valueOf(isDefault));
        }
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * 编辑收货地址或发票地址
     *
     * @param handler
     * @param timeout
     * @param uuid      用户ID
     * @param sessionId
     * @param name      姓名或发票头
     * @param addressId 地址ID
     * @param province
     * @param city
     * @param area
     * @param town
     * @param address
     * @param postCode
     * @param phone
     * @param isDefault
     * @param isInvoice 发票
     */
    public void editAddress(HttpHandler handler, int timeout,
                            String uuid, String sessionId, String name, String addressId,
                            int province, int city, int area, int town, String address, String postCode, String phone,
                            boolean isDefault, boolean isInvoice) {
        // Builds the same map as addAddress plus addrid. As there, the invoice case leaves out the
        // default flag and uses the invoice function name.
        String uri = API_URL;
        if (isInvoice) {
            uri += Function.FUNCTION_EDIT_INVOICE_ADDRESS;
        } else {
            uri += Function.FUNCTION_EDIT_ADDRESS;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_NAME, name);
        params.put(Key.KEY_ADDRESS_ID, addressId);
        params.put(Key.KEY_PROVINCE, String.valueOf(province));
        params.put(Key.KEY_CITY, String.valueOf(city));
        params.put(Key.KEY_AREA, String.valueOf(area));
        params.put(Key.KEY_TOWN, String.valueOf(town));
        params.put(Key.KEY_ADDRESS, address);
        params.put(Key.KEY_POST_CODE, postCode);
        params.put(Key.KEY_TELPHONE, phone);
        if (!isInvoice) {
            params.put(Key.KEY_IS_DEFUALT, String.valueOf(isDefault));
        }
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * 删除收货地址或者发票
     *
     * @param handler
     * @param timeout
     * @param uuid      用户ID
     * @param sessionid
     * @param addressId
     * @param isInvoice 发票
     */
    public void deleteAddress(HttpHandler handler, int timeout,
                              String uuid, String sessionid, String addressId, boolean isInvoice) {
        // flag is fixed at "1" for both address kinds. The request is a signed GET.
        String uri = API_URL;
        if (isInvoice) {
            uri += Function.FUNCTION_DELETE_INVOICE_ADDRESS;
        } else {
            uri += Function.FUNCTION_DELETE_ADDRESS;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionid);
        params.put(Key.KEY_ADDRESS_ID, addressId);
        params.put(Key.KEY_FLAG, String.valueOf(1));
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * 获取物流
     *
     * @param uuid
     * @param sessionid
     * @param orderId
     * @param flag
     * @param pich
     * @param picw
     */
    public void getLogisticsByOrder(HttpHandler handler, int timeout, String uuid, String sessionid, String orderId, int flag, int pich, int picw) {
        // String.valueOf on the String orderId turns a null id into the text "null" instead of a
        // null entry. The flag is passed through from the caller.
        String uri = API_URL + Function.FUNCTION_ORDER_LOGISTIC;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionid);
        params.put(Key.KEY_ORDER_ID, String.valueOf(orderId));
        params.put(Key.KEY_FLAG, String.valueOf(flag));
        params.put(Key.KEY_PIC_H, String.valueOf(pich));
        params.put(Key.KEY_PIC_W, String.valueOf(picw));
        doGet(uri, handler, params, timeout);
    }

    /**
     * flag is fixed at "0" here, while getLogisticsByOrder lets the caller choose it. Page values
     * are sent unchanged, with no lower bound like the one in queryOrders.
     */
    public void getLogisticses(HttpHandler handler, int timeout,
                               String uuid, String sessionid, int pageIndex, int pageSize, int pich, int picw) {
        String url = API_URL + Function.FUNCTION_LOGISTICS_LIST;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionid);
        params.put(Key.KEY_PAGE_INDEX, String.valueOf(pageIndex));
        params.put(Key.KEY_PAGE_SIZE, String.valueOf(pageSize));
        params.put(Key.KEY_PIC_H, String.valueOf(pich));
        params.put(Key.KEY_PIC_W, String.valueOf(picw));
        params.put(Key.KEY_FLAG, String.valueOf(0));
        doGet(url, handler, params, timeout);
    }

    /**
     * An unsigned GET. The ticket number goes under ticketno and the order id under orderid.
     */
    public void getLogisticsDetail(HttpHandler handler, int timeout,
                                   String uuid, String sessionid, String orderId, String ticketNumber) {
        String url = API_URL + Function.FUNCTION_LOGISTICS_DETAIL;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionid);
        params.put(Key.KEY_ORDER_ID, orderId);
        params.put(Key.KEY_TICKET_NUMBER, ticketNumber);
        doGet(url, handler, params, timeout);
    }

    /**
     * {promotions} 促销活动接口
     *
     * @param handler
     * @param timeout
     */
    public void getPromotions(HttpHandler handler, int timeout) {
        // Sends no parameters, so the request is neither signed nor passed to hasCircumvent.
        String uri = API_URL + Function.FUNCTION_PROMOTIONS;
        doGet(uri, handler, null, timeout);
    }

    /**
     * 购物车初始化与更新。
     *
     * @param uuid      UUID
     * @param sessionId Session ID
     * @param pich      前端高
     * @param picw      前端宽
     * @param store     商店类型，0-国内，1-国外
     */
    public void queryProductsOfCart(HttpHandler handler, int timeout, String uuid, String sessionId, int pich, int picw, int store) {
        // The same pich and picw are sent twice: under pich and picw, and again under the detail
        // picture keys.
        String uri = API_URL + Function.FUNCTION_CART;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_PIC_H, String.valueOf(pich));
        params.put(Key.KEY_PIC_W, String.valueOf(picw));
        // 详情图的
        params.put(Key.KEY_DETAIL_PIC_H, String.valueOf(pich));
        params.put(Key.KEY_DETAIL_PIC_W, String.valueOf(picw));
        // 0是国内, 1国外
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(store));
        doGet(uri, handler, params, timeout);
    }

    /**
     * 购物车新增产品
     *
     * @param uuid       UUID
     * @param sessionId  Session ID
     * @param sku
     * @param productNo
     * @param categoryNo
     * @param count
     * @param store      商店类型 0 国内 1国外
     */
    public void addProductsToCart(HttpHandler handler, int timeout, String uuid, String sessionId,
                                  String sku, String productNo, String categoryNo, int count, int store) {
        // count is sent as decimal text without a range check. A null sku, category number or
        // product number becomes a null map entry.
        String uri = API_URL + Function.FUNCTION_ADD_NEWCART;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_SKU, sku);
        params.put(Key.KEY_COUNT, String.valueOf(count));
        params.put(Key.KEY_CATEGORY_NO, categoryNo);
        params.put(Key.KEY_PRODUCT_NO, productNo);
        // 0是国内, 1国外
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(store));
        doGet(uri, handler, params, timeout);
    }

    /**
     * 根据商品Id删除购物车商品
     *
     * @param handler  HttpHandler对象
     * @param timeout  http通讯超时时间，以毫秒为单位
     * @param uuid     UUID
     * @param token    Session ID
     * @param ids      购物车商品Id,多个时用逗号分开
     * @param w        前端宽
     * @param h        前端高
     * @param flag     flag:0表示根据商品Id进行删除,1表示删除购物车失效商品
     * @param shopType 商店类型 0 国内 1国外
     * @throws IllegalArgumentException 当flag为0且pich或picw小于1时抛出
     */
    public void deleteProductsFromCart(HttpHandler handler, int timeout, String uuid,
                                       String token, String ids, int w, int h, int flag, int shopType) throws IllegalArgumentException {
        // The exception is thrown on the caller's thread before anything is queued, so the handler
        // never hears about it. Example: flag 0 with w = 0 throws, while flag 1 with w = 0 sends
        // the request without the picture keys. The token argument fills sessionid and has nothing
        // to do with the static token.
        String uri = API_URL + Function.FUNCTION_DELETE_CART;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, token);
        params.put(Key.KEY_SHOPCART_DETAILIDS, ids);
        params.put(Key.KEY_FLAG, String.valueOf(flag));
        if (flag == 0) {
            // flag为0时才需要异常检查
            if (w < 1 || h < 1) {
                throw new IllegalArgumentException("pich and picw must be available!");
            }
            params.put(Key.KEY_PIC_W, String.valueOf(w));
            params.put(Key.KEY_PIC_H, String.valueOf(h));
        }
        // 0是国内, 1国外
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(shopType));
        doPost(uri, handler, params, timeout);
    }


    /**
     * 订单结算时订单信息初始化
     *
     * @param handler
     * @param timeout
     * @param uuid       UUID
     * @param sessionId
     * @param pich
     * @param picw
     * @param detailPicw
     * @param detailPich
     * @param store      商店类型 0 国内 1国外
     */
    public void queryOrderComfirm(HttpHandler handler, int timeout, String uuid, String sessionId, int pich, int picw, int detailPicw, int detailPich, int store) {
        // detailPicw comes before detailPich in the signature, while the list sizes come in the
        // order pich, picw. Check argument order at each call site.
        String uri = API_URL + Function.FUNCTION_ORDER_CONFIRM;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_PIC_W, String.valueOf(picw));
        params.put(Key.KEY_PIC_H, String.valueOf(pich));
        params.put(Key.KEY_DETAIL_PIC_W, String.valueOf(detailPicw));
        params.put(Key.KEY_DETAIL_PIC_H, String.valueOf(detailPich));
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(store));
        doGet(uri, handler, params, timeout);
    }

    /**
     * 提交下单
     *
     * @param handler              HttpHandler
     * @param timeout              http通讯超时时间，以毫秒为单位
     * @param uuid                 用户Id
     * @param sessionId            Session Id
     * @param shopType             商店类型 0 国内 1国外
     * @param addressId            地址ID
     * @param deliveryType         快递方式
     * @param invoiceFlag          发票标记
     * @param invoiceType          发票类型
     * @param invoiceTitle         发票抬头
     * @param invoiceContant       发票内容
     * @param invoiceAddressId     发票地址ID
     * @param invoiceFlagErrorSkus 出错的skus,为空时传空串
     * @param couponId             优惠券代码
     * @param couponflag           优惠券标记
     * @param skudetailids         购买商品字符串
     */
    public void submitOrder(HttpHandler handler, int timeout,
                            String uuid, String sessionId, int shopType,
                            String addressId, int deliveryType,
                            int invoiceFlag, int invoiceType, String invoiceTitle, String invoiceContant, String invoiceAddressId,
                            String invoiceFlagErrorSkus,
                            String couponId,
                            String couponflag,
                            String skudetailids) {
        // The shop type is sent under flag and couponId under coupon. The request is an unsigned
        // doPost.
        String uri = API_URL + Function.FUNCTION_ORDER;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_ADDRESS_ID, addressId);
        params.put(Key.KEY_COUPON_ID, couponId);
        params.put(Key.KEY_DELIVERY_TYPE, String.valueOf(deliveryType));
        params.put(Key.KEY_INVOICE_FLAG, String.valueOf(invoiceFlag));
        params.put(Key.KEY_INVOICE_TYPE, String.valueOf(invoiceType));
        params.put(Key.KEY_INVOICE_TITLE, invoiceTitle);
        params.put(Key.KEY_INVOICE_CONTANT, invoiceContant);
        params.put(Key.KEY_INVOICE_ADDRESS, invoiceAddressId);
        // A null list becomes "". Other text is percent-encoded with the one-argument
        // URLEncoder.encode, which uses the platform default charset, so the map already holds an
        // encoded value when the task receives it.
        params.put(Key.KEY_INVOICE_ERROR_SKUS, (invoiceFlagErrorSkus == null) ? "" : URLEncoder.encode(invoiceFlagErrorSkus));
        params.put(Key.KEY_FLAG, String.valueOf(shopType));
        params.put(Key.KEY_COUPON_FLAG, couponflag);
        params.put(Key.KEY_BUYS_IDS, skudetailids);
        doPost(uri, handler, params, timeout);
    }

    /**
     * 提交订单并支付
     *
     * @param handler
     * @param timeout
     * @param uuid
     * @param sessionId
     * @param shopDetailIds  购物车字符串
     * @param giftcard       是否使用礼品卡
     * @param mainpaymode    主支付方式
     * @param subpaymode     子支付方式
     * @param addrid         收货地址ID
     * @param express        快递方式
     * @param invoiceflag
     * @param invoicetype
     * @param invoicetitle
     * @param invoicecontent
     * @param invoiceaddrid
     * @param couponCodes    优惠劵的字符串
     * @param couponFlag
     * @param orderType      订单类型 0 国内 1国外
     */
    public void submitAndPayOrder(HttpHandler handler, int timeout,
                                  String uuid, String sessionId, String shopDetailIds,
                                  int giftcard, int mainpaymode, int subpaymode, String addrid, int express,
                                  int invoiceflag, int invoicetype, String invoicetitle, String invoicecontent, String invoiceaddrid,
                                  String couponCodes, String couponFlag, int orderType) {
        // Unlike submitOrder, this is a signed GET. It sends the shop type under ordertype and
        // passes couponCodes through without encoding.
        String uri = API_URL + Function.FUNCTION_SUBMIT_ORDER;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_SHOP_DETAIL_IDS, shopDetailIds);
        params.put(Key.KEY_ISUSE_GIFT_CARD, String.valueOf(giftcard));
        params.put(Key.KEY_MAIN_PAY_MODEL, String.valueOf(mainpaymode));
        params.put(Key.KEY_SUB_PAY_MODEL, String.valueOf(subpaymode));
        params.put(Key.KEY_DELIVERY_TYPE, String.valueOf(express));
        params.put(Key.KEY_ADDRESS_ID, addrid);
        params.put(Key.KEY_COUPON_ID, couponCodes);
        params.put(Key.KEY_COUPON_FLAG, couponFlag);
        params.put(Key.KEY_INVOICE_FLAG, String.valueOf(invoiceflag));
        params.put(Key.KEY_INVOICE_TYPE, String.valueOf(invoicetype));
        params.put(Key.KEY_INVOICE_TITLE, invoicetitle);
        params.put(Key.KEY_INVOICE_CONTANT, invoicecontent);
        params.put(Key.KEY_INVOICE_ADDRESS, invoiceaddrid);
        params.put(Key.KEY_ORDER_TYPE, String.valueOf(orderType));
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * 查询订单列表
     *
     * @param handler   HttpHandler
     * @param timeout   http通讯超时时间，以毫秒为单位
     * @param userId    用户ID
     * @param sessionId
     * @param status    订单状态,为空时不传
     * @param pageInde  页码索引
     * @param pageSize  页大小,小于1时按10处理
     * @param imageW    图片宽度
     * @param imageH    图片高度
     * @param oderType  商店类型 0 国内订单 1国外订单
     */
    public void queryOrders(HttpHandler handler, int timeout, String userId, String sessionId, String status, int pageInde, int pageSize, int imageW, int imageH, int oderType) {
        // A page size below 1 is replaced by 10: 0 or -5 send "10", while 20 sends "20". Status is
        // left out when null or empty. The literal "flag" is the same string as Key.KEY_FLAG and
        // is fixed at "1".
        String uri = API_URL + Function.FUNCTION_QUERY_ORDER_LIST;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        if (!TextUtils.isEmpty(status))
            params.put(Key.KEY_STAUTS, status);
        params.put(NewKey.KEY_PAGE_INDEX, String.valueOf(pageInde));
        params.put(NewKey.KEY_PAGE_SIZE, String.valueOf(pageSize < 1 ? 10 : pageSize));
        params.put(Key.KEY_PIC_H, String.valueOf(imageH));
        params.put(Key.KEY_PIC_W, String.valueOf(imageW));
        // 0为国内订单 1 国外订单
        params.put(Key.KEY_ORDER_TYPE, String.valueOf(oderType));
        params.put("flag", String.valueOf(1));
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * 查询订单详情
     *
     * @param userId
     * @param sessionId
     * @param orderId
     * @param imageW
     * @param imageH
     * @param flag      国内外订单的详情返回的结构不同,0：国内订单的返回数据结果，1：国外订单的返回数据
     */
    public void queryOrderDetails(HttpHandler handler, int timeout, String userId, String sessionId, String orderId, int imageW, int imageH, int flag) {
        // The literal "flag" key equals Key.KEY_FLAG. userId and orderId use NewKey, while
        // sessionid and the picture sizes use Key. The request is a signed GET.
        String uri = API_URL + Function.FUNCTION_QUERY_ORDER_DETAIL;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(NewKey.KEY_ORDER_ID, orderId);
        params.put(Key.KEY_PIC_H, String.valueOf(imageH));
        params.put(Key.KEY_PIC_W, String.valueOf(imageW));
        params.put("flag", String.valueOf(flag));
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * 编辑订单
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     * @param orderId
     * @param addressId
     * @param delivevy
     * @param invoiceFlag
     * @param invoiceType
     * @param invoiceTitle
     * @param invoiceContant
     * @param invoiceAddressId
     * @param isMpdifyInvoice
     * @param ordertype        订单支付类型，0：国内，1：国外
     */
    public void modifyOrderInfo(HttpHandler handler, int timeout, String userId, String sessionId, String orderId,
                                String addressId, int delivevy, int invoiceFlag, int invoiceType, String invoiceTitle,
                                String invoiceContant, String invoiceAddressId, int isMpdifyInvoice, int ordertype) {
        // The literal "ordertype" equals Key.KEY_ORDER_TYPE. isMpdifyInvoice is sent as a number
        // under isModifyInvoice, and addressId goes under addrId.
        String uri = API_URL + Function.FUNCTION_MODIFY_ORDER_INFO;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(NewKey.KEY_ORDER_ID, orderId);
        params.put(NewKey.KEY_DELIVERY, String.valueOf(delivevy));
        params.put(NewKey.KEY_ADDRID, addressId);
        params.put(NewKey.KEY_INVOICE_ADDRID, invoiceAddressId);
        params.put(NewKey.KEY_INVOICE_FLAG, String.valueOf(invoiceFlag));
        params.put(NewKey.KEY_INVOICE_TYPE, String.valueOf(invoiceType));
        params.put(NewKey.KEY_INVOICE_TITLE, invoiceTitle);
        params.put(NewKey.KEY_INVOICE_CONTENT, invoiceContant);
        params.put(NewKey.KEY_MODIFY_INVOICE, String.valueOf(isMpdifyInvoice));
        params.put("ordertype", String.valueOf(ordertype));
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * 取消订单
     *
     * @param handler   HttpHandler
     * @param timeout   http通讯超时时间，以毫秒为单位
     * @param uuid      用户Id
     * @param sessionId Session Id
     * @param orderId   订单Id
     */
    public void cancelOrder(HttpHandler handler, int timeout, String uuid, String sessionId, String orderId) {
        // Uses the lower-case userid and orderid keys and sends an unsigned GET.
        String uri = API_URL + Function.FUNCTION_ORDER_CANCEL;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_ORDER_ID, orderId);
        doGet(uri, handler, params, timeout);
    }

    /**
     * 取消合并订单
     *
     * @param handler   HttpHandler
     * @param timeout   http通讯超时时间，以毫秒为单位
     * @param uId       用户Id
     * @param sessionId Session Id
     * @param orderId   订单Id
     */
    public void cancelMergeOrder(HttpHandler handler, int timeout, String uId, String sessionId, String orderId) {
        // Same arguments as cancelOrder, but with the camel-case userId and orderId keys, so the
        // two maps differ in key spelling as well as function name.
        String uri = API_URL + Function.FUNCTION_CANCEL_MERGE_ORDER;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, uId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(NewKey.KEY_ORDER_ID, orderId);
        doGet(uri, handler, params, timeout);
    }

    /**
     * 礼品卡支付
     *
     * @param handler
     * @param timeout
     * @param uuid
     * @param sessionId
     * @param password
     * @param orderId
     * @param mainPayCode
     * @param subPayCode
     * @param payType
     */
    public void payWithGiftCard(HttpHandler handler, int timeout, String uuid, String sessionId,
                                String password, String orderId, int mainPayCode, int subPayCode, int payType) {
        // A signed GET to the HTTPS base with isHttps true. The password is already in the map
        // when the task signs it.
        String uri = API_URL_HTTPS + Function.FUNCTION_PAY_GIFTCARD_NEW;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_PASS_WORD, password);
        params.put(Key.KEY_ORDER_ID, orderId);
        params.put(Key.KEY_MAIN_PAY_MODEL, String.valueOf(mainPayCode));
        params.put(Key.KEY_SUB_PAY_MODEL, String.valueOf(subPayCode));
        params.put(Key.KEY_PAY_TYPE, String.valueOf(payType));

        doGet(uri, handler, params, timeout, true, true);
    }

    /**
     * 查询订单支付数据
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     * @param orderId
     * @param mainPayMode
     * @param subPayMode
     * @param useGiftCard
     */
    public void queryOrderPaymentData(HttpHandler handler, int timeout, String userId, String sessionId, String orderId,
                                      String mainPayMode, String subPayMode, int useGiftCard) {
        // Pay modes arrive as strings here, while payWithGiftCard takes ints. useGiftCard is sent
        // as decimal text, and the request is a signed GET.
        String uri = API_URL + Function.FUNCTION_QUERY_ORDER_PAYMENT_DATA;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_ORDER_ID, orderId);
        params.put(Key.KEY_MAIN_PAY_MODEL, mainPayMode);
        params.put(Key.KEY_SUB_PAY_MODEL, subPayMode);
        params.put(Key.KEY_ISUSE_GIFT_CARD, String.valueOf(useGiftCard));
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * The token argument goes into the map under token. This is separate from the static token
     * that the task applies through setToken.
     */
    public void queryOrderPaymentDataWithAliWallet(HttpHandler handler, int timeout, String userId, String sessionId, String orderId,
                                                   String mainPayMode, String subPayMode, String source, String token) {
        String uri = API_URL + Function.FUNCTION_ORDER_PAY;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_ORDER_ID, orderId);
        params.put(Key.KEY_MAIN_PAY_MODEL, mainPayMode);
        params.put(Key.KEY_SUB_PAY_MODEL, subPayMode);
        params.put(Key.KEY_SOURCE, source);
        params.put(Key.KEY_TOKEN, token);
        doGet(uri, handler, params, timeout);
    }

    /**
     * Calls the same payorder function as the method above, but by POST, sending productno and sig
     * in place of source and token.
     */
    public void queryOrderYiPaymentData(HttpHandler handler, int timeout, String userId, String sessionId, String orderId,
                                        String mainPayMode, String subPayMode, String productNo, String sig) {
        String uri = API_URL + Function.FUNCTION_ORDER_PAY;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_ORDER_ID, orderId);
        params.put(Key.KEY_MAIN_PAY_MODEL, mainPayMode);
        params.put(Key.KEY_SUB_PAY_MODEL, subPayMode);
        params.put(NewKey.KEY_PRODUCT_NO, productNo);
        params.put(Key.KEY_SIG, sig);
        doPost(uri, handler, params, timeout);
    }


    /**
     * 更新结算信息接口
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     * @param buysIds
     * @param coupon
     * @param couponFlag
     * @param addrId
     * @param shopType
     */
    public void updateConfiremOrderInfo(HttpHandler handler, int timeout, String userId, String sessionId,
                                        String buysIds, String coupon, String couponFlag, String addrId, int shopType) {
        // coupon uses Key.KEY_COUPON, the same string as the KEY_COUPON_ID used by submitOrder.
        // The request is a signed GET.
        String uri = API_URL + Function.FUNCTION_UPATE_CONFIRM_ORDERINFO;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_BUYS_IDS, buysIds);
        params.put(Key.KEY_COUPON, coupon);
        params.put(Key.KEY_COUPON_FLAG, couponFlag);
        params.put(Key.KEY_ADDRESS_ID, addrId);
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(shopType));
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * 订单物流信息查询
     *
     * @param handler
     * @param timeout
     * @param uuid
     * @param sessionId
     * @param orderId
     * @param shoptype  0 国内 1国外
     */
    public void queryOrderLogistics(HttpHandler handler, int timeout, String uuid, String sessionId,
                                    String orderId, int shoptype) {
        // An unsigned POST. The shop type is sent as decimal text under shoptype.
        String uri = API_URL + Function.FUNCTION_QUERY_LOGISTICS;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, uuid);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(NewKey.KEY_ORDER_ID, orderId);
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(shoptype));
        doPost(uri, handler, params, timeout);
    }

    /**
     * 发送验证码
     *
     * @param handler
     * @param timeout
     * @param userId    用户名
     * @param telPhone  电话
     * @param sendCause 发送原因
     */
    public void sendSMSCode(HttpHandler handler, int timeout, String userId, String telPhone, int sendCause) {
        // The reason for sending goes under type and the phone under phonenum. The request is an
        // unsigned GET.
        String uri = API_URL + Function.FUNCTION_SEND_SMS_CODE;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, userId);
        params.put(Key.KEY_PHONE_NUM, telPhone);
        params.put(Key.KEY_TYPE, String.valueOf(sendCause));
        doGet(uri, handler, params, timeout);
    }

    /**
     * 验证验证码
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     * @param telPhone  电话
     * @param smsCode   短信码
     * @param shopType  商店类型 0 国内, 1国外
     */
    public void verifySMSCode(HttpHandler handler, int timeout, String userId, String sessionId, String telPhone, String smsCode, int shopType) {
        // Lower-case phonenum and smscode keys are used here, while the password-reset methods use
        // NewKey's camel-case spellings.
        String uri = API_URL + Function.FUNCTION_VERIFY_SMS_CODE;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_PHONE_NUM, telPhone);
        params.put(Key.KEY_SMS_CODE, smsCode);
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(shopType));
        doGet(uri, handler, params, timeout);
    }

    /**
     * 绑定电话
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     * @param telPhone
     * @param smsCode
     * @param store     商店类型 0 国内, 1国外
     */
    public void bindPhone(HttpHandler handler, int timeout, String userId, String sessionId, String telPhone, String smsCode, int store) {
        // Builds the same map as verifySMSCode; only the function name differs.
        String uri = API_URL + Function.FUNCTION_BIND_PHONE;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_PHONE_NUM, telPhone);
        params.put(Key.KEY_SMS_CODE, smsCode);
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(store));
        doGet(uri, handler, params, timeout);
    }

    /**
     * 绑定红包
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     * @param userName
     * @param coupon
     * @param shoptype
     */
    public void obtainAndBindCoupon(HttpHandler handler, int timeout, String userId, String sessionId, String userName, String coupon, int shoptype) {
        // An unsigned POST that carries the user name as well as userid and sessionid.
        String uri = API_URL + Function.FUNCTION_BIND_COUPON;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_NAME, userName);
        params.put(Key.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_COUPON, coupon);
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(shoptype));
        doPost(uri, handler, params, timeout);
    }

    /**
     * The code goes under the camel-case couponCode key, while type and userid use Key. The
     * request is a signed GET.
     */
    public void activateCoupon(HttpHandler handler, int timeout, String userId, String sessionId, String couponNo,
                               int type) {
        String uri = API_URL + Function.FUNCTION_ACTIVE_COUPON;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(NewKey.KEY_COUPON_CODE, couponNo);
        params.put(Key.KEY_TYPE, String.valueOf(type));
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * Page values pass through unchanged. Unlike queryOrders, there is no default for a page size
     * below 1.
     */
    public void queryCoupons(HttpHandler handler, int timeout, String userId, String sessionId, int couponType, int pageIndex,
                             int pageSize, int shopType) {
        String uri = API_URL + Function.FUNCTION_COUPONS;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(Key.KEY_COUPON_TYPE, String.valueOf(couponType));
        params.put(Key.KEY_PAGE_INDEX, String.valueOf(pageIndex));
        params.put(Key.KEY_PAGE_SIZE, String.valueOf(pageSize));
        params.put(Key.KEY_SHOP_TYPE, String.valueOf(shopType));
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * Sends only the phone number and the new password, by unsigned POST to the HTTPS base.
     * resetLoginPassword below adds the SMS code.
     */
    public void resetUserPassword(HttpHandler handler, int timeout, String phoneNum, String newPassword) {
        String uri = API_URL_HTTPS + Function.FUNCTION_RESET_USER_PASSWORD;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_PHONE_NUM, phoneNum);
        params.put(NewKey.KEY_PASS_WORD, newPassword);
        doPost(uri, handler, params, timeout, false, true);
    }

    /**
     * 重置登录密码
     *
     * @param handler     HttpHandler对象
     * @param timeout     http通讯超时时间，以毫秒为单位
     * @param phoneNum    电话号码
     * @param authCode    验证码
     * @param newPassword 新密码
     */
    public void resetLoginPassword(HttpHandler handler, int timeout, String phoneNum, String authCode, String newPassword) {
        // Uses the camel-case phoneNum and smsCode keys, unlike verifySMSCode.
        String uri = API_URL_HTTPS + Function.FUNCTION_RESET_LOGIN_PASSWORD;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_PHONE_NUM, phoneNum);
        params.put(NewKey.KEY_SMS_CODE, authCode);
        params.put(NewKey.KEY_PASS_WORD, newPassword);
        doPost(uri, handler, params, timeout, false, true);
    }

    /*
     * 通过邮箱找回密码
     */
    public void findPasswordByEmail(HttpHandler handler, int timeout, String email) {
        // Returns silently on an empty email, so no message reaches the handler.
        if (TextUtils.isEmpty(email)) return;
        String uri = API_URL + Function.FUNCTION_FIND_PASSWORD;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Key.KEY_EMAIL, email);
        doGet(uri, handler, params, timeout);
    }

    /**
     * 设置礼品卡支付密码
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     * @param password
     */
    public void setGiftCardPassword(HttpHandler handler, int timeout, String userId, String sessionId, String password) {
        // A signed GET over HTTPS, while resetGiftcardPayPassword below is an unsigned POST.
        String uri = API_URL_HTTPS + Function.FUNCTION_SET_GIFTCARD_PAY_PASSWORD;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(NewKey.KEY_PASS_WORD, password);
        doGet(uri, handler, params, timeout, true, true);
    }

    /**
     * 重置礼品卡支付密码
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     * @param phoneNum
     * @param password
     * @param smsCode
     */
    public void resetGiftcardPayPassword(HttpHandler handler, int timeout, String userId, String sessionId, String phoneNum, String password, String smsCode) {
        // Sends the SMS code and phone next to the new password, with no signature, to the HTTPS
        // base.
        String uri = API_URL_HTTPS + Function.FUNCTION_RESET_GIFTCARD_PAY_PASSWORD;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(NewKey.KEY_PASS_WORD, password);
        params.put(NewKey.KEY_SMS_CODE, smsCode);
        params.put(NewKey.KEY_PHONE_NUM, phoneNum);
        doPost(uri, handler, params, timeout, false, true);
    }


    /**
     * 充值礼品卡余额
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     * @param cardNo
     * @param cardPwd
     */
    public void rechargesGiftCard(HttpHandler handler, int timeout, String userId, String sessionId, String cardNo, String cardPwd) {
        // The card number and password go as a signed GET over HTTPS.
        String uri = API_URL_HTTPS + Function.FUNCTION_RECHARGE_GIFTCARD;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(NewKey.KEY_CARD_NO, cardNo);
        params.put(NewKey.KEY_CARD_PASSWORD, cardPwd);

        doGet(uri, handler, params, timeout, true, true);
    }

    /**
     * 查询礼品卡余额
     *
     * @param handler
     * @param timeout
     * @param useId
     * @param sessionId
     */
    public void queryGiftCardStatus(HttpHandler handler, int timeout, String useId, String sessionId) {
        // A signed GET on the plain base. The history query below is an unsigned POST.
        String uri = API_URL + Function.FUNCTION_QUERY_GIFTCARD_STATUS;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, useId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        doGet(uri, handler, params, timeout, true, false);
    }

    /**
     * 查询礼品卡操作历史
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     */
    public void queryGiftCardHistory(HttpHandler handler, int timeout, String userId, String sessionId) {
        // An unsigned POST with only the user and session ids.
        String uri = API_URL + Function.FUNCTION_QUERY_GIFTCARD_HISTORY;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        doPost(uri, handler, params, timeout);
    }

    /**
     * 查询收藏记录
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     * @param startTime 起始时间,为空时不传
     * @param endTime   截止时间,为空时不传
     * @param type      活动类型
     * @param pageIndex 页码
     * @param pageSize  页面尺寸
     * @param picW      前端宽
     * @param picH      前端高
     */
    public void queryCollection(HttpHandler handler, int timeout, String userId, String sessionId,
                                String startTime, String endTime, String type,
                                int pageIndex, int pageSize, int picW, int picH) {
        // Start and end times are left out when empty. type is put as given, so a null becomes a
        // null map entry.
        String uri = API_URL + Function.FUNCTION_QUERY_COLLECTION;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        if (!TextUtils.isEmpty(startTime))
            params.put(NewKey.KEY_START_TIME, startTime);
        if (!TextUtils.isEmpty(endTime))
            params.put(NewKey.KEY_END_TIME, endTime);
        params.put(Key.KEY_TYPE, type);
        params.put(NewKey.KEY_PAGE_INDEX, String.valueOf(pageIndex));
        params.put(NewKey.KEY_PAGE_SIZE, String.valueOf(pageSize));
        params.put(Key.KEY_PIC_W, String.valueOf(picW));
        params.put(Key.KEY_PIC_H, String.valueOf(picH));
        doPost(uri, handler, params, timeout);
    }

    /**
     * 添加收藏
     *
     * @param handler
     * @param timeout
     * @param userId
     * @param sessionId
     * @param activeId
     */
    public void addCollection(HttpHandler handler, int timeout, String userId, String sessionId, String activeId) {
        // An unsigned POST. The activity id goes under activityId.
        String uri = API_URL + Function.FUNCTION_ADD_COLLECTION;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, userId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(NewKey.KEY_ACTIVITY_ID, activeId);
        doPost(uri, handler, params, timeout);
    }

    /**
     * 删除收藏
     *
     * @param handler
     * @param timeout
     * @param useId
     * @param sessionId
     * @param activeId
     */
    public void deleteCollection(HttpHandler handler, int timeout, String useId, String sessionId, String activeId) {
        // Builds the same map as addCollection; only the function name differs.
        String uri = API_URL + Function.FUNCTION_DELETE_COLLECTION;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_USER_ID, useId);
        params.put(Key.KEY_SESSION_ID, sessionId);
        params.put(NewKey.KEY_ACTIVITY_ID, activeId);
        doPost(uri, handler, params, timeout);

    }

    /**
     * 获取验证码
     *
     * @param handler
     * @param timeout
     */
    public void queryVerifyCode(HttpHandler handler, int timeout) {
        // Takes the byte path. It sends no parameters and skips every listener check, and the
        // reply arrives under data as a byte array, not a string.
        String uri = API_URL + Function.FUNCTION_QUERY_VERIFY_CODE;
        doGetForBytes(uri, handler, timeout);
    }

    /**
     * 验证验证码
     *
     * @param handler
     * @param timeout
     * @param verifyCode 验证码
     */
    public void checkVerifyCode(HttpHandler handler, int timeout, String verifyCode) {
        // The code goes under the captcha key as an unsigned GET.
        String uri = API_URL + Function.FUNCTION_CHECK_VERIFY_CODE;
        Map<String, String> params = new HashMap<String, String>();
        params.put(NewKey.KEY_VERIFY_CODE, verifyCode);
        doGet(uri, handler, params, timeout);
    }

    /*
     * 更多接口
     */

    /**
     * 发送消息,不推荐使用该种方式发送消息
     *
     * @param url     接口地址
     * @param handler HttpHandler对象
     * @param params  参数Map
     * @param timeout http通讯超时时间，以毫秒为单位
     * @param isPost  '真'：使用Post方式，'假'：使用Get方式
     */
    public void request(String url, HttpHandler handler, Map<String, String> params, int timeout, boolean isPost) {
        // As with the endpoint methods, a null handler sends the request and drops the reply.
        if (isPost) {
            // The short form always sends unsigned over the plain scheme, whatever the URL says.
            doPost(url, handler, params, timeout);
        } else {
            doGet(url, handler, params, timeout);
        }
    }

    /**
     * Rejects a null handler before anything is queued. The signing and HTTPS flags are then
     * passed through unchanged.
     */
    public void request(String url, HttpHandler handler, Map<String, String> params, int timeout, boolean isPost, boolean needSignature, boolean isHttps) {
        if (handler == null) throw new IllegalArgumentException("handler is null");
        if (isPost) {
            doPost(url, handler, params, timeout, needSignature, isHttps);
        } else {
            doGet(url, handler, params, timeout, needSignature, isHttps);
        }
    }

    // 以字节数组返回结果,state: 0成功,1失败
    private void doGetForBytes(String uri, HttpHandler handler, int timeout) {
        // Does not go through startHttpRequest, so no interrupt check, circumvent flag or channel
        // settings apply. Its run does not call setToken or addLocationPoint, as the HttpTask in
        // startHttpRequest does.
        HttpDataTask ht = new HttpDataTask(mContext,uri, mChannel, mDebuge) {

            @Override
            public void run() {
                // Runs on the pool thread. A null result marks failure.
                byte[] data = doGet(uri, timeout);
                // isValide is checked when the reply is ready, not at queue time. A handler that
                // became invalid while the request ran therefore gets nothing.
                if (handler != null && handler.isValide()) {
                    // state is 1 only for null. An empty array counts as success, with state 0.
                    int state = (data == null) ? 1 : 0;
                    Message msg = handler.obtainMessage();
                    Bundle bundle = msg.getData();
                    bundle.putInt("state", state);
                    bundle.putByteArray("data", data);
                    bundle.putInt("tage", getTage());
                    msg.setData(bundle);
                    // doInBackground sees the filled message on the pool thread before sendMessage
                    // hands it on.
                    handler.doInBackground(msg);
                    handler.sendMessage(msg);
                }
            }
        };
        // Without a handler no tag is copied to the task, and run later finds no handler to
        // notify.
        if (handler != null) {
            ht.setTage(handler.getTage());
        }
        mThreadPool.execute(HttpTask.getTaskKey(), ht);
    }

    /**
     * The four doGet and two doPost overloads only fill in defaults, and all of them end in
     * startHttpRequest. The short forms send unsigned over the plain scheme. Only this pair passes
     * a product id and version; the others pass null for both.
     */
    private void doGet(String uri, HttpHandler handler, Map<String, String> params, int timeout, String productid, String version) {
        doGet(uri, handler, params, timeout, productid, version, false, false);
    }

    private void doGet(String uri, HttpHandler handler, Map<String, String> params, int timeout, String productid, String version, boolean needSignature, boolean isHttps) {
        startHttpRequest(uri, handler, params, timeout, productid, version, false, needSignature, isHttps);
    }

    private void doGet(String uri, HttpHandler handler, Map<String, String> params, int timeout) {
        doGet(uri, handler, params, timeout, false, false);
    }

    private void doGet(String uri, HttpHandler handler, Map<String, String> params, int timeout, boolean needSignature, boolean isHttps) {
        startHttpRequest(uri, handler, params, timeout, null, null, false, needSignature, isHttps);
    }

    private void doPost(String uri, HttpHandler handler, Map<String, String> params, int timeout) {
        doPost(uri, handler, params, timeout, false, false);
    }

    //  @POST注册和登录
    private void doPost(String uri, HttpHandler handler, Map<String, String> params, int timeout, boolean needSignature, boolean isHttps) {
        // Differs from the doGet forms only in passing isPost true.
        startHttpRequest(uri, handler, params, timeout, null, null, true, needSignature, isHttps);
    }

    /**
     * Runs on the caller's thread up to execute. Everything inside run happens later on a pool
     * thread, so the task must be fully configured before it is queued.
     */
    private void startHttpRequest(final String uri, final HttpHandler handler, final Map<String, String> params, final int timeout, final String productid, final String version, final boolean isPost, final boolean needSignature, final boolean isHttps) {
        // An interrupt stops the whole request: no task, no signing and no network call. The
        // handler's doInBackground runs here on the caller's thread, not on the pool, and the
        // bundle carries only the tag, with no state or data.
        if (mListener != null && mListener.interrupt()) {
            Message msg = handler.obtainMessage();
            Bundle bundle = msg.getData();
            bundle.putInt("tage", handler.getTage());
            msg.setData(bundle);
            handler.doInBackground(msg);
            handler.sendMessage(msg);
        } else {
            // The anonymous task captures the final arguments. The token, location and listener
            // fields of APIRemote are read only when it runs.
            HttpTask ht = new HttpTask(mContext, uri, mChannel, mDebuge) {

                @Override
                public void run() {
                    // Read at run time, so the latest setToken value is used even by a task queued
                    // earlier.
                    setToken(APIRemote.token);
                    addLocationPoint(APIRemote.lon, APIRemote.lat);
                    // 需要时对参数签名
                    if (params != null && needSignature) {
                        // The map itself is handed to setSignInfo. A null map, or needSignature
                        // false, skips this step.
                        setSignInfo(params);
                    }
                    String data;
                    // isPost chooses the task's own doPost or doGet, each returning the reply as a
                    // string. A null or empty result counts as failure below.
                    if (isPost) {
                        data = doPost(uri, params, timeout, isHttps);
                    } else {
                        data = doGet(uri, params, timeout, isHttps);
                    }

                    // 任务被取消时的返回标记,符合规避规则时交给监听处理
                    boolean isCancelTask = "cancel_task_result".equals(data);
                    // Circumvention applies only to a task that came back (not cancelled) whose
                    // flag was set at queue time. Requests with a null or empty map never get the
                    // flag, so they always take the normal delivery path below.
                    boolean needCricumvent = (!isCancelTask && hasCricumvent());
                    // If the listener rejects the data, the task falls through to normal delivery.
                    if (needCricumvent && APIRemote.this.mListener != null && APIRemote.this.mListener.checkCircumventAccordingRule(data)) {
                        // Built from the request's own arguments, so the listener gets the handler
                        // that would otherwise have received this reply.
                        HttpBean mBean = new HttpBeanImpl(handler, uri, params, timeout, isPost);
                        APIRemote.this.mListener.onCircumvent(mBean);
                    } else {
                        // A null handler, or one that became invalid, gets nothing, including the
                        // cancel notice.
                        if (handler != null && handler.isValide()) {
                            Message msg;
                            if (isCancelTask) {
                                // A cancelled task gets an empty message with what = -10 and no
                                // bundle, and doInBackground is not called for it.
                                handler.sendEmptyMessage(-10);
                            } else {
                                msg = handler.obtainMessage();
                                // Example: a null or "" reply gives state 1 with data null or "".
                                // Any other text, even an error body, gives state 0.
                                int state = (TextUtils.isEmpty(data)) ? 1 : 0;
                                Bundle bundle = msg.getData();
                                bundle.putInt("state", state);
                                bundle.putString("data", data);
                                bundle.putInt("tage", getTage());
                                // obj is the object the handler returned from getObject at queue
                                // time, copied onto the task below.
                                msg.obj = getObject();
                                msg.setData(bundle);
                                handler.doInBackground(msg);
                                handler.sendMessage(msg);
                            }
                        }
                    }
                }
            };
            // Evaluated on the caller's thread before queueing, so the decision is fixed before
            // the network call. The listener sees the map before any signature the task adds at
            // run time.
            if (mListener != null && params != null && !params.isEmpty()) {
                boolean hasCircumvent = mListener.hasCircumvent(params);
                ht.setCricumvent(hasCircumvent);
            }
            // Tag and object are copied from the handler before queueing. The task reports the tag
            // back under tage.
            if (handler != null) {
                ht.setTage(handler.getTage());
                ht.setObject(handler.getObject());
            }
            // 临时渠道未过期时才带上渠道、产品Id和版本
            if (mExpireTimeOfChannel > System.currentTimeMillis()) {
                // The check uses the time of queueing, so a task queued just before the deadline
                // still carries the temporary channel even if it runs afterwards.
                ht.setChannel(mTempChannel);
                ht.setProductId(productid);
                ht.setVersion(version);
            } else {
                // All three are cleared together, so a product id and version never reach a task
                // without the temporary channel.
                ht.setProductId(null);
                ht.setVersion(null);
                ht.setChannel(null);
            }
            // The task is queued under a key from HttpTask.getTaskKey(), not under the handler's
            // tag.
            mThreadPool.execute(HttpTask.getTaskKey(), ht);
        }
    }

    /**
     * Looks up the app's own package with flags 0. A failed lookup is turned into an unchecked
     * exception, which propagates out of the constructor. String.valueOf turns a null versionName
     * into the text "null".
     */
    private String getVersionName(Context mContext) {
        String packageName = mContext.getPackageName();
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            return String.valueOf(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
