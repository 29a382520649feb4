package com.fenlera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 商品详情页里显示图文详情（infourl）的网页控件；设置和 WebViewClient 由
 * WebViewUtils.addWebViweClientListener 统一完成。
 */
public class MyWebView extends WebView {

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
