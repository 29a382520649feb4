/*
 * Shows the first-run guide: one full-screen ImageView per entry of GUIDE_IMAGES goes into a
 * ViewPager through AdapterTabPager. Only the last image gets a click listener, and tapping it
 * opens ActivityMain and closes the guide.
 */
package com.fenlera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.fenlera.R;
import com.fenlera.adapter.AdapterTabPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次启动的引导页（SplashView 打开）：左右滑动看引导图，点最后一张进入首页 ActivityMain。
 */
public class ActivityUserGuide extends BaseLoadingActivity implements View.OnClickListener {

	/**
	 * The array order is the swipe order, and the last entry becomes the page that leads on, so
	 * appending an image moves the exit to it.
	 */
	private static final int[] GUIDE_IMAGES = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3,
			R.drawable.guide_4, R.drawable.guide_5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);

		List<View> pages = new ArrayList<View>();
		for (int resId : GUIDE_IMAGES) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setImageResource(resId);
			pages.add(image);
		}
		// 只有最后一张可以点，点了进首页
		pages.get(pages.size() - 1).setOnClickListener(this);

		ViewPager pager = (ViewPager) findViewById(R.id.guideViewPager);
		pager.setAdapter(new AdapterTabPager(pages));
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, ActivityMain.class));
		// finish takes the guide off the back stack, so Back from ActivityMain does not return to
		// it.
		finish();
	}
}
