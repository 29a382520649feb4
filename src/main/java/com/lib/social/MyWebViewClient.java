package com.lib.social;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient that hands each callback to its WebClientListener. Without a listener it acts as
 * a plain WebViewClient.
 */
public class MyWebViewClient extends WebViewClient {

	private WebClientListener mListener;

	public MyWebViewClient() {
	}

	public MyWebViewClient(WebClientListener listener) {
		mListener = listener;
	}

	public void setWebClientListener(WebClientListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (mListener != null) {
			mListener.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (mListener != null) {
			mListener.onPageFinished(view, url);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (mListener != null) {
			return mListener.shouldOverrideUrlLoading(view, url);
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (mListener != null) {
			mListener.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * The listener returns true when it has handled the resource.
	 */
	@Override
	public void onLoadResource(WebView view, String url) {
		if (mListener == null || !mListener.onLoadResource(view, url)) {
			super.onLoadResource(view, url);
		}
	}

	public interface WebClientListener {
		void onPageStarted(WebView view, String url, Bitmap favicon);

		void onPageFinished(WebView view, String url);

		boolean shouldOverrideUrlLoading(WebView view, String url);

		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

		boolean onLoadResource(WebView view, String url);
	}
}
