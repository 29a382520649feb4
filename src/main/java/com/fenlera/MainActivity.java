/*
 * Shows a splash screen by hosting a SplashView, held as a TabView, and passing each lifecycle
 * callback and activity result on to it. The view's hook runs before super in every callback
 * except onCreate.
 */
package com.fenlera;

import android.content.Intent;
import android.os.Bundle;

import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.view.SplashView;
import com.fenlera.view.TabView;

public class MainActivity extends BaseLoadingActivity {

	private TabView mSplashView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSplashView = new SplashView();
		mSplashView.onCreate(this, savedInstanceState);
		// getContentView is read only after the view's onCreate has received this activity and the
		// saved state.
		setContentView(mSplashView.getContentView());
	}

	@Override
	protected void onResume() {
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
