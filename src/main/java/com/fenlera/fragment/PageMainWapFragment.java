/*
 * Shows a navigation tab's web link in a WebView inside a pull-to-refresh layout. Every link the
 * page follows goes through shouldOverrideUrlLoading. There the URL is either consumed by
 * InterruptUrlUtils, redirected to the login or register screen, or loaded in the same view and
 * remembered as page_url, which a refresh reloads. After login or register, reFreshForWapData
 * loads the callback URL captured when the link was intercepted. setArguments must run before
 * onCreateView, which loads page_url.
 */
package com.fenlera.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.fenlera.R;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.account.ActivityRegister;
import com.fenlera.bean.NavigationBean;
import com.fenlera.dao.Dao;
import com.fenlera.global.InterruptUrlUtils;
import com.fenlera.global.WebViewUtils;
import com.tool.Log;

@SuppressLint("SetJavaScriptEnabled")
public class PageMainWapFragment extends BaseFragment {
    private static final String KEY_CONTENT = "Fragment:Content";

    private Context context = null;
    private OnRefreshDataListener mOnRefreshDataListener;

    /**
     * The page that was last allowed to load; followed links update it, so a refresh reloads the
     * latest page rather than the tab's original link.
     */
    private String page_url = "";
    /**
     * Only used in a log line; nothing shown here changes it from -11.
     */
    private int page_position = -11;
    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    private NavigationBean navigationBean;

    /**
     * The callback parameter of the last intercepted login or register link; it is cleared when an
     * intercepted link is neither of these.
     */
    private String mCallbackUrl;

    public void setOnRefreshDataListener(OnRefreshDataListener l) {
        mOnRefreshDataListener = l;
    }

    public void setArguments(Context ctx, NavigationBean bean) {
        context = ctx;
        navigationBean = bean;
        page_url = navigationBean.getLink();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("fragment", "onCreateView" + page_position);
        // Cookies and extra headers are cleared before each view creation, so the page loads
        // without earlier session state.
        clearCookie();

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.page_main_wap_view, container, false);
        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorScheme(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);

        webView = (WebView) layout.findViewById(R.id.page_main_wap);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true); // 使用宽视口
        webView.getSettings().setLoadWithOverviewMode(false); // 不缩放至屏幕的大小
        WebViewUtils.getInstance().addUserAgent(webView);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The refresh spinner stops at progress 99 or more, not only at exactly 100.
                if (99 <= newProgress) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links that InterruptUrlUtils does not claim load in place. Claimed links are
                // first offered to its own handler. If that does not consume the link and the user
                // is logged out, a login or register action opens that screen.
                InterruptUrlUtils utils = InterruptUrlUtils.getInstance().init(url);
                boolean isInterrupt = utils.interruptable();
                if (isInterrupt) {
                    isInterrupt = utils.isInterrupt(getActivity(), null, "");
                    if (!isInterrupt && !Dao.getUser().isLogin()) {
                        String action = utils.getAction();
                        if (InterruptUrlUtils.ACTION_LOGIN.equals(action)) {
                            // The WebView stays on its current page. Once the screen returns,
                            // reFreshForWapData can load mCallbackUrl.
                            startActivityForResult(new Intent(context, ActivityLogin.class), 21);
                            mCallbackUrl = utils.getParams().get(InterruptUrlUtils.KEY_CALLBACK);
                            isInterrupt = true;
                        }
                        else if (InterruptUrlUtils.ACTION_REGISTER.equals(action)) {
                            startActivityForResult(new Intent(context, ActivityRegister.class), 21);
                            mCallbackUrl = utils.getParams().get(InterruptUrlUtils.KEY_CALLBACK);
                            isInterrupt = true;
                        }
                        else {
                            mCallbackUrl = null;
                        }
                    }
                }

                if (isInterrupt) {
                    view.stopLoading();
                }
                else {
                    page_url = url;
                    loadUrl(view, page_url);
                }
                // Always true: the WebView never navigates by itself, and each allowed link is
                // reloaded through WebViewUtils.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        loadUrl(webView, page_url);
        return layout;
    }

    /**
     * 清除Cookie和请求头
     */
    private void clearCookie() {
        try {
            CookieManager.getInstance().removeSessionCookie();
            CookieManager.getInstance().removeAllCookie();
            WebViewUtils.getInstance().clearHeader();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, navigationBean.getName());
    }

    @Override
    public void refreshData() {
        loadUrl(webView, page_url);
    }

    @Override
    public void reFreshForWapData() {
        super.reFreshForWapData();
        // Only a callback captured from an intercepted login or register link is loaded; otherwise
        // the page is left as it is.
        if (mCallbackUrl != null) {
            loadUrl(webView, mCallbackUrl);
        }
    }

    private void loadUrl(WebView webView, String url) {
        WebViewUtils.getInstance().loadUrl(webView, url);
    }

    /**
     * 刷新
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // The listener can veto a pull by returning true. There is no busy flag here, so
            // repeated pulls each reload the page.
            if (mOnRefreshDataListener == null || mOnRefreshDataListener.interriputRefresh() == false) {
                refreshData();
            }
        }
    };
}
