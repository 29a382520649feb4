package com.tool.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：持有一个数据列表，子类只需实现getView
 */
public abstract class AbsAdapter<T> extends BaseAdapter {

	private ArrayList<T> mList;
	private Context mContext;

	public AbsAdapter(Context context) {
		mContext = context;
		mList = new ArrayList<T>();
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * 返回适配器自己的列表(不是副本)，对它的修改需要自己调用notifyDataSetChanged
	 */
	public ArrayList<T> getDataSet() {
		return mList;
	}

	/**
	 * Replaces the contents without notifying the view; callers must call notifyDataSetChanged
	 * themselves. Null empties the list (a DAO's getAll() gives null for an empty table).
	 */
	public void setDataSet(List<T> dataset) {
		mList.clear();
		if (dataset != null) {
			mList.addAll(dataset);
		}
	}

	public void updateDataSet(List<T> dataset) {
		setDataSet(dataset);
		notifyDataSetChanged();
	}

	/**
	 * 清空数据并通知列表
	 */
	public void clearDataSet() {
		mList.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		// Returns null for any position outside 0 to getCount() - 1.
		return position >= 0 && position < getCount() ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
