/*
 * Row views are inflated once and then reused through a ViewHolder kept in the view tag. On every
 * bind, both the name color and the check box are set again from mIndex, so a recycled row never
 * keeps an old mark. setIndex triggers a redraw of all rows.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlera.R;
import com.lib.api.local.Province;
import com.tool.adapter.AbsAdapter;

/**
 * 地址编辑里选择省、市、区、镇的列表，四级共用一个适配器（市、区、镇的 DACAddress 也是 Province）。
 * 每行显示名称，setIndex 指定的那一行标为选中（-1 为不标）。
 */
public class AdapterAddresses extends AbsAdapter<Province> {

	/**
	 * Position of the marked row; -1 matches no position, so no row is marked.
	 */
	private int mIndex = -1;

	public AdapterAddresses(Context context) {
		super(context);
	}

	/**
	 * Any index outside the list has the same effect as -1, since no position can equal it.
	 */
	public void setIndex(int index) {
		mIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_address_item_view, null);
			holder.name = (TextView) convertView.findViewById(R.id.address_name);
			holder.selected = (CheckBox) convertView.findViewById(R.id.cb_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Province p = getItem(position);
		if (p != null) {
			holder.name.setText(p.getName());
		}
		// 复用的行要把选中状态改回来
		boolean selected = position == mIndex;
		holder.name.setTextColor(getContext().getResources().getColor(
				selected ? R.color.txt_address_selected : R.color.txt_normal));
		holder.selected.setChecked(selected);
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		CheckBox selected;
	}
}
