/*
 * Base class for pooled network jobs. The constructor fills a map of device headers, and
 * subclasses call doGet or doPost. Those methods build the query string or form body with
 * formatUrl and then pass the request to doHttpRequest. doHttpRequest rewrites the request for the
 * carrier gateway when the reported network type is cmwap, copies the header map onto the request,
 * and picks a proxy setting through setApn. It then runs up to three attempts on one fresh client.
 * cancelTask raises a flag under mLock, and the loop checks it before each attempt. setSignInfo
 * adds a userid and an MD5 signature to the same header map.
 */
package com.lib.api;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

abstract class HttpTask implements MyThreadPool.TaskRunnable {

    /**
     * Counter shared by every instance. It starts at -1 and each constructor adds one, so it reads
     * 0 once the first task is built.
     */
    private static volatile Integer mKey = -1;

    private static final String TAG = "URL";

    private Context context;

    private String mApnName;

    private static final String KEY_PRODUCT_ID = "productId";

    /**
     * Free integer a caller may set and read. No request code uses it.
     */
    private int mTage = 0;
    /**
     * Guards the hand-off of mCancelTask between cancelTask and the retry loop in doHttpRequest.
     * The loop reads the flag under this lock rather than waiting on it.
     */
    private Object mLock = new Object();

    /**
     * Written by cancelTask, usually from another thread, then read and reset by the retry loop.
     * volatile makes the write visible without extra locking.
     */
    private volatile boolean mCancelTask;

    /**
     * Returned by doHttpRequest in place of a body when the task was cancelled, so callers can
     * tell cancellation apart from an empty response.
     */
    protected final String CANCEL_TASK_RESULT = "cancel_task_result";

    /**
     * When true, URLs, the cmwap proxy choice and whole response bodies are written to the log.
     */
    private boolean debug = true;

    private String channel;

    /**
     * Network code chosen by setApn. Its initial -1 equals APN_WIFI until setApn first runs.
     */
    private int mApn = -1;
    protected static final int APN_CMNET = 2;
    protected static final int APN_UNINET = 4;
    protected static final int APN_CTNET = 6;

    // 这些apn都是属于wap方式的
    private static final int APN_CMWAP = 1;
    private static final int APN_UNIWAP = 3;
    private static final int APN_CTWAP = 5;
    private static final int APN_3GWAP = 7;

    /**
     * setApn uses this code for an empty or unrecognised network name. The switch in doHttpRequest
     * then sends that request without a proxy.
     */
    private static final int APN_NOTSET = 0;
    private static final int APN_WIFI = -1;

    /**
     * The loop ends once count exceeds this value, so a request gets at most three attempts.
     */
    private static final int RETRY_COUNT = 2;

    /**
     * Copied into a local at the start of each doHttpRequest. setApn sets it back to true whenever
     * the network code changes.
     */
    private boolean mUseDefault = true;
    private Object obj;
    /**
     * Every entry is sent as a request header by addHeader. The setters below replace single keys
     * in place.
     */
    private Map<String, String> mHeader;
    /**
     * Set by a MyThreadPool worker when it claims the task, so no second worker picks it up.
     */
    private boolean isRunning;
    /**
     * Plain flag that is read and written only through its accessors.
     */
    private boolean hasCricumvent = false;

    /**
     * The context must be usable here, because initHeader reads every header value through it
     * right away. Each construction also moves the shared task counter forward.
     */
    public HttpTask(Context context, String url, String channel, boolean debug) {
        this.debug = debug;
        this.context = context;
        this.channel = channel;
        mCancelTask = false;
        mKey++;
        this.isRunning = false;
        initHeader();
    }

    /**
     * Values are read once, at construction. Later changes to version, channel or product id reach
     * the headers only through the setters.
     */
    private void initHeader() {
        mHeader = new HashMap<String, String>();
        mHeader.put("imei", HeaderTool.INSTANCE.getImei(context));
        mHeader.put("os", "android");
        mHeader.put("osv", Build.VERSION.RELEASE);
        mHeader.put("model", Build.MODEL);
        mHeader.put("ch", channel);
        mHeader.put("p",
                HeaderTool.INSTANCE.getString(context, KEY_PRODUCT_ID));
        mHeader.put("ver", HeaderTool.INSTANCE.getVersionName(context));
        mHeader.put("wh", HeaderTool.INSTANCE.getDisplay(context));
        mHeader.put("mt", HeaderTool.INSTANCE.getMobileType(context));
        mHeader.put("operator",
                HeaderTool.INSTANCE.getOperater(context));
        mHeader.put("apn",
                HeaderTool.INSTANCE.getMobileNetWorkType(context));
    }

    public Map<String, String> getHeader() {
        return mHeader;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void setRunning(boolean running) {
        this.isRunning = running;
    }

    /**
     * Returns the counter shared by all instances, so it names the most recently built task. It
     * matches this task only if no other constructor ran in between.
     */
    public static Integer getTaskKey() {
        return mKey;
    }

    /**
     * Returns false only while no task has ever been built. The flag takes effect at the top of
     * the next retry-loop pass in doHttpRequest; it does not stop an execute call already under
     * way.
     */
    public boolean cancelTask() {
        if (mKey > -1) {
            synchronized (mLock) {
                mCancelTask = true;
                mLock.notify();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty or null value restores the channel given to the constructor.
     */
    public void setChannel(String ch) {
        if (TextUtils.isEmpty(ch)) {
            // 为空则使用在构造函数里的channel
            mHeader.put("ch", channel);
        } else {
            mHeader.put("ch", ch);
        }

    }

    /**
     * An empty or null value reloads the stored product id from HeaderTool rather than clearing
     * the header.
     */
    public void setProductId(String p) {
        if (TextUtils.isEmpty(p)) {
            mHeader.put("p",
                    HeaderTool.INSTANCE.getString(context, KEY_PRODUCT_ID));
        } else {
            mHeader.put("p", p);
        }
    }

    public void setTage(int tage) {
        this.mTage = tage;
    }

    public int getTage() {
        return mTage;
    }

    public Object getObject() {
        return obj;
    }

    public void setObject(Object obj) {
        this.obj = obj;
    }

    /**
     * An empty or null value falls back to the version name read from the context.
     */
    public void setVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            mHeader.put("ver",
                    HeaderTool.INSTANCE.getVersionName(context));
        } else {
            mHeader.put("ver", version);
        }
    }

    public boolean hasCricumvent() {
        return hasCricumvent;
    }

    public void setCricumvent(boolean hasCricumvent) {
        this.hasCricumvent = hasCricumvent;
    }

    /**
     * The numbers are stored in their String.valueOf form, for example 116.4 becomes "116.4". The
     * null check only matters if mHeader was never set, because the constructor normally fills it.
     */
    protected void addLocationPoint(double lon, double lat) {
        if (mHeader == null) {
            mHeader = new HashMap<String, String>(14);
        }
        mHeader.put("lon", String.valueOf(lon));
        mHeader.put("lat", String.valueOf(lat));
    }

    /**
     * The token is sent as the "token" header on every later request from this instance.
     */
    protected void setToken(String token) {
        if (mHeader == null) {
            mHeader = new HashMap<String, String>(14);
        }
        mHeader.put("token",token);
    }

    protected String formatUrl(String url, Map<String, String> param,
            List<BasicNameValuePair> data) {
        String urlstr = url;
        if (param != null && !param.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(url).append("?");
            for (String key : param.keySet()) {
                String value = null;
                if (param.get(key) != null) {
                    value = URLEncoder.encode(param.get(key));
                } else {
                    value = param.get(key);
                }

                if (data != null) {
                    data.add(new BasicNameValuePair(key, value));
                }
                buffer.append(key).append("=").append(value).append("&");
            }
            // Only reached when at least one pair was added, so the last character is always the
            // trailing '&'.
            buffer.deleteCharAt(buffer.length() - 1);
            urlstr = buffer.toString().trim();
        }
        if (debug) {
            Log.e(TAG, " url = " + urlstr);
        }
        return urlstr;
    }

    /**
     * Every exception is caught here, so null means the request threw. An empty string means a
     * non-200 status or retries ran out, and CANCEL_TASK_RESULT means cancellation.
     */
    protected String doGet(String url, Map<String, String> param, int timeout,
            boolean isHttps) {
        String result = null;
        try {
            if (debug) {
                Log.d("HTTP", "start http get requesting ...");
            }
            url = formatUrl(url, param, null);
            HttpGet get = new HttpGet(url);

            HttpParams params = createHttpParams(timeout);
            get.setParams(params);
            result = doHttpRequest(get, params, isHttps);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The HttpPost keeps the bare url. The query-string form from formatUrl is only logged, and
     * the parameters travel as a UTF-8 form body. Failures return null, as in doGet.
     */
    protected String doPost(String url, Map<String, String> param, int timeout,
            boolean isHttps) {
        String result = null;
        try {
            if (debug) {
                Log.d("HTTP", "start http post requesting ...");
            }
            List<BasicNameValuePair> data = null;
            // The list is only created for a non-empty map, so an empty map sends a POST with no
            // entity.
            if (param != null && !param.isEmpty()) {
                data = new ArrayList<BasicNameValuePair>(param.size());
            }
            HttpPost post = new HttpPost(url);
            url = formatUrl(url, param, data);
            if (data != null) {
                post.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));
            }

            HttpParams params = createHttpParams(timeout);
            post.setParams(params);
            result = doHttpRequest(post, params, isHttps);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the system-wide default proxy. It is set on the request only when both host and port
     * are present; otherwise the request is left unchanged.
     */
    protected void setNetworkProxy(HttpUriRequest httpRequestOrigin) {
        String proxyHost = Proxy.getDefaultHost();
        int proxyPort = Proxy.getDefaultPort();

        if (!TextUtils.isEmpty(proxyHost) && proxyPort != -1) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            httpRequestOrigin.getParams().setParameter(
                    ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
    }

    /**
     * Clears any proxy set earlier on this request, so it connects directly.
     */
    protected void removetNetworkProxy(HttpUriRequest httpRequestOrigin) {
        httpRequestOrigin.getParams().removeParameter(
                ConnRoutePNames.DEFAULT_PROXY);
    }

    /**
     * Stores the raw name, then matches it without case. For example "CMWAP" becomes APN_CMWAP,
     * and "cmnet" or any other name becomes APN_NOTSET. An empty name returns early without
     * touching mUseDefault. Otherwise mUseDefault is reset only when the code actually changes.
     */
    protected void setApn(String apnName) {
        this.mApnName = apnName;
        if (apnName == null || apnName.length() == 0) {
            mApn = APN_NOTSET;
            return;
        } else {
            apnName = apnName.toLowerCase();
            int newApn;
            if ("cmwap".equals(apnName)) {
                newApn = APN_CMWAP;
            } else if ("uniwap".equals(apnName)) {
                newApn = APN_UNIWAP;
            } else if ("ctwap".equals(apnName)) {
                newApn = APN_CTWAP;
            } else if ("3gwap".equals(apnName)) {
                newApn = APN_3GWAP;
            } else if ("wifi".equals(apnName)) {
                newApn = APN_WIFI;
            } else {
                newApn = APN_NOTSET;
            }
            if (mApn != newApn) {
                mApn = newApn;
                mUseDefault = true;
            }
        }
    }

    /**
     * Callers must not reuse the instance after this returns: context is set to null on every
     * return from the loop. Exceptions the loop does not catch, such as a bad redirect URI or an
     * interrupted sleep, propagate to doGet or doPost.
     */
    String doHttpRequest(HttpRequestBase request, HttpParams params,
            boolean isHttps) throws Exception {
        //增加对cwap的支持
        String mAvn = HeaderTool.INSTANCE.getMobileNetWorkType(this.context);
        if("cmwap".equals(mAvn) && request.getURI().toString().startsWith("http://")){
            String str = request.getURI().toString();
            if(str.startsWith("http://")){
                str = str.substring(7);
            }
            
            // 第一个'/'之前是主机名，之后是路径
            String host = str;
            String path = "";
            int pos = str.indexOf('/');
            if(-1 != pos){
                host = str.substring(0,pos);
                path = str.substring(pos);
            }
            
            str = "http://10.0.0.172:80" + path;
            request.setURI(new URI(str));
            request.setHeader("X-Online-Host", host);
        }
        
        // Runs after the rewrite. setHeader replaces any header of the same name, including one
        // set above.
        addHeader(request);
        HttpRequestBase httpRequest = request;

        // Re-reads the network type for every request. Wap types get the system proxy, wifi leaves
        // the parameters as they are, and anything else has the proxy removed.
        setApn(HeaderTool.INSTANCE.getMobileNetWorkType(this.context));
        switch (mApn) {
        default:
            removetNetworkProxy(httpRequest);
            break;
        case APN_CMWAP:
        case APN_UNIWAP:
        case APN_CTWAP:
        case APN_3GWAP:
            if (debug) {
                Log.d(TAG, "== cmwap : " + mApnName + " ==");
            }
            setNetworkProxy(httpRequest);
            break;
        case APN_WIFI:
            break;
        }

        boolean useDefault = mUseDefault;
        String json = "";
        HttpResponse response = null;
        int count = 0;

        // One client serves all attempts. Its connection manager is shut down on each normal
        // return from the loop.
        DefaultHttpClient myClient = getHttpClient(params, isHttps);
        while (true) {
            // bWapError: 需要重试; bNetError: 网络错误，需要按apn处理代理
            boolean bWapError;
            boolean bNetError;
            // Checked before each attempt. A cancel aborts the request, shuts the client down, and
            // resets the flag before returning CANCEL_TASK_RESULT.
            synchronized (mLock) {
                if (mCancelTask && httpRequest != null) {
                    httpRequest.abort();
                    myClient.getConnectionManager().shutdown();
                    context = null;
                    mCancelTask = false;
                    return CANCEL_TASK_RESULT;
                }
                count++;
                bWapError = false;
                bNetError = false;
            }
            try {
                // Releases the previous attempt's connection before the client runs again.
                // response is set to null in the HTML case because toString has already read that
                // entity.
                if (response != null) {
                    response.getEntity().consumeContent();
                }
                response = myClient.execute(httpRequest);
                // 获取httpContentType的值
                Header contenttypeHeader = response.getEntity()
                        .getContentType();
                // A response with no Content-Type makes getValue throw NullPointerException. The
                // catch below turns that into a retry.
                String contentType = contenttypeHeader.getValue();
                // 返回wml网页时重试
                if (contentType != null
                        && contentType.indexOf("vnd.wap.wml") > 0) {
                    bWapError = true;
                }
                if (!bWapError) {
                    // 检测网络错误状态
                    switch (response.getStatusLine().getStatusCode()) {
                    // Any other status leaves json empty and bWapError false, so the loop returns
                    // "" at once.
                    default:
                        break;
                    // The body is read as UTF-8. An HTML document in place of JSON clears json and
                    // asks for another attempt.
                    case HttpStatus.SC_OK: {
                        HttpEntity ent = response.getEntity();

                        json = EntityUtils.toString(ent, HTTP.UTF_8);

                        if (debug) {
                            Log.e("JSON", json);
                        }

                        // 返回的是网页而不是json数据时重试
                        if (json != null && json.length() > 0
                                && (json.startsWith("<html")
                                        || json.startsWith("<Html") || json
                                            .startsWith("<HTML"))) {
                            bWapError = true;
                            response = null;
                            json = "";
                        }
                        break;
                    }
                    // Redirects are off in createHttpParams, so they are followed here. The URI
                    // becomes the Location value, and the next pass counts as one of the three
                    // attempts. Without a Location header the same URL is tried again.
                    case HttpStatus.SC_MOVED_PERMANENTLY:
                    case HttpStatus.SC_MOVED_TEMPORARILY:
                    case HttpStatus.SC_TEMPORARY_REDIRECT: {
                        bWapError = true;
                        if (response.containsHeader("location")) {
                            Header locationHeader = response
                                    .getFirstHeader("location");
                            String fowardUrl = locationHeader.getValue();
                            if (!TextUtils.isEmpty(fowardUrl)) {
                                request.setURI(new URI(fowardUrl));
                            }
                        }
                        break;
                    }
                    }
                }
            }
            // 检测到内部指针问题 增加重试
            catch (NullPointerException localNullPointerException) {
                bWapError = true;
            }
            catch (ConnectionPoolTimeoutException e) {
                bWapError = true;
            }
            catch (ConnectTimeoutException e) {
                bWapError = true;
            }
            catch (SocketTimeoutException e) {
                bWapError = true;
            } catch (UnknownHostException unknownHostExc) {
                bNetError = true;
            } catch (IOException e) {
                bNetError = true;
            }
            // After a network error, wap codes re-apply the system proxy and retry; APN_CTWAP
            // retries with the same request. Wifi and every other code do not set bWapError, so
            // the loop returns "" straight away. The toggled useDefault is not read again in this
            // method.
            if (bNetError) {
                switch (mApn) {
                case APN_WIFI:
                    break;
                case APN_CMWAP:
                case APN_UNIWAP:
                case APN_3GWAP:
                    if (useDefault) {
                        useDefault = false;
                    } else {
                        useDefault = true;
                    }
                    setNetworkProxy(httpRequest);
                    bWapError = true;
                    break;
                case APN_CTWAP:
                    httpRequest = request;
                    bWapError = true;
                    break;
                default:
                    removetNetworkProxy(httpRequest);
                    break;
                }
            }
            // For example a retryable error on every pass ends after the third attempt, when count
            // reaches 3, and returns json, which is then "".
            if (!bWapError || count > RETRY_COUNT) {
                myClient.getConnectionManager().shutdown();
                context = null;
                return json;
            }
            // Waits 200 ms between attempts. An interrupt here escapes as InterruptedException.
            Thread.sleep(200);
        }
    }

    /**
     * setHeader overwrites, so calling this twice on one request does not duplicate headers.
     */
    void addHeader(HttpUriRequest request) {
        for (String key : mHeader.keySet()) {
            request.setHeader(key, mHeader.get(key));
        }
    }

    /**
     * timeout is in milliseconds and covers both connecting and waiting for data. Redirects are
     * off because doHttpRequest follows them itself. Stale checking is off, so a dead pooled
     * connection shows up as an IOException in the retry loop.
     */
    HttpParams createHttpParams(int timeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        HttpClientParams.setRedirecting(params, false);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        ConnManagerParams.setTimeout(params, 1500);
        // Set the maximum number of connections to be made
        ConnManagerParams.setMaxTotalConnections(params, 128);
        // Create an instance of ConnPerRouteBean and set the maximum number of
        // concurrent connections per route to 32
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(32);
        // Set the maximum number of concurrent connections per route
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        return params;
    }

    /**
     * Does nothing unless the map holds "userid" or "userId". If both are present, "userId" wins.
     * A null value becomes "null" by concatenation and is then mapped to an empty uid.
     */
    public void setSignInfo(Map<String, String> params) {
        if (params.containsKey("userid") || params.containsKey("userId")) {
            String uid = "";
            if (params.containsKey("userid"))
                uid = "" + params.get("userid");

            if (params.containsKey("userId"))
                uid = "" + params.get("userId");

            if ("null".equals(uid))
                uid = "";

            mHeader.put("userid", "" + uid);
            mHeader.put("sign", "" + buildSignStr(params, uid));
        }
    }

    /**
     * Sorts the keys in case-sensitive String order and skips empty or "null" values. It joins
     * key=encoded-value pairs with '&' and appends signKey=uid. For example {b:"2", a:"x y", c:""}
     * with uid "u" hashes "a=x+y&b=2&signKey=u". The MD5 is computed twice, once for the log, and
     * both results are the same.
     */
    public String buildSignStr(Map<String, String> params, String uid) {
        // 参数组合
        ArrayList<String> strArrayList = new ArrayList<String>();
        for (String key : params.keySet()) {
            strArrayList.add(key);
        }

        Collections.sort(strArrayList);
        StringBuffer signStr = new StringBuffer("");
        for (int i = 0; i < strArrayList.size(); i++) {
            String key = strArrayList.get(i);
            String value = "" + params.get(key);
            if (!"".equals(value) && !"null".equals(value))
                signStr.append(key + "=" + URLEncoder.encode(value) + "&");
        }
        signStr.append("signKey=" + uid);
        Log.d("signer", getMd5Str(signStr.toString()));
        return getMd5Str(signStr.toString());
    }

    /**
     * The string is hashed in its platform-default byte encoding. The result is 32 lowercase hex
     * characters, or null if MD5 is unavailable.
     */
    public static String getMd5Str(String originalStr) {
        String s = null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return s;
        }

        md.update(originalStr.getBytes());
        byte[] tmp = md.digest();
        s = hexToAscii(tmp);
        return s;
    }

    /**
     * bytes转换成十六进制字符串
     */
    public static String hexToAscii(byte[] byteArray) {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f' };

        int iLen = byteArray.length;
        StringBuilder sBuilder = new StringBuilder();

        for (int i = 0; i < iLen; i++) {
            // The byte is promoted to a sign-extended int before shifting, so the mask keeps only
            // the high nibble. For example (byte)0xFF gives 15 and then 15, so "ff"; 0x3A gives
            // "3a".
            int h = (byteArray[i] >>> 4) & 0x0f;
            sBuilder.append(hexDigits[h]);
            int l = byteArray[i] & 0x0f;
            sBuilder.append(hexDigits[l]);
        }
        return sBuilder.toString();
    }
    
    /**
     * Builds a new client on every call. For https, the registry holds only the https scheme on
     * port 443, backed by the socket factory from the bundled trust store. The thread-safe manager
     * then applies the pool limits from createHttpParams.
     */
    public DefaultHttpClient getHttpClient(HttpParams params,boolean isHttps) {  
        DefaultHttpClient client;  
        if (!isHttps) {  
            client = new DefaultHttpClient(params);  
        } else {  
            SchemeRegistry schReg = new SchemeRegistry();  
            schReg.register(new Scheme("https", SSLCustomSocketFactory.getSocketFactory(context), 443));  
            ClientConnectionManager connMgr = new ThreadSafeClientConnManager(params, schReg);  
            client = new DefaultHttpClient(connMgr, params);  
        }  
        return client;  
    }  
}
