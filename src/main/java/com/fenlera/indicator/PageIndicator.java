package com.fenlera.indicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {//ViewPager的一个接口，专门用来设置ViewPager的显示页面用的
	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 *            将指示器和ViewPager进行绑定
	 */
	void setViewPager(ViewPager view);

	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 *            将指示器和ViewPager进行绑定
	 * @param initialPosition
	 *            初始化图标位置
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * <p>
	 * Set the current page of both the ViewPager and indicator.
	 * 
	 * 	设置ViewPager的显示页面
	 */
	void setCurrentItem(int item);

	/**
	 * Set a page change listener which will receive forwarded events.
	 * 设置页面改变监听
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Notify the indicator that the fragment list has changed.
	 */
	void notifyDataSetChanged();

}
