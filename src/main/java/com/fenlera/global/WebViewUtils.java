/*
 * Holds one lazily created set of HTTP headers that is sent with every URL it loads into a
 * WebView, and sets up WebViews with JavaScript, zoom, a user-agent suffix and both clients. The
 * constructor sets the fixed headers once, while getHeader refreshes userid, sessionid and token
 * from Dao.getUser() on every call, and clearHeader removes them. Links followed inside a WebView
 * set up here go through SpecialWebViewClient.shouldOverrideUrlLoading, which asks
 * InterruptUrlUtils whether to intercept, may hand a login to the OnLoginListener, and otherwise
 * reloads the URL through loadUrl so the headers are sent.
 */
package com.fenlera.global;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.ChannelId;
import com.fenlera.R;
import com.fenlera.dao.Dao;
import com.lib.social.MyWebViewClient;
import com.tool.util.DeviceInfoUtils;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewUtils {

    private static WebViewUtils mInstance;
    /**
     * One map shared by all callers; getHeader hands out this same map, so a caller's change to it
     * affects later loads.
     */
    private Map<String, String> mHederMap = new HashMap<String, String>();

    private WebViewUtils() {
        super();
        // These values are read only here, so they stay fixed for as long as the instance exists.
        Context mContext = Fenlera.getContext();
        mHederMap.put("origin", "app");
        mHederMap.put("imei", DeviceInfoUtils.getImei(mContext));
        mHederMap.put("p", mContext.getString(R.string.productId));
        mHederMap.put("ch", ChannelId.getChannelIdByChannelName(mContext));
        mHederMap.put("ver", DeviceInfoUtils.getVersionName(mContext));
        mHederMap.put("shopType", String.valueOf(2));
    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both saw null from each building one.
     */
    public static WebViewUtils getInstance() {
        if (mInstance == null) {
            synchronized (WebViewUtils.class) {
                if (mInstance == null) {
                    mInstance = new WebViewUtils();
                }
            }
        }
        return mInstance;
    }

    /**
     * getHeader calls updateHeader, so the next load puts these three keys back with the current
     * user's values.
     */
    public void clearHeader() {
        mHederMap.remove("userid");
        mHederMap.remove("sessionid");
        mHederMap.remove("token");
    }

    public void updateHeader() {
        mHederMap.put("userid", Dao.getUser().getId());
        mHederMap.put("sessionid", Dao.getUser().getSessionId());
        mHederMap.put("token", Dao.getUser().getToken());
    }

    /**
     * Refreshing first means each load carries the user values current at that moment.
     */
    public Map<String, String> getHeader() {
        updateHeader();
        return mHederMap;
    }

    @TargetApi(8)
    public void loadUrl(WebView webView, String url) {
        // A null or empty URL is ignored with no load and no error.
        if (TextUtils.isEmpty(url))
            return;
        webView.loadUrl(url, getHeader());
    }

    public void loadDataWithBaseURL(WebView webView, String url, String data) {
        if (TextUtils.isEmpty(url))
            return;
        // The URL serves only as the base for resolving relative links in data; no headers are
        // sent on this path.
        webView.loadDataWithBaseURL(url, data, "text/html", "UTF-8", null);
    }

    public void addUserAgent(WebView webview) {
        // Appends to the current agent string, so calling this twice on one WebView adds the
        // suffix twice.
        webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString() + Fenlera.getWebviewUserAgent(webview.getContext()));
    }

    public void addWebViweClientListener(WebView webview, OnLoginListener handler, String caller) {
        addWebViweClientListener(webview, handler, null, caller);
    }

    /**
     * The title view may be null, in which case both title updates are skipped; clearCache(true)
     * also deletes the disk cache.
     */
    public void addWebViweClientListener(WebView webview, OnLoginListener handler, final TextView title, String caller) {
        if (webview != null) {
            webview.clearCache(true);
            webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setLoadWithOverviewMode(false);
            webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setSupportZoom(true);
            webview.getSettings().setBuiltInZoomControls(true);
            addUserAgent(webview);
            webview.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }

                @Override
                public void onReceivedTitle(WebView view, String mTitle) {
                    super.onReceivedTitle(view, mTitle);
                    if (title != null)
                        title.setText(mTitle);
                }
            });
            MyWebViewClient webClient = new MyWebViewClient();
            webClient.setWebClientListener(new SpecialWebViewClient(handler, title, caller));
            webview.setWebViewClient(webClient);
        }
    }

    protected class SpecialWebViewClient implements MyWebViewClient.WebClientListener {
        private OnLoginListener handler;
        private TextView title;
        private String caller;

        SpecialWebViewClient(OnLoginListener handler, String caller) {
            this(handler, null, caller);
        }

        SpecialWebViewClient(OnLoginListener handler, TextView title, String caller) {
            super();
            this.handler = handler;
            this.title = title;
            this.caller = caller;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The title is replaced only when the view already shows text, so an empty title view
            // stays empty.
            if (title != null && !TextUtils.isEmpty(title.getText()))
                title.setText(view.getTitle());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Outcomes: a URL that is not interruptable is reloaded with headers; an interruptable
            // one that isInterrupt stops loading; otherwise, with a handler, a logged-in user
            // loads the callback parameter and a logged-out user gets onLogin deciding stop or
            // load.
            InterruptUrlUtils utils = InterruptUrlUtils.getInstance().init(url);
            boolean interrupt = utils.interruptable();
            if (interrupt) {
                interrupt = utils.isInterrupt(view.getContext(), null, caller);
                if (handler != null && !interrupt) {
                    if (Dao.getUser().isLogin())
                        url = utils.getParams().get(InterruptUrlUtils.KEY_CALLBACK);
                    else
                        interrupt = handler.onLogin(utils.getAction(), utils.getParams());
                }
            }
            if (interrupt)
                view.stopLoading();
            else
                WebViewUtils.this.loadUrl(view, url);
            // Returning true means the WebView never loads a link by itself; each load goes
            // through loadUrl or is stopped, and a missing callback parameter gives a null URL
            // that loadUrl ignores.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public boolean onLoadResource(WebView view, String url) {
            return false;
        }
    }

    public interface OnLoginListener {
        /**
         * Return true to stop the page; false lets the original URL load with the headers.
         */
        boolean onLogin(String action, Map<String, String> param);
    }
}
