/*
 * Hosts the welcome screen by creating a SplashView, using its content view as the layout and
 * forwarding each lifecycle callback and activity result to it.
 */
package com.fenlera.activity;

import android.content.Intent;
import android.os.Bundle;

import com.fenlera.view.SplashView;
import com.fenlera.view.TabView;

/**
 * 欢迎页面
 */
public class ActivitySplash extends BaseLoadingActivity {
	
	private TabView mSplashView;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Held through the TabView type, so only TabView methods are called here.
		mSplashView = new SplashView();
		mSplashView.onCreate(this, savedInstanceState);
		setContentView(mSplashView.getContentView());
	}
	
	@Override
	protected void onResume() {
		// In each forwarding method the view is called before super.
		mSplashView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		mSplashView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		mSplashView.onStop();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		mSplashView.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mSplashView.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
