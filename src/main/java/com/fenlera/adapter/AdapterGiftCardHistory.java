/*
 * Shows gift card balance changes as list rows of change date, change type and amount, reusing
 * inflated rows through a holder kept in the view tag.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.bean.card.GiftCardHistory;
import com.tool.adapter.AbsAdapter;

public class AdapterGiftCardHistory extends AbsAdapter<GiftCardHistory> {

	public AdapterGiftCardHistory(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup root) {
		ViewHolder mHolder;
		if (view == null) {
			mHolder = new ViewHolder();
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.layout_giftcard_history, null);
			mHolder.tv_date = (TextView) view.findViewById(R.id.tv_changeDate);
			mHolder.tv_type = (TextView) view.findViewById(R.id.tv_changeType);
			mHolder.tv_amount = (TextView) view
					.findViewById(R.id.tv_changeAmount);
			view.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) view.getTag();
		}
		GiftCardHistory bean = getItem(position);
		if (bean != null) {
			mHolder.tv_date.setText(bean.getDateChange());
			mHolder.tv_type.setText(bean.getTypeDesc());
			// The amount is formatted with the same price string resource that the cart and
			// history adapters use.
			String str = String.format(getContext().getString(R.string.price),
					bean.getChangeAmount());
			mHolder.tv_amount.setText(str);
		}
		return view;
	}

	static class ViewHolder {
		TextView tv_date;
		TextView tv_type;
		TextView tv_amount;
	}

}
