/*
 * A Gallery that turns every fling into a single left or right d-pad press, so a fling moves at
 * most one item. When setAllowDispatchTouchEventToParent(false) is set, it intercepts all touches
 * from its children.
 */
package com.tool.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlowFlipGallery extends Gallery {
	private boolean mAllow = true;

	public SlowFlipGallery(Context context) {
		super(context);
		mAllow = true;
	}

	public SlowFlipGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAllow = true;
	}

	public SlowFlipGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mAllow = true;
	}

	public void setAllowDispatchTouchEventToParent(boolean allow) {
		mAllow = allow;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mAllow) {
			return super.onInterceptTouchEvent(ev);
		} else {
			// The event is fed to the gallery's own handling and true is returned, which takes the
			// rest of the gesture from the child.
			onTouchEvent(ev);
			return !mAllow;
		}
	}

	@Override
	public boolean onFling(MotionEvent preEvent, MotionEvent lastEvent,
			float velocityX, float velocityY) {
		int kEvent;
		// A finger moving right sends the left key, which selects the previous item.
		if (preEvent.getX() < lastEvent.getX()) {
			kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		}

		return onKeyDown(kEvent, null);

	}

}
