package com.tool.ui.wheel;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Wheel view the wheel listeners report on. Nothing in the app shows a wheel yet.
 */
public class WheelView extends LinearLayout {

	public WheelView(Context context) {
		super(context);
	}
}
