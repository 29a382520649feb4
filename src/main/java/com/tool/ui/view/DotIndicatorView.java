/*
 * Draws a row or column of position markers, one per item set by setSize, and highlights the index
 * held in mPos. The constructor reads attributes and the style, then init() builds paints or
 * decodes bitmaps for that style. onMeasure sizes the view from the count, radius and spacing, and
 * onDraw dispatches on style. STYLE_DOT draws filled circles and the two image styles draw
 * bitmaps. STYLE_DOT_IMAGE also draws a joining line and, when a listener is set, maps taps along
 * its height to a dot index.
 */
package com.tool.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tool.R;

public class DotIndicatorView extends View {
	/**
	 * Style values come from the style attribute. Only STYLE_DOT draws circles, and only
	 * STYLE_DOT_IMAGE draws the joining line and handles taps.
	 */
	public static final int STYLE_DOT = 0;
	public static final int STYLE_DOT_IMAGE = 1;// 图片和点间用线连接
	public static final int STYLE_DOT_IMAGE_NOTE = 2;

	/**
	 * In STYLE_DOT, mColor and mCurrentColor hold colour values; in the image styles they hold
	 * drawable resource ids that init() decodes.
	 */
	private int mColor;
	private int mCurrentColor;
	private int mLineColor;
	/**
	 * In the image styles, init() replaces this with half the height of the current bitmap.
	 */
	private int mRadius;
	private int mSpacing;

	private int mSize = 0;
	/**
	 * Index of the highlighted item. It is reset to 0 by setSize and changed only within
	 * 0..mSize-1, or by a tap.
	 */
	private int mPos = 0;
	private int style = STYLE_DOT;
	private Paint mPaint;
	private Paint mCurrentPaint;

	private Bitmap mBitmap;
	private Bitmap mCurrentBitmap;
	
	private OnDotClickedListener mOnDotClickedListener;
	
	public DotIndicatorView(Context context) {
		this(context, null);
	}

	public DotIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DotIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources res = context.getResources();
		// Without attributes the style stays STYLE_DOT, so the colours are read as colour values
		// and the line colour is not needed.
		if (attrs == null) {
			mColor = res.getColor(R.color.ssl_dot_color);
			mCurrentColor = res.getColor(R.color.ssl_dot_current_color);
			mRadius = res.getDimensionPixelSize(R.dimen.ssl_dot_radius);
			mSpacing = res.getDimensionPixelSize(R.dimen.ssl_dot_spacing);
			init();
		} else {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.DotIndicatorView, defStyle, 0);
			mRadius = a.getDimensionPixelSize(
					R.styleable.DotIndicatorView_dotRadius,
					res.getDimensionPixelSize(R.dimen.ssl_dot_radius));
			mSpacing = a.getDimensionPixelSize(
					R.styleable.DotIndicatorView_spacing,
					res.getDimensionPixelSize(R.dimen.ssl_dot_spacing));
			// The radius is clamped to at least one pixel; the image styles overwrite it later in
			// init().
			if (mRadius < 1) {
				mRadius = 1;
			}
			// A value outside 0 to 2 matches no case, so onDraw draws nothing for it.
			style = a.getInteger(R.styleable.DotIndicatorView_style, STYLE_DOT);
			switch (style) {
			case STYLE_DOT:
				mColor = a.getColor(R.styleable.DotIndicatorView_dotColor,
						res.getColor(R.color.ssl_dot_color));
				mLineColor = a.getColor(R.styleable.DotIndicatorView_lineColor,
						res.getColor(R.color.ssl_dot_color));
				mCurrentColor = a.getColor(
						R.styleable.DotIndicatorView_currentColor,
						res.getColor(R.color.ssl_dot_current_color));
				break;
			case STYLE_DOT_IMAGE:
			case STYLE_DOT_IMAGE_NOTE:
				// In the image styles, dotColor and currentColor are read as image resource ids,
				// not colour values, by default the grey and red dots. init() decodes them as bitmaps.
				mColor = a.getResourceId(R.styleable.DotIndicatorView_dotColor,
						R.drawable.ic_dot_gray);
				mCurrentColor = a.getResourceId(
						R.styleable.DotIndicatorView_currentColor,
						R.drawable.ic_dot_red);
				mLineColor = a.getColor(R.styleable.DotIndicatorView_lineColor,
						res.getColor(R.color.ssl_dot_color));
				break;
			}
			init();
			a.recycle();
		}
	}

	/**
	 * Must run after style and the colour fields are set, since it branches on style and reads
	 * them.
	 */
	protected void init() {
		mPaint = new Paint();
		switch (style) {
		case STYLE_DOT:
			mPaint.setColor(mColor);
			mPaint.setAntiAlias(true);
			// setAlpha after setColor overrides the colour's own alpha, so non-current dots show
			// at about half opacity.
			mPaint.setAlpha(125);

			mCurrentPaint = new Paint();
			mCurrentPaint.setColor(mCurrentColor);
			mCurrentPaint.setAntiAlias(true);

			mCurrentPaint.setAntiAlias(true);
			mCurrentPaint.setAlpha(255);
			break;
		case STYLE_DOT_IMAGE:
		case STYLE_DOT_IMAGE_NOTE:
			mCurrentBitmap = BitmapFactory.decodeResource(getResources(),
					mCurrentColor);
			mBitmap = BitmapFactory.decodeResource(getResources(), mColor);
			// For example, a 24-pixel-tall current bitmap gives radius 12, which then drives
			// measuring, drawing and hit testing.
			mRadius = mCurrentBitmap.getHeight() / 2;

			mPaint.setColor(mLineColor);
			mPaint.setAntiAlias(true);
			mPaint.setAlpha(125);
			mPaint.setStrokeWidth(3.5f);
			break;
		}
	}

	public void setOnDotClickedListener(OnDotClickedListener l){
		mOnDotClickedListener = l;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hit testing assumes a vertical column. R here is the dot diameter, so with radius 12 a
		// tap counts only within 60 pixels of the horizontal centre.
		if (style == STYLE_DOT_IMAGE && mSize > 0 && null != mOnDotClickedListener) {
			float pointX = event.getX();
			int x = getWidth() / 2;
			final int R = mRadius * 2;
			if (Math.abs(x - pointX) > (R * 2.5f)) {
				return super.onTouchEvent(event);
			}
			float pointY = event.getY();
			final int heigth = getHeight();
			// The leftover height is split evenly between the gaps. For a height of 300, 4 dots
			// and radius 12: line=204, space=68, and the centres fall at 16, 104, 196 and 290.
			final int line = heigth - mSize * R;
			// The divisor is kept at least 1, so a single dot does not divide by zero.
			int space = line / (mSize - 1 <= 0 ? 1 : mSize - 1);
			for (int i = 0; i < mSize; i++) {
				int y = i * (R + space) + mRadius;
				if (i == 0) {
					y += 4;
				}
				if (i == mSize - 1) {
					y += 2;
				}
				// The first dot within tolerance wins, so where neighbouring zones overlap, the
				// lower index is chosen.
				if (Math.abs(y - pointY) < (R * 2.5f)) {
					mPos = i;
					mOnDotClickedListener.onDotClicked(i, (int)pointX, y);
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = 0;

		// STYLE_DOT is a row as wide as all diameters plus gaps and padding; for example 5 dots of
		// radius 4 with spacing 6 need 64 pixels. The image styles are one diameter wide.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			if (style == STYLE_DOT) {
				result = mSize * mRadius * 2 + (mSize - 1) * mSpacing;
			} else {
				result = mRadius * 2;
			}
			result += getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = 0;

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// The image styles stack the dots vertically: count times diameter plus one spacing,
			// without padding.
			if (style == STYLE_DOT) {
				result = mRadius * 2 + getPaddingTop() + getPaddingBottom();
			} else {
				result = mSize * mRadius * 2 + mSpacing;
			}
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Negative sizes are ignored. Layout is requested because the measured size depends on the
	 * count.
	 */
	public void setSize(int size) {
		if (size >= 0) {
			mSize = size;
			mPos = 0;

			requestLayout();
			invalidate();
		}
	}

	/**
	 * Positions outside 0..mSize-1 are ignored, so setSize must come first.
	 */
	public void setCurrentPos(int pos) {
		if ((pos >= 0) && (pos < mSize)) {
			mPos = pos;

			invalidate();
		}
	}

	public int getCurrentPosition() {
		return mPos;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mSize <= 0) {
			return;
		}
		switch (style) {
		case STYLE_DOT:
			drawDot(canvas);
			break;
		case STYLE_DOT_IMAGE:
			drawDotImage(canvas);
			break;
		case STYLE_DOT_IMAGE_NOTE:
			drawImageDot(canvas);
			break;
		}

	}

	/**
	 * Works like drawDot, but draws bitmaps placed by their top-left corner at each computed
	 * point. A view taller than wide swaps width and height, so the spacing runs along the long
	 * axis, and x and y are swapped back per item.
	 */
	private void drawImageDot(Canvas canvas) {
		int heigth = getHeight();
		int width = getWidth();
		boolean isHorizontal = width > heigth;
		if (!isHorizontal) {
			int temp = heigth;
			heigth = width;
			width = temp;
		}
		// Total run length. The next lines centre it by offsetting every position by half the
		// spare length.
		int w = mSize * mRadius * 2 + (mSize - 1) * mSpacing;
		int y = heigth / 2;

		final int rawY = y;

		int off = width / 2 - w / 2;

		for (int i = 0; i < mSize; i++) {
			int x = i * (mRadius * 2 + mSpacing) + mRadius + off;

			if (!isHorizontal) {
				y = x;
				x = rawY;
			}
			// x偏移大
			if ((x + mRadius < 0) || (x > (width + mRadius))) {
				// 超出屏幕不绘制
				continue;
			}
			if (i == mPos) {
				canvas.drawBitmap(mCurrentBitmap, x, y, null);
			} else {
				canvas.drawBitmap(mBitmap, x, y, null);
			}
		}
	}

	/**
	 * Spreads the bitmaps over the whole long axis instead of packing them. The line runs along
	 * the centre from one diameter in to one radius short of the far end.
	 */
	private void drawDotImage(Canvas canvas) {
		int heigth = getHeight();
		int width = getWidth();
		boolean isVertical = width < heigth;
		if (!isVertical) {
			int temp = heigth;
			heigth = width;
			width = temp;
			canvas.drawLine(mRadius * 2, width / 2, heigth - mRadius,
					width / 2, mPaint);
		} else {
			canvas.drawLine(width / 2, mRadius * 2, width / 2, heigth
					- mRadius, mPaint);
		}

		int line = heigth - mSize * mRadius * 2;
		int space = line / (mSize - 1 <= 0 ? 1 : mSize - 1);
		int x = width / 2 - mRadius;

		final int rawX = x;
		for (int i = 0; i < mSize; i++) {
			int y = i * (mRadius * 2 + space) + mRadius;
			// The last item is pulled back by a radius, so its top edge sits about one diameter
			// from the end and the bitmap ends at the edge.
			if (i == (mSize - 1)) {
				y -= mRadius;
			}
			if (!isVertical) {
				x = y;
				y = rawX;
			}
			// y偏移大
			if ((y + mRadius < 0) || (y > (heigth + mRadius))) {
				// 超出屏幕不绘制
				continue;
			}
			if (i == mPos) {
				canvas.drawBitmap(mCurrentBitmap, x, y, null);
			} else {
				canvas.drawBitmap(mBitmap, x, y, null);
			}
		}
	}

	/**
	 * For width 100 with 5 dots of radius 4 and spacing 6: w=64, off=18, and the circle centres
	 * are 22, 36, 50, 64 and 78, symmetric about 50.
	 */
	private void drawDot(Canvas canvas) {
		int heigth = getHeight();
		int width = getWidth();
		boolean isHorizontal = width > heigth;
		if (!isHorizontal) {
			int temp = heigth;
			heigth = width;
			width = temp;
		}
		int w = mSize * mRadius * 2 + (mSize - 1) * mSpacing;
		int y = heigth / 2;

		final int rawY = y;

		int off = width / 2 - w / 2;

		for (int i = 0; i < mSize; i++) {
			int x = i * (mRadius * 2 + mSpacing) + mRadius + off;

			if (!isHorizontal) {
				y = x;
				x = rawY;
			}
			// x偏移大
			if ((x + mRadius < 0) || (x > (width + mRadius))) {
				// 超出屏幕不绘制
				continue;
			}
			if (i == mPos) {
				canvas.drawCircle(x, y, mRadius, mCurrentPaint);
			} else {
				canvas.drawCircle(x, y, mRadius, mPaint);
			}
		}
	}
	
	public interface OnDotClickedListener{
		/**
		 * index is the tapped dot, x is the tap position, and y is the computed centre of that
		 * dot.
		 */
		public void onDotClicked(int index, int x, int y);
	}
}
