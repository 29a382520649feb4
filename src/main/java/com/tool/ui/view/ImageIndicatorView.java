/*
 * Draws a horizontal bar split into mSize equal cells, filling the cell at mPos with the current
 * colour and the others with the base colour. The colours come from DotIndicatorView's attributes
 * or from resource defaults. setSize and setCurrentPos update this state and redraw.
 */
package com.tool.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tool.R;

public class ImageIndicatorView extends View {
	private int mColor;
	private int mCurrentColor;

	private int mSize = 0;
	private int mPos = 0;
	private Paint mPaint;
	private Paint mCurrentPaint;

	public ImageIndicatorView(Context context) {
		super(context);
		Resources res = context.getResources();
		mColor = res.getColor(R.color.ssl_dot_color);
		mCurrentColor = res.getColor(R.color.ssl_dot_current_color);
		init();
	}
	
	/**
	 * Reads only the two colour attributes of DotIndicatorView's styleable.
	 */
	public ImageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources res = context.getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotIndicatorView, defStyle, 0);
		mColor = a.getColor(R.styleable.DotIndicatorView_dotColor, res.getColor(R.color.ssl_dot_color));
		
		mCurrentColor = a.getColor(R.styleable.DotIndicatorView_currentColor,
				res.getColor(R.color.ssl_dot_current_color));
		
		a.recycle();
		init();
	}

	public ImageIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		mPaint = new Paint();
		mPaint.setColor(mColor);

		mCurrentPaint = new Paint();
		mCurrentPaint.setColor(mCurrentColor);
	}

	public void setSize(int size) {
		if (size >= 0) {
			mSize = size;
			mPos = 0;

			requestLayout();
			invalidate();
		}
	}

	public void setCurrentPos(int pos) {
		if ((pos >= 0) && (pos < mSize)) {
			mPos = pos;

			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int y = getHeight();
		int width = getWidth();

		int size = mSize;
		int pos = mPos;
		// With no items, one full-width cell is drawn in the base colour, and pos -1 leaves
		// nothing highlighted.
		if (size <= 0) {
			size = 1;
			pos = -1;
		}
		// Integer division can leave a strip unfilled on the right: for width 302 and 4 cells,
		// w=75 and the cells end at 300.
		int w = width / size;

		for (int i = 0; i < size; i++) {
			int x = i * w;
			if ((x < 0) || (x > width)) {
				continue;
			}
			if (i == pos) {
				// The rectangle spans from -height to height, so it covers the full view height
				// once clipped.
				canvas.drawRect(x, -y, x + w, y, mCurrentPaint);
			} else {
				canvas.drawRect(x, -y, x + w, y, mPaint);
			}
		}
	}

}
