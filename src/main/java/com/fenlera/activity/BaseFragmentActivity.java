/*
 * Base fragment activity that forwards its lifecycle callbacks to registered monitors and reports
 * resume and pause to Umeng analytics. On resume, pause, stop and destroy, each registered monitor
 * is notified in the order it was added, before the superclass callback runs. Subclasses can take
 * over the back key by overriding onBackKeyClicked.
 */
package com.fenlera.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.tool.app.LoadingActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Created lazily by addLifeCycleMonitor, so it stays null until the first monitor is
	 * registered. Every callback checks it for null first.
	 */
	protected List<LoadingActivity.LifeCycleMoniter> mMonitors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		if(mMonitors != null)
			for(LoadingActivity.LifeCycleMoniter moniter : mMonitors)
				moniter.onResume();
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		if(mMonitors != null)
			for(LoadingActivity.LifeCycleMoniter moniter : mMonitors)
				moniter.onPause();
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		if(mMonitors != null)
			for(LoadingActivity.LifeCycleMoniter moniter : mMonitors)
				moniter.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if(mMonitors != null)
			for(LoadingActivity.LifeCycleMoniter moniter : mMonitors){
				// Null entries are skipped here.
				if(moniter != null)
					moniter.onDestroy();
			}
		super.onDestroy();
	}

	/**
	 * Duplicates are not filtered, so a monitor added twice is notified twice per callback.
	 */
	public void addLifeCycleMonitor(LoadingActivity.LifeCycleMoniter mEtion){
		if(mMonitors == null){
			mMonitors = new ArrayList<LoadingActivity.LifeCycleMoniter>();
		}
		mMonitors.add(mEtion);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down event asks the hook. Returning true consumes the event, and
		// anything else falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (onBackKeyClicked())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected boolean onBackKeyClicked() {
		return false;
	}
}
