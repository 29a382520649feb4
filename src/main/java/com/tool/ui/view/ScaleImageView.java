/*
 * An ImageView that handles its own touches. One finger translates the image matrix by its offset
 * from the down point, and two fingers scale it about their first midpoint by the ratio of current
 * to starting finger distance. Each MOVE replaces the matrix with setScale or setTranslate, so
 * nothing builds up across gestures. A listener set from outside is called after this handling.
 */
package com.tool.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

	public static final int MODE_NONE = 0;
	public static final int MODE_DRAG = 1;
	public static final int MODE_ZOOM = 2;

	private int mMode = MODE_NONE;
	private float mDownX, mDownY, mDistance = 0;
	private PointF mPoint;
	private OnTouchListener mOnTouchListener;
	private OnTouchListener mOutOnTouchListener;

	public ScaleImageView(Context context) {
		super(context);
		init();
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// Passing the internal listener itself leaves the outside listener unchanged, while the
		// internal one is always the one registered.
		if (mOnTouchListener != l) {
			mOutOnTouchListener = l;
		}
		super.setOnTouchListener(mOnTouchListener);
	}

	private void init() {
		mOnTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mMode = MODE_DRAG;
					mDownX = event.getX();
					mDownY = event.getY();
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mMode = MODE_ZOOM;
					mDistance = getDistance(event);
					mPoint = getMiddlePoint(event);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Lifting either of two fingers stops all movement until the next ACTION_DOWN.
					mMode = MODE_NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					Matrix matrix = getImageMatrix();
					if (mMode == MODE_ZOOM) {
						float distance = getDistance(event);
						// For example, a start distance of 200 pixels and a current distance of
						// 300 give a scale of 1.5.
						float mScale = distance / mDistance;
						matrix.setScale(mScale, mScale, mPoint.x, mPoint.y);
						setImageMatrix(matrix);
						invalidate();
						Log.d("scale", "mScale [" + mScale + "]");
					} else if (mMode == MODE_DRAG) {
						float deltalX = event.getX() - mDownX;
						float deltalY = event.getY() - mDownY;
						// The offset is measured from ACTION_DOWN, not from the previous MOVE.
						matrix.setTranslate(deltalX, deltalY);
						setImageMatrix(matrix);
						invalidate();
					}
					break;
				}

				// Every event is consumed; the outside listener's return value is ignored.
				boolean result = true;
				if (mOutOnTouchListener != null) {
					mOutOnTouchListener.onTouch(v, event);
				}
				return result;
			}
		};
		setOnTouchListener(mOnTouchListener);
	}

	// 使用勾股定理返回两点之间的距离
	private float getDistance(MotionEvent event) {
		// This needs two pointers, which holds for POINTER_DOWN and for MOVE in zoom mode.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// 返回两个触摸点的中点
	private PointF getMiddlePoint(MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		return new PointF(x / 2, y / 2);
	}
}
