/*
 * Base activity for screens that load data behind a shared loading or error panel, and it also
 * offers Umeng resume/pause reporting, image binding through ImageLoader, and dialog helpers built
 * on DialogUtils. A subclass must call setContentView with a layout that contains layout_root and
 * layout_error before startLoad. It then calls loadFinished or loadFailed when its load() work
 * ends. isRunning stops a tap on the error panel from starting a second load while one is still
 * running. setNetwork opens a dialog that leads to the system network settings, picking the
 * settings screen by API level.
 */
package com.fenlera.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.dao.Dao;
import com.fenlera.global.DialogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tool.app.LoadingActivity;
import com.tool.load.cache.Extra;
import com.umeng.analytics.MobclickAgent;

/**
 * 提供了图片加载，弹窗等统一初始化方法
 *
 */
public class BaseLoadingActivity extends LoadingActivity {
	protected final static String TAG = "sampleapp";
	private View mRoot;
	private View mTipsView;
	private View mErrorImage;
	private View mProgressBar;
	private TextView mError;
	private View.OnClickListener mErrorListener;
	/**
	 * True from onCreate until loadFinished or loadFailed. While it is true, taps on the error
	 * panel are ignored.
	 */
	private boolean isRunning;
	/**
	 * Passed as both resource arguments of the DefualtImageLoader super constructor. It stays 0
	 * unless a subclass assigns it.
	 */
	protected int defualtLoadResId = 0;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRunning = true;
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	protected BaseLoadingActivity getContext() {
		return this;
	}
	
	protected void load() {}
	protected void onImageLoad(String key, String url, ImageView image, Extra extra, Bitmap bm) {}
	protected boolean onBackKeyClicked() { return false; }
	
	public void bindImage(String key, String url, ImageView image, Extra extra) {
		bindImage(key, url, image, 0);
	}
	
	class DefualtImageLoader extends com.tool.load.ImageLoader{

		DefualtImageLoader() {
			super(Dao.getImageCacheDir(), true,defualtLoadResId,defualtLoadResId,true);
			// Registers the loader as a lifecycle monitor of this activity, so it follows the
			// activity's lifecycle callbacks.
			addLifeCycleMonitor(this);
		}
		
		@Override
		protected void onImageLoaded(String key, String url, ImageView iv, Extra extra, Bitmap bm) {
			
			onImageLoad(key, url, iv, extra, bm);
		}
		
		
		@Override
		protected void onLoadFailed(String key, String url, ImageView image, Extra extra) {
			bindImage(key, url, image, extra);
		}
	}
	
	public void bindImage(String key, String url, ImageView iv, int defualtImageResId) {
		
		ImageLoader.getInstance().displayImage(url,iv);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (onBackKeyClicked())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The views and the retry listener are looked up only once. A null mErrorListener marks the
	 * first call, and later calls just switch panels and reset the message.
	 */
	public void startLoad() {
		if (null == mErrorListener) {
			mRoot = findViewById(R.id.layout_root);
			mTipsView = findViewById(R.id.layout_error);
			mErrorImage = mTipsView.findViewById(R.id.error_icon);
			mProgressBar = mTipsView.findViewById(R.id.pb_loading);
			mError = (TextView) mTipsView.findViewById(R.id.tv_error);
			mErrorListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A retry happens only after a load has ended (isRunning false) and only for a
					// tap on the error panel itself. It turns the spinner back on and calls the
					// subclass's load().
					if (!isRunning && v.getId() == R.id.layout_error) {
						isRunning = true;
						onErrorStatusChanged(false, getString(R.string.tip_data_is_loading));
						load();
					}
				}
			};
			mTipsView.setOnClickListener(mErrorListener);
		}
		mTipsView.setVisibility(View.VISIBLE);
		mRoot.setVisibility(View.GONE);
		onErrorStatusChanged(false, getString(R.string.tip_data_is_loading));
	}
	
	/**
	 * With isError true the error icon shows in place of the progress bar, and with false the
	 * reverse. An empty msg leaves the previous text in place.
	 */
	private void onErrorStatusChanged(boolean isError, String msg) {
		if (isError) {
			mProgressBar.setVisibility(View.GONE);
			mErrorImage.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.VISIBLE);
			mErrorImage.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(msg)){
			mError.setText(msg);
		}
	}

	/**
	 * Shows the content root and hides the tips panel. Clearing isRunning re-arms tap-to-retry for
	 * the next startLoad cycle.
	 */
	public void loadFinished() {
		isRunning = false;
		mRoot.setVisibility(View.VISIBLE);
		mTipsView.setVisibility(View.GONE);
	}

	public void loadFailed(String error) {
		isRunning = false;
		// An empty or null error falls back to the tap-to-retry string.
		onErrorStatusChanged(true, TextUtils.isEmpty(error) ? getString(R.string.tip_click_screen_2_retry): error);
	}
	
	public void setNetwork() {
		setNetwork(null);
	}
	
	/**
	 * The cancel runnable goes in as the right-button action and may be null. The dialog is built
	 * with cancelable false.
	 */
	public void setNetwork(Runnable cancel) {
		showDialog(getString(R.string.set_network_message), getString(R.string.setting), new Runnable() {
			@Override
			public void run() {
				Intent intent = null;
				// ICE_CREAM_SANDWICH is API 14, so API 15 and up open Wi-Fi settings. API 10 to 14
				// open wireless settings, and anything older names the settings component
				// directly.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					intent = new Intent("android.settings.WIFI_SETTINGS");
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					intent = new Intent("android.settings.WIRELESS_SETTINGS");
				} else {
					intent = new Intent();
					ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
					intent.setComponent(comp);
					intent.setAction("android.intent.action.VIEW");
				}
				// Request code 20 comes back through onActivityResult. ActivityFindPassword, for
				// example, treats it like any result other than its 52/32 pair and requests a new
				// verify code.
				startActivityForResult(intent, 20);
			}
		}, getString(R.string.cancel), cancel, false);
	}
	
	public void showDialog(String message, String leftButtonName, Runnable leftButtonAction, String rightButtonName, Runnable rightButtonAction) {
		showDialog(message, leftButtonName, leftButtonAction, rightButtonName, rightButtonAction, false);
	}
	
	public void showDialog(String message, String leftButtonName, Runnable leftButtonAction, String rightButtonName, Runnable rightButtonAction, boolean cancelable) {
		DialogUtils.getInstance().showDialog(this, message, leftButtonName, leftButtonAction, rightButtonName, rightButtonAction, cancelable);
	}
	
	public void showInputDialog(String message, String leftButtonName, final DialogUtils.InputRunnable leftButtonAction, String rightButtonName, final DialogUtils.InputRunnable rightButtonAction) {
		
	}
	
	public void showInputDialog(String message, String leftButtonName, final DialogUtils.InputRunnable leftButtonAction, String rightButtonName, final DialogUtils.InputRunnable rightButtonAction,String hint,boolean cancelable) {
		
	}
	
	public void showInputDialog(int layoutResId, String message, int messageTextId, int[] editTextIds, String[] hints, String[] buttonName, int[] buttonIds, final DialogUtils.InputRunnable[] buttonAction, boolean cancelable) {
		DialogUtils.getInstance().showInputDialog(this, layoutResId, message, messageTextId, editTextIds, hints, buttonName, buttonIds, buttonAction, cancelable);
	}
}
