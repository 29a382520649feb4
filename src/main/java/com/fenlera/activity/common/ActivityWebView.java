/*
 * Shows either a web page or inline HTML passed in the Intent. "data" holds the URL or the HTML,
 * "type" 2 selects HTML, "title" sets the title bar text, and "show_title" and "show_controller"
 * control the title bar and toolbar. Cookies are cleared before loading. WebViewUtils calls
 * onLogin for intercepted login or register actions; this activity then opens the matching screen
 * for request code 21, and when it returns, loads the saved callback URL in the same WebView.
 */
package com.fenlera.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.account.ActivityRegister;
import com.fenlera.global.InterruptUrlUtils;
import com.fenlera.global.WebViewUtils;

import java.util.Map;

/**
 * 不支持分享
 *
 */
public class ActivityWebView extends BaseLoadingActivity implements WebViewUtils.OnLoginListener, View.OnClickListener {

    /**
     * Holds a URL or HTML text, depending on mLoadType. When it is empty, the activity finishes
     * without building its views.
     */
    private String mUrl = "";
    /**
     * 2 means mUrl is HTML content; any other value loads it as a URL. Defaults to 1.
     */
    private int mLoadType = 1;
    private String mCaller;
    private String mCallbackUrl; // 回调地址
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mUrl = intent.getStringExtra("data");
        if (TextUtils.isEmpty(mUrl)) {
            finish();
        } else {
            try {
                // Session cookies and all stored cookies are removed before each page opens.
                // Failures are printed and ignored, so loading still goes ahead.
                CookieManager.getInstance().removeSessionCookie();
                CookieManager.getInstance().removeAllCookie();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String title = intent.getStringExtra("title");
            mLoadType = intent.getIntExtra("type", 1);
            boolean isShowTitle = intent.getBooleanExtra("show_title", true);
            boolean isShowControllor = intent.getBooleanExtra("show_controller", true);
            initView(isShowTitle, isShowControllor, title);
            loadWebViewData();
        }

    }


    private void initView(boolean isShowTile, boolean isShowControllor, String title) {
        setContentView(R.layout.activity_web_view);

        View v = findViewById(R.id.title);

        TextView tv = null;
        if (isShowTile) {
            v.setVisibility(View.VISIBLE);
            tv = (TextView) v.findViewById(R.id.tv_title_center);
            tv.setText(title);
            v.findViewById(R.id.bt_title_left).setOnClickListener(this);
        } else {
            v.setVisibility(View.GONE);
        }
        mWebView = (WebView) findViewById(R.id.my_web_view);
        // 注册拦截
        WebViewUtils.getInstance().addWebViweClientListener(mWebView, this, TextUtils.isEmpty(title) ? tv : null, mCaller);

        initWebviewToolbar(isShowControllor);
    }

    private void initWebviewToolbar(boolean isShow) {
        View toolbar = findViewById(R.id.toolbar);
        if (isShow) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.go_back).setOnClickListener(this);
            toolbar.findViewById(R.id.go_next).setOnClickListener(this);

            ImageView imgVRefresh = (ImageView) toolbar.findViewById(R.id.go_refresh);
            imgVRefresh.setOnClickListener(this);
            ImageView imgVFinish = (ImageView) toolbar.findViewById(R.id.go_finish);
            imgVFinish.setOnClickListener(this);
        }
    }


    private void loadWebViewData() {
        try {
            // 类型2时 mUrl 为 HTML 内容
            if (mLoadType == 2) {
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
                // The HTML is loaded with a null base URL, as UTF-8 text/html.
                mWebView.loadDataWithBaseURL(null, mUrl, "text/html", "UTF-8", null);
            } else {
                mWebView.loadUrl(mUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If loading throws, the WebView is cleared rather than left half-loaded.
            mWebView.clearView();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int data, Intent intent) {
        switch (requestCode) {
            case 21:
                WebViewUtils.getInstance().loadUrl(mWebView, mCallbackUrl);
                break;
            default:
                super.onActivityResult(requestCode, data, intent);
        }
    }


    /**
     * Walks back through the WebView history and closes the activity only at the first page.
     */
    private void tryGoBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_title_left:
            case R.id.go_finish:
                finish();
                break;

            case R.id.go_back:
                tryGoBack();
                break;

            case R.id.go_next:
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
                break;

            case R.id.go_refresh:
                mWebView.reload();
                break;

            default:
                break;
        }
    }


    @Override
    public boolean onLogin(String action, Map<String, String> params) {
        if (InterruptUrlUtils.ACTION_LOGIN.equals(action)) {
            Intent intent = new Intent(this, ActivityLogin.class);
            startActivityForResult(intent, 21);
            mCallbackUrl = params.get(InterruptUrlUtils.KEY_CALLBACK);
            return true;

        } else if (InterruptUrlUtils.ACTION_REGISTER.equals(action)) {
            Intent intent = new Intent(this, ActivityRegister.class);
            startActivityForResult(intent, 21);
            mCallbackUrl = params.get(InterruptUrlUtils.KEY_CALLBACK);
            return true;
        }
        mCallbackUrl = null;
        return false;
    }

}
