/*
 * Static helpers that start a login screen for Weibo or QQ, post a Weibo status, build an Apache
 * HTTP client and share a web page link to WeChat. login packs the app key, secret, extra string
 * and result codes into an Intent and starts ActivityAuthQQ or ActivityAuth for a result.
 * ActivityAuthQQ reads those extras back and answers with the given result codes. share reads the
 * stored Weibo token and posts text, adding an image when the path names an existing file.
 * share2Weixin builds its request through getReqestObject, which turns an optional image into a
 * 150 by 150 PNG thumbnail through bitmapToByteArray.
 */
package com.lib.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lib.social.qq.ActivityAuthQQ;
import com.lib.social.qq.QSSLSocketFactory;
import com.lib.social.weibo.ActivityAuth;
import com.lib.social.weibo.WeiboAccessToken;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class Social {

    /**
     * Account types chosen in login and share; any other value makes both methods do nothing.
     */
    public static final int SOCIAL_ACCOUNT_WEIBO = 0;
    public static final int SOCIAL_ACCOUNT_QQ = 1;
    public static final int ACCESS_THIRD_SUCCEED = 1;
    public static final int ACCESS_THIRD_FAILED = 2;
    public static final int ACCESS_REQUEST_CODE = 10;
    public static final String ACTION_CHANGE_USER = "com.lib.social.CHANGE_USER";

    /**
     * Intent extra names that login writes, five of which ActivityAuthQQ reads back; they are not
     * final, so a reassignment affects both sides only if made before login runs.
     */
    public static String SOCIAL_SUCCEED_CODE = "social_succeed_code";
    public static String SOCIAL_FAILED_CODE = "social_failed_code";
    public static String SOCIAL_KEY = "social_key";
    public static String SOCIAL_SCRECT_KEY = "social_screct_key";
    public static String SOCIAL_DATA = "data";
    public static String SOCIAL_IMAGE = "image";
    public static String SOCIAL_URL = "url";
    public static String SOCIAL_EXTRA = "social_extra";
    public static String SOCIAL_BACK_RESUCE_ID = "social_back_resuce_id";

    public Social() {

    }

    /**
     * Starts the auth screen for accountType with startActivityForResult, so the caller's
     * onActivityResult gets requestCode back with succeedCode or failedCode as the result code.
     * For example, login(act, SOCIAL_ACCOUNT_QQ, key, secret, extra, 10, 1, 2, 0) makes
     * ActivityAuthQQ answer request 10 with result 1 or 2. An accountType other than the two
     * constants starts nothing.
     */
    public static void login(final Activity act, int accountType, String key, String screctKey, String extra, int requestCode, int succeedCode,
            int failedCode, int backResuceId) {
        Intent intent = new Intent();
        intent.putExtra(SOCIAL_KEY, key);
        intent.putExtra(SOCIAL_SCRECT_KEY, screctKey);
        intent.putExtra(SOCIAL_EXTRA, extra);
        intent.putExtra(SOCIAL_SUCCEED_CODE, succeedCode);
        intent.putExtra(SOCIAL_FAILED_CODE, failedCode);
        intent.putExtra(SOCIAL_BACK_RESUCE_ID, backResuceId);
        switch (accountType) {
            case SOCIAL_ACCOUNT_QQ: {
                intent.setClass(act, ActivityAuthQQ.class);
                act.startActivityForResult(intent, requestCode);
                break;
            }
            case SOCIAL_ACCOUNT_WEIBO: {
                intent.setClass(act, ActivityAuth.class);
                act.startActivityForResult(intent, requestCode);
                break;
            }
        }
    }

    /**
     * Posts msg as a Weibo status using the token from WeiboAccessToken.readAccessToken, and the
     * outcome goes to listener. The QQ case returns without posting and without calling listener.
     */
    public static void share(Activity act, int accountType, String msg, String thumImage, RequestListener listener) {
        Oauth2AccessToken accessToken = null;
        switch (accountType) {
            case SOCIAL_ACCOUNT_QQ: {
                break;
            }
            case SOCIAL_ACCOUNT_WEIBO: {
                accessToken = WeiboAccessToken.readAccessToken(act);
                StatusesAPI statusAPI = new StatusesAPI(accessToken);
                // An image is attached only when thumImage is non-empty and names an existing
                // file; any exception during the check drops to a text-only post.
                boolean hasThumImage = !TextUtils.isEmpty(thumImage);
                if (hasThumImage) {
                    try {
                        File file = new File(thumImage);
                        hasThumImage = file.exists();
                    } catch (Exception e) {
                        hasThumImage = false;
                    }
                }
                if (hasThumImage) {
                    statusAPI.upload(msg, thumImage, null, null, listener);
                } else {
                    statusAPI.update(msg, null, null, listener);
                }
                break;
            }
        }
    }

    /**
     * Milliseconds used for both the connect timeout and the socket read timeout in getHttpClient.
     */
    private static int CONNECTION_TIMEOUT = 5000;

    /**
     * Builds a new DefaultHttpClient on each call, with plain http on port 80 and https on port
     * 443 through QSSLSocketFactory. If setting up the https scheme throws, the error is printed
     * and the client comes back with only http registered, so https requests then fail with no
     * scheme to use.
     */
    public static HttpClient getHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        try {
            SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
            sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            schemeRegistry.register(new Scheme("https", new QSSLSocketFactory(), 443));
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpParams httpParams = new BasicHttpParams();
        // Pool limits of two connections in total and two per route; the SingleClientConnManager
        // built below still holds one connection, which must be released by consuming the response
        // before the client sends the next request.
        ConnManagerParams.setMaxTotalConnections(httpParams, 2);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(2);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        // Request bodies go out straight after the headers instead of waiting for a 100-continue
        // reply.
        HttpProtocolParams.setUseExpectContinue(httpParams, false);

        ClientConnectionManager manager = new SingleClientConnManager(httpParams, schemeRegistry);
        // The timeouts are set after the manager is built, but on the same params object the
        // client receives, so they apply to its requests.
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpClientParams.setCookiePolicy(httpParams, org.apache.http.client.params.CookiePolicy.BROWSER_COMPATIBILITY);

        return new DefaultHttpClient(manager, httpParams);
    }

    /**
     * Edge length in pixels of the square WeChat thumbnail; images are stretched to it without
     * keeping their aspect ratio.
     */
    private final static int THUMB_SIZE = 150;
    /**
     * API level that getWXAppSupportAPI must strictly exceed before a timeline share is sent to
     * the timeline.
     */
    private final static int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    /**
     * Scans every installed package and compares names ignoring case, stopping at the first match;
     * a null packName matches nothing and gives false.
     */
    public static boolean isApplicationInstalled(Context context, String packName) {
        boolean flag = false;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pkgList = pm.getInstalledPackages(0);
        for (PackageInfo pkgInfo : pkgList) {
            if (pkgInfo.packageName.equalsIgnoreCase(packName)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Creates a fresh WeChat API handle for appId on each call and asks it whether WeChat is
     * installed, without registering the app.
     */
    public static boolean isWeixinInstalled(Context act, String appId) {
        IWXAPI api = WXAPIFactory.createWXAPI(act, appId, true);
        return api.isWXAppInstalled();
    }

    /**
     * Sends url to WeChat as a web page card and returns the boolean from sendReq. scene picks the
     * message layout, but the target starts as a chat: a timeline request on an older WeChat goes
     * to a chat while keeping the timeline layout (msg as title, no description).
     */
    public static boolean share2Weixin(Context act, String appId, String title, String msg, String thumbImage, String url, int scene,
            int defaultLogo) {
        IWXAPI api = WXAPIFactory.createWXAPI(act, appId, true);
        api.registerApp(appId);
        SendMessageToWX.Req req = getReqestObject(act, title, msg, thumbImage, url, scene, defaultLogo);
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // Timeline sharing only when the installed WeChat is new enough; otherwise fall back to a chat
        if (scene == SendMessageToWX.Req.WXSceneTimeline && api.getWXAppSupportAPI() > TIMELINE_SUPPORTED_VERSION) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        boolean flag = false;
        flag = api.sendReq(req);
        return flag;
    }

    /**
     * Builds the WeChat request. For a chat share the title is title, or the app's label when
     * title is empty, and msg is the description; for any other scene msg becomes the title. The
     * thumbnail comes from thumbImage if it names a regular file, else from the defaultLogo
     * resource, and with neither the message carries no thumbnail.
     */
    private static SendMessageToWX.Req getReqestObject(Context context, String title, String msg, String thumbImage, String url, int scene,
            int defaultLogo) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage localWXMediaMessage = new WXMediaMessage(webpage);
        if (scene == SendMessageToWX.Req.WXSceneSession) {
            if (TextUtils.isEmpty(title)) {
                localWXMediaMessage.title = (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
            } else {
                localWXMediaMessage.title = title;
            }
            localWXMediaMessage.description = msg;
        } else {
            localWXMediaMessage.title = msg;
        }

        boolean flag = false;
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(thumbImage)) {
            File file = new File(thumbImage);
            flag = file != null && file.exists() && file.isFile();
            if (flag) {
                bitmap = BitmapFactory.decodeFile(thumbImage);
            }
        }
        // Only resource ids above 10 are tried, so passing 0 skips the fallback logo.
        if (bitmap == null && defaultLogo > 10) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), defaultLogo);
        }

        if (bitmap != null) {
            // For example a 600x400 photo becomes a 150x150 thumbnail, which bitmapToByteArray
            // recycles; the full-size bitmap is recycled right after.
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            localWXMediaMessage.thumbData = bitmapToByteArray(thumb, true);
            bitmap.recycle();
        }
        
        SendMessageToWX.Req localReq = new SendMessageToWX.Req();
        // The transaction id is "webpage" followed by the current millisecond clock, so requests
        // sent in different milliseconds get different ids.
        localReq.transaction = buildTransaction("webpage");
        localReq.message = localWXMediaMessage;
        return localReq;
    }

    /**
     * Encodes bitmap as PNG, where the quality value 100 has no effect because PNG is lossless.
     * When asked, it recycles the bitmap, but only after compress has written every byte into the
     * stream.
     */
    private static byte[] bitmapToByteArray(Bitmap bitmap, boolean isNeedRecycled) {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, localByteArrayOutputStream);
        if (isNeedRecycled) {
            bitmap.recycle();
        }
        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, and toByteArray has already copied the
        // bytes out.
        try {
            localByteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayOfByte;
    }

    /**
     * A null type yields only the digits of the millisecond clock.
     */
    private static String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
