/*
 * Lists coupons and, in chooser mode, lets the user select one at a time. getView tags each row
 * with its position, and onClick uses that tag with the position field, the last clicked index, to
 * move the selection, redraw the list and report the coupon to an OnCouponSelectedListener.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlera.R;
import com.lib.api.bean.Coupon;
import com.tool.adapter.AbsAdapter;

public class AdapterUseCoupon extends AbsAdapter<Coupon> implements View.OnClickListener {
	private boolean chooser;
	/**
	 * Index of the last clicked coupon, -1 before any click; inside getView the parameter of the
	 * same name shadows it.
	 */
	private int position;
	private OnCouponSelectedListener listener;
	private String mExpriseDate;
	

	public AdapterUseCoupon(Context context ,boolean chooser) {
		super(context);
		this.chooser=chooser;
		position=-1;
		mExpriseDate=context.getString(R.string.coupon_deadline);
	}
	
	/**
	 * Chooser setup happens only when a row is inflated, so recycled rows keep the click listener
	 * and action visibility they got then.
	 */
	public void setChooserModel(boolean b){
		chooser=b;
	}
	
	public void setOnCouponSelectedListener(OnCouponSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_use_coupon, null);
			holder.layout = convertView.findViewById(R.id.layout_coupon);
			holder.action = convertView.findViewById(R.id.coupon_choose);
			holder.amount = (TextView) convertView.findViewById(R.id.coupon_amount);
			holder.desc = (TextView) convertView.findViewById(R.id.coupon_desc);
			holder.validDate = (TextView) convertView.findViewById(R.id.coupon_valid_date);
			if(chooser){
				convertView.setOnClickListener(this);
				holder.action.setVisibility(View.VISIBLE);
			}else{
				holder.action.setVisibility(View.INVISIBLE);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Coupon bean = getItem(position);
		// Rewritten on every bind because a recycled row may now show a different position.
		if(chooser){convertView.setTag(R.string.key_tag_integer,position);}
		if (bean != null) {
			// Types 0 and 2 get the coupon ticket background; any other type gets the cash ticket.
			switch (bean.getType()) {
			case 0:
			case 2:
				holder.layout.setBackgroundResource(R.drawable.ic_coupon_ticket);
				break;
			default:
				holder.layout.setBackgroundResource(R.drawable.ic_cash_ticket);
				break;
			}
			holder.action.setSelected(bean.isSelected());
			holder.amount.setText(String.valueOf(bean.getAmount()));
			holder.desc.setText(bean.getRule());
			holder.validDate.setText(new StringBuilder(mExpriseDate).append(bean.getExpiryDate()).toString());
		}
		return convertView;
	}
	
	class ViewHolder {
		View layout;
		View action;
		TextView amount;
		TextView desc;
		TextView validDate;
	}

	@Override
	public void onClick(View v) {
		Object obj=v.getTag(R.string.key_tag_integer);
		if(obj!=null && obj instanceof Integer){
			int index=((Integer)obj).intValue();
			// Example: with coupon 2 selected, clicking coupon 5 deselects 2 and toggles 5 on;
			// clicking 5 again toggles it off, position stays 5, and the listener still receives
			// the now unselected coupon.
			if(position>-1 && position<getCount()){
				if(position !=index){
					Coupon old=getItem(position);
					old.setSelected(false);
				}
			}
			Coupon bean=getItem(index);
			bean.setSelected(!bean.isSelected());
			position=index;
			notifyDataSetChanged();
			if(listener!=null){listener.onCouponSelected(bean, index);}
		}
	}
	
	public interface OnCouponSelectedListener{
		public void onCouponSelected(Coupon coupon,int position);
	}
}
