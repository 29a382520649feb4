/*
 * Lifecycle contract that a BaseLoadingActivity forwards to a hosted screen; SplashView builds its
 * view in onCreate, so getContentView is only meaningful afterwards.
 */
package com.fenlera.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenlera.activity.BaseLoadingActivity;

public interface TabView {

	public void onCreate(BaseLoadingActivity context, Bundle savedInstanceState);

	public void onResume();

	public void onPause();

	public void onStop();

	public void onDestroy();

	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public View getContentView();

	public void load();

}
