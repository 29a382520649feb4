/*
 * Builds one page fragment per navigation bean at construction and serves them to a ViewPager in
 * bean order, with page titles taken from the beans. The refresh methods forward to every
 * fragment, and releaseFragments removes them all from the activity's fragment manager and empties
 * the list.
 */
package com.fenlera.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.fenlera.activity.BaseFragmentActivity;
import com.fenlera.bean.NavigationBean;
import com.fenlera.fragment.BaseFragment;
import com.fenlera.fragment.PageMainGridFragment;
import com.fenlera.fragment.PageMainListFragment;
import com.fenlera.fragment.PageMainWapFragment;

import java.util.ArrayList;

public class PageMainFragmentAdapter extends FragmentPagerAdapter {

	protected BaseFragmentActivity context;
	protected ArrayList<NavigationBean> beans;
	protected ArrayList<BaseFragment> fragments;
	/**
	 * Fixed at beans.size() in the constructor and returned by getCount.
	 */
	protected int mCount = 0;
	private BaseFragment.OnRefreshDataListener mOnRefreshDataListener;

	public PageMainFragmentAdapter(BaseFragmentActivity ctx, FragmentManager fm, ArrayList<NavigationBean> mBeans, BaseFragment.OnRefreshDataListener onRefreshDataListener) {
		super(fm);
		context = ctx;
		beans = mBeans;
		mCount = beans.size();
		mOnRefreshDataListener = onRefreshDataListener;
		fragments = new ArrayList<BaseFragment>();
		setFragments();
	}

	@Override
	public BaseFragment getItem(int position) {
		// fragments.get(i) lines up with beans.get(i) only while every bean type is 0, 1 or 2,
		// because setFragments adds nothing for other types.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return beans.get(position).getName();
	}

	public void reFreshForListData() {
		if (fragments != null && fragments.size() > 0) {
			for (int i = 0; i < fragments.size(); i++) {
				fragments.get(i).reFreshForListData();
			}
		}
	}

	public void reFreshForWapData() {
		if (fragments != null && fragments.size() > 0) {
			for (int i = 0; i < fragments.size(); i++) {
				fragments.get(i).reFreshForWapData();
			}
		}
	}

	/**
	 * Every fragment gets the shared refresh listener; list and grid fragments also get the total
	 * page count and their own index, while the web fragment gets only the activity and bean.
	 */
	private void setFragments() {
		for (int i = 0; i < beans.size(); i++) {
			NavigationBean bean = beans.get(i);
			// type 0: list page, 1: grid page, 2: web page
			if (Integer.valueOf(bean.getType()) == 0) {
				PageMainListFragment fragment = new PageMainListFragment();
				fragment.setArguments(context, bean, mCount, i);
				fragment.setOnRefreshDataListener(mOnRefreshDataListener);
				fragments.add(fragment);
			} else if (1 == Integer.valueOf(bean.getType())) {
				PageMainGridFragment fragment = new PageMainGridFragment();
				fragment.setArguments(context, bean, mCount, i);
				fragment.setOnRefreshDataListener(mOnRefreshDataListener);
				fragments.add(fragment);
			} else if (2 == Integer.valueOf(bean.getType())) {
				PageMainWapFragment fragment = new PageMainWapFragment();
				fragment.setArguments(context, bean);
				fragment.setOnRefreshDataListener(mOnRefreshDataListener);
				fragments.add(fragment);
			}
		}
	}

	public void releaseFragments() {
		if (!fragments.isEmpty()) {
			final FragmentManager fm = context.getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			for (final BaseFragment f : fragments) {
				ft.remove(f);
			}
			// commit only schedules the removals; executePendingTransactions applies them now,
			// before the list is cleared and the pager is notified.
			ft.commit();
			fm.executePendingTransactions();
			fragments.clear();
			notifyDataSetChanged();
		}
	}
}
