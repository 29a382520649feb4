/*
 * Forwards this activity's resume, pause, stop and destroy callbacks to the registered monitors,
 * in the order they were registered. Each callback reaches the monitors before the matching
 * superclass call.
 */
package com.tool.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 基类：把生命周期事件转给登记的监听者（图片加载器、带图片的适配器等）。
 * com.fenlera.activity.BaseFragmentActivity 是它在 FragmentActivity 上的同一做法。
 */
public class LoadingActivity extends Activity {

	/**
	 * 生命周期监听者，随 Activity 的 onResume/onPause/onStop/onDestroy 被调用
	 */
	public static interface LifeCycleMoniter {
		void onResume();

		void onPause();

		void onStop();

		void onDestroy();
	}

	/**
	 * Created on the first registration and null until then, which is why every callback checks it
	 * before looping.
	 */
	private List<LifeCycleMoniter> mMonitors;

	@Override
	protected void onResume() {
		// Monitors are notified before the superclass call, as in BaseFragmentActivity.
		if (mMonitors != null)
			for (LifeCycleMoniter moniter : mMonitors)
				moniter.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mMonitors != null)
			for (LifeCycleMoniter moniter : mMonitors)
				moniter.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (mMonitors != null)
			for (LifeCycleMoniter moniter : mMonitors)
				moniter.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mMonitors != null)
			for (LifeCycleMoniter moniter : mMonitors) {
				if (moniter != null)
					moniter.onDestroy();
			}
		super.onDestroy();
	}

	/**
	 * 登记监听者；列表在第一次登记时创建，同一个监听者登记两次就会被通知两次
	 */
	public void addLifeCycleMonitor(LifeCycleMoniter moniter) {
		if (mMonitors == null) {
			mMonitors = new ArrayList<LifeCycleMoniter>();
		}
		// Adding a monitor from inside one of its own callbacks changes the list while it is being
		// iterated, which throws ConcurrentModificationException.
		mMonitors.add(moniter);
	}
}
