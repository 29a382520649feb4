/*
 * Shows the exchange-product web page to a user allowed to exchange, built from the stored
 * exchange URL plus product, version and channel parameters. Intent extras decide the title text
 * and whether the title bar and toolbar appear. Back steps through the web history before closing
 * the screen. When the page asks for login or registration, onLogin opens the matching screen with
 * request code 21 and keeps the page's callback URL, and onActivityResult then loads that URL into
 * the WebView.
 */
package com.fenlera.activity.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.ChannelId;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.account.ActivityRegister;
import com.fenlera.dao.Dao;
import com.fenlera.global.InterruptUrlUtils;
import com.fenlera.global.WebViewUtils;
import com.tool.util.DeviceInfoUtils;

import java.util.Map;

/**
 * <p>
 * 兑换商品
 */
public class ActivityExchangeProduct extends BaseLoadingActivity implements WebViewUtils.OnLoginListener,
		View.OnClickListener {
	/**
	 * Appends product, version and channel to the exchange URL. For example, base "u?x=1" with p
	 * "7", ver "2.0" and ch "web" gives "u?x=1&p=7&ver=2.0&ch=web".
	 */
	private final String BASE_URL = "%1$s&p=%2$s&ver=%3$s&ch=%4$s";
	
	private WebView mWebView;
	private String mUrl;
	private String mCaller;
	private String mCallbackUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Users who cannot exchange products leave at once, before any view is set.
		if (!Dao.getUserBuyInfo().canExchangeProduct()) {
			Log.e("fenlera", "== data is null or empty ==");
			finish();
		}
		else {
			Intent data = getIntent();
			// 标题名
			String title = data.getStringExtra("title");
			if (TextUtils.isEmpty(title)) {
				title = getString(R.string.title_exchange_return);
			}
			boolean showTitle = data.getBooleanExtra("show_title", true);
			boolean showController = data.getBooleanExtra("show_controller", true);
			
			initView(showTitle, showController, title);
			loadWebViewData();
		}
	}
	
	@Override
	protected boolean onBackKeyClicked() {
		tryGoBack();
		// Back is handled entirely by tryGoBack, so true is returned.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch ( requestCode ) {
			// After login or registration returns, the page's callback URL is loaded whatever the
			// result code.
			case 21 : // 登录
				WebViewUtils.getInstance().loadUrl(mWebView, mCallbackUrl);
				break;
			default :
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	private void initView(boolean showTitle, boolean showController, String title) {
		setContentView(R.layout.activity_web_view);
		
		View titleBar = findViewById(R.id.title);
		TextView tvTitle = null;
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.title_exchange_return);
		}
		if (showTitle) {
			titleBar.setVisibility(View.VISIBLE);
			tvTitle = (TextView) titleBar.findViewById(R.id.tv_title_center);
			tvTitle.setText(title);
			titleBar.findViewById(R.id.bt_title_left).setOnClickListener(this);
		}
		else {
			titleBar.setVisibility(View.GONE);
		}
		
		mWebView = (WebView) findViewById(R.id.my_web_view);
		WebViewUtils.getInstance().addWebViweClientListener(mWebView, this,
				TextUtils.isEmpty(title) ? tvTitle : null, mCaller);
		
		String p = getString(R.string.productId);
		String ch = ChannelId.getChannelIdByChannelName(this);
		String ver = DeviceInfoUtils.getVersionName(this);
		mUrl = String.format(BASE_URL, Dao.getUserBuyInfo().getExchangeProductUrl(), p, ver, ch);
		
		// 初始化Toolbar
		initWebviewToolbar(showController);
	}
	
	private void initWebviewToolbar(boolean isHide) {
		View toolbarController = findViewById(R.id.toolbar);
		// A true argument hides the toolbar. False shows it and wires the back, forward, refresh
		// and finish buttons to onClick.
		if (isHide) {
			toolbarController.setVisibility(View.GONE);
		}
		else {
			toolbarController.setVisibility(View.VISIBLE);
			toolbarController.findViewById(R.id.go_back).setOnClickListener(this);
			toolbarController.findViewById(R.id.go_next).setOnClickListener(this);
			ImageView goRefresh = (ImageView) toolbarController.findViewById(R.id.go_refresh);
			goRefresh.setOnClickListener(this);
			ImageView goFinish = (ImageView) toolbarController.findViewById(R.id.go_finish);
			goFinish.setOnClickListener(this);
		}
	}
	
	/**
	 * 加载web数据
	 */
	private void loadWebViewData() {
		try {
			mWebView.loadUrl(mUrl);
		} catch (Exception e) {
			e.printStackTrace();
			mWebView.clearView();
		}
	}
	
	/**
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
			case R.id.go_back :
				tryGoBack();
				break;
			case R.id.go_next :
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
				break;
			case R.id.go_refresh : // refresh
				mWebView.reload();
				break;
			case R.id.go_finish : // finish
			case R.id.bt_title_left :
				finish();
				break;
		}
	}
	
	private void tryGoBack() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}
		else {
			finish();
		}
	}
	
	/**
	 * js 登录回调
	 * 
	 * @see com.fenlera.global.WebViewUtils.OnLoginListener#onLogin(java.lang.String, java.util.Map)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onLogin(String action, Map<String, String> params) {
		// Login and register both use request code 21 and store the callback before
		// onActivityResult reads it. Any other action clears the callback and returns false.
		if (InterruptUrlUtils.ACTION_LOGIN.equals(action)) {
			startActivityForResult(new Intent(this, ActivityLogin.class), 21);
			mCallbackUrl = params.get(InterruptUrlUtils.KEY_CALLBACK);
		}
		else if (InterruptUrlUtils.ACTION_REGISTER.equals(action)) {
			startActivityForResult(new Intent(this, ActivityRegister.class), 21);
			mCallbackUrl = params.get(InterruptUrlUtils.KEY_CALLBACK);
		}
		else {
			mCallbackUrl = null;
			return false;
		}
		return true;
	}
}
