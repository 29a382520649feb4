/*
 * Pages a fixed list of prebuilt views in a ViewPager: instantiateItem adds the view at a position
 * to the container and returns that view as the page key, isViewFromObject matches it by identity,
 * and destroyItem removes it again.
 */
package com.fenlera.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class AdapterTabPager extends PagerAdapter {

	private List<View> pagerViews;

	public AdapterTabPager(final List<View> pagerViews) {
		this.pagerViews = pagerViews;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		if ((pagerViews != null) && (container != null) && (container.getChildCount() > 0)) {
			container.removeView(pagerViews.get(position));
		}
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		View view = null;
		if ((pagerViews != null) && (container != null)) {
			view = pagerViews.get(position);
			container.addView(view);
		}
		return view;
	}

	@Override
	public int getCount() {
		return pagerViews.size();
	}

	@Override
	public boolean isViewFromObject(final View v, final Object obj) {
		return v == obj;
	}

	/**
	 * POSITION_NONE makes the pager recreate every page on notifyDataSetChanged.
	 */
	@Override
	public int getItemPosition(final Object object) {
		return POSITION_NONE;
	}
}
