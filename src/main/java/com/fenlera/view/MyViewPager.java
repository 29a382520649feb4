/*
 * ViewPager that records whether the latest finger move went right. When it did and the position
 * set from outside is 0, the pager declines to intercept the next touch event once. curPosition
 * changes only through setCurrentPosition.
 */
package com.fenlera.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
	private boolean isRight = false;
	private float mx = 0;
	private int curPosition=0;
	
	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setCurrentPosition(int position){
		this.curPosition=position;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		// The flag is cleared here, so only one event is let through per rightward move.
		if (isRight && curPosition == 0) {
			isRight = false;
			return false;
		} else {
			return super.onInterceptTouchEvent(arg0);
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getRawX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isRight = false;
			mx = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The raw screen x is compared with the previous sample; for example, 100 then 140
			// marks a rightward move, and equal values count as not right.
			if (x > mx) {
				isRight = true;
			} else {
				isRight = false;
			}
			mx = x;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
