/*
 * Shows a help page from the server inside a WebView. onCreate builds the page URL from
 * IKey.API_URL, the help path, the product id and the version name, turns on JavaScript, extends
 * the user agent and loads the page. A navigation to that exact URL stays in this WebView, and any
 * other URL is opened in ActivityWebView. The back key, the title's left button and the toolbar's
 * back and finish buttons all close the activity; forward and refresh act on the WebView.
 */
package com.fenlera.activity.server;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.common.ActivityWebView;
import com.fenlera.http.IKey;
import com.lib.social.MyWebViewClient;
import com.lib.social.MyWebViewClient.WebClientListener;
import com.tool.util.DeviceInfoUtils;

/**
 * 帮助中心(服务器端设置)-[通用布局]
 */
@SuppressLint("SetJavaScriptEnabled")
public class ActivityHelp extends BaseLoadingActivity implements WebClientListener, OnClickListener{

	private WebView mWebView;
	/**
	 * Path segment appended directly to IKey.API_URL when the page URL is built.
	 */
	private final String API_HELP="aolaihelp";
	/**
	 * shouldOverrideUrlLoading and onLoadResource compare URLs against this value with equals, so
	 * any extra query or fragment counts as a different URL.
	 */
	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		initTitle(true);
		initWebviewToolbar(true);
		
		// With a productId of 7 and a version name of 1.0 the result is API_URL +
		// "aolaihelp?p=7&ver=1.0"; the values are appended without URL encoding.
		StringBuilder b=new StringBuilder(IKey.API_URL);
		b.append(API_HELP)
		 .append("?")
		 .append("p=").append(getString(R.string.productId))
		 .append("&ver=").append(DeviceInfoUtils.getVersionName(ActivityHelp.this));
		mUrl=b.toString();
		mWebView=(WebView)findViewById(R.id.my_web_view);
		//WEBVIEW设置
		mWebView.setScrollBarStyle(0);
		mWebView.getSettings().setCacheMode(0);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Appends the app's user-agent suffix to the WebView default. String.valueOf turns a null
		// default into "null" instead of throwing.
		mWebView.getSettings().setUserAgentString(new StringBuilder(String.valueOf(mWebView.getSettings().getUserAgentString())).append(Fenlera.getWebviewUserAgent(ActivityHelp.this)).toString());
		mWebView.setWebViewClient(new MyWebViewClient(this) );
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		// If loadUrl throws, the view is cleared instead of the exception reaching onCreate.
		try {
			mWebView.loadUrl(mUrl);
		} catch (Exception e) {
			mWebView.clearView();
		}
		
	}

	@Override
	protected boolean onBackKeyClicked() {
		tryGoBack();
		return true;
	}

	private void initTitle(boolean visible) {
		View v = findViewById(R.id.title);
		if(visible){
			v.setVisibility(View.VISIBLE);
			((TextView)v.findViewById(R.id.tv_title_center)).setText(R.string.title_help);
			v.findViewById(R.id.bt_title_left).setOnClickListener(this);
		}else{
			v.setVisibility(View.GONE);
		}
	}

	private void initWebviewToolbar(boolean visible) {
		View v = findViewById(R.id.toolbar);
		// Passing true hides the toolbar and attaches no listeners. Only false shows it and wires
		// go_back, go_next, go_refresh and go_finish.
		if(visible){
			v.setVisibility(View.GONE);
		}else{
			v.setVisibility(View.VISIBLE);
			v.findViewById(R.id.go_back).setOnClickListener(this);
			v.findViewById(R.id.go_next).setOnClickListener(this);
			ImageView img=(ImageView)v.findViewById(R.id.go_refresh);
			img.setOnClickListener(this);
			img = (ImageView) v.findViewById(R.id.go_finish);
			img.setOnClickListener(this);
		}
	}
	
	private void tryGoBack() {
		finish();}
	
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {}

	@Override
	public void onPageFinished(WebView view, String url) {}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The help URL itself is loaded in place. Any other URL is stopped and passed to
		// ActivityWebView with type 1 and the URL as "data". Both paths return true, so the
		// WebView does not load the URL on its own.
		if(mUrl.equals(url)){
			mWebView.loadUrl(url);
		}else{
			view.stopLoading();
			Intent intent=new Intent(ActivityHelp.this,ActivityWebView.class);
			intent.putExtra("type", 1);
			intent.putExtra("data", url);
			startActivity(intent);
		}
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
		view.clearView();
	}

	@Override
	public boolean onLoadResource(WebView view, String url) {
		// Reports true only for the help page URL itself.
		return mUrl.equals(url);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_left:
			finish();
			break;
		case R.id.go_back:
			tryGoBack();
			break;
		case R.id.go_next:
			// goForward runs only when the history has a forward entry, so the tap does nothing on
			// the newest page.
			if (mWebView.canGoForward()) {
				mWebView.goForward();}
			break;
		case R.id.go_refresh:
			mWebView.reload();
			break;
		case R.id.go_finish:
			finish();
			break;
		}
	}
}
