/*
 * Callback for filter popups: onFilterComplete delivers the chosen group and value together with a
 * FILTER_TYPE code, and onFilterDismiss reports that a popup closed. ClassificationViews sends
 * FILTER_TYPE_CLASSIFY on completion and FILTER_TYPE_FILTER on dismissal.
 */
package com.fenlera.view;

import com.fenlera.bean.product.Filter;
import com.fenlera.bean.product.FilterValue;

public interface OnFilterCompleteListener {
	
	public static final int FILTER_TYPE_CATEGORY=1;
	public static final int FILTER_TYPE_BRAND=2;
	public static final int FILTER_TYPE_SORT=3;
	public static final int FILTER_TYPE_FILTER=4;
	public static final int FILTER_TYPE_CLASSIFY=5;

	/**
	 * 
	 * @param type
	 * @param filter
	 * @param value
	 */
	public void onFilterComplete(int type,Filter filter,FilterValue value);
	
	/**
	 * 
	 * 筛选窗口消失回调函数
	 * 
	 * @param type
	 */
	public void onFilterDismiss(int type);
	
}
