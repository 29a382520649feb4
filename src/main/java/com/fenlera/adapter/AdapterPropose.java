/*
 * Supplies drop-down suggestion strings from its own list, which backs getCount, getItem and
 * getView instead of ArrayAdapter's internal storage; callers fill it through setDataSet or
 * updateDataSet.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlera.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterPropose extends ArrayAdapter<String> {

	private List<String> mList = new ArrayList<String>();

	public AdapterPropose(Context context) {
		super(context, R.layout.drop_dowan_text_view);
	}

	/**
	 * Replaces the list contents with the array in order, and a null array leaves the current
	 * list; it does not notify observers, so a list already on screen needs updateDataSet.
	 */
	public void setDataSet(final String[] data) {
		if (data != null) {
			mList.clear();
			for (String str : data) {
				mList.add(str);
			}
		}
	}

	public void updateDataSet(final String[] data) {
		if (data != null) {
			setDataSet(data);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public String getItem(final int position) {
		return mList.isEmpty() && mList.size() < position ? null : mList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			// Each row is the inflated TextView itself.
			view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.drop_dowan_text_view, null);
			convertView = view;
		} else {
			view = (TextView) convertView;
		}
		String str = getItem(position);
		if (str != null) {
			view.setText(str);
		}
		return convertView;
	}
}
