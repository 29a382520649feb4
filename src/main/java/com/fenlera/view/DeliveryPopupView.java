/*
 * Full-screen popup offering three delivery choices. The constructor gives each row found by
 * itemIds the label at the same index in deliveries, a white background and a choice icon, and
 * tags the row with its index. Tapping a row reports the index plus one as the delivery code and
 * closes the popup, while tapping the background only closes it. setDelivery marks the icon of the
 * row for a given code as selected.
 */
package com.fenlera.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlera.R;

public class DeliveryPopupView extends PopupWindow {

	/**
	 * The labels are paired with rows by array position, so the row at itemIds[i] shows
	 * deliveries[i].
	 */
	private final int[] deliveries = {R.string.delivery_work_day,R.string.delivery_all, R.string.delivery_rest_day };
	private int[] itemIds = { R.id.all_day,R.id.work_day,R.id.rest_day };
	private OnDeliverySelectedListener listener;
	private int delivery;
	
	public DeliveryPopupView(Context context,OnDeliverySelectedListener l) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_delivery_view, null),
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		listener=l;
		
		View root=getContentView();
		root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Object obj = v.getTag(R.string.key_tag_integer);
				if (obj != null && obj instanceof Integer) {
					// Codes run from 1 to 3 in row order; for example, the row at itemIds[1] gives
					// 2.
					delivery = ((Integer)obj)+1;
					if (listener != null) {
						listener.onDeliverySelected(delivery);
					}
					dismiss();
				}
			}
		};
		
		View layout;
		TextView tv;
		ImageView img;
		for (int i = 0; i < itemIds.length; i++) {
			layout = root.findViewById(itemIds[i]);
			layout.setBackgroundColor(context.getResources().getColor(R.color.txt_white));
			tv = (TextView) layout.findViewById(R.id.txt_left);
			tv.setText(deliveries[i]);
			img = (ImageView) layout.findViewById(R.id.icon_right);
			img.setImageResource(R.drawable.new_background_choice_button);
			layout.setOnClickListener(clickListener);
			layout.setTag(R.string.key_tag_integer, i);
		}
		setBackgroundDrawable(context.getResources().getDrawable(R.color.ui_tip_color_1));
	}
	
	public void show(View anchor) {
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		showAsDropDown(anchor);
	}
	
	private void refresh() {
		View root = getContentView();
		ImageView tv = null;
		for (int i = 0; i < itemIds.length; i++) {
			tv = (ImageView)root.findViewById(itemIds[i]).findViewById(R.id.icon_right);
			// The icon of row delivery-1 is selected and the others are cleared; a code outside 1
			// to 3 leaves every icon unselected.
			tv.setSelected(delivery-1 == i);
		}
	}
	
	public void setDelivery(int delivery) {
		this.delivery = delivery;
		refresh();
	}
	
	public interface OnDeliverySelectedListener {
		public void onDeliverySelected(int delivery);
	}
}
