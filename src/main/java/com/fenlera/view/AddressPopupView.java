/*
 * Full-screen popup that inflates an address layout and closes itself when its root view is
 * tapped. show() places it below an anchor view, turning on focus and outside touches and applying
 * them with update() before it is displayed.
 */
package com.fenlera.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.fenlera.R;

public class AddressPopupView extends PopupWindow {

	public AddressPopupView(Context mContext) {
		super(LayoutInflater.from(mContext).inflate(R.layout.layout_address_popwindow, null),
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		View root=getContentView();
		root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_popupwindow));
	}

	public void show(View anchor) {
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		showAsDropDown(anchor);
	}

}
