/*
 * Lays a content layer over a menu layer and slides the content sideways to reveal the menu. All
 * state rests on mOffset. setOffset moves the content by the difference from its current left,
 * shows the menu layer only while the offset is nonzero, and triggers dispatchDraw to paint the
 * fade and the shadow. switchTo either jumps to its target or drives a Scroller from a runnable
 * posted on every animation frame; when it settles it calls the opened or closed listener. Touches
 * are taken from the children only for a horizontal drag past the touch slop in an allowed
 * direction, or for a tap on the content while the menu is open.
 */
package com.tool.ui.sidebar;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 侧边栏<BR>
 * 菜单(behind)在下层，界面内容(above)在上层；打开时内容滑开，露出菜单。
 * 用attachToActivity把Activity的内容放进来，用setMenu设置菜单。
 * 滑动开启时(setSlidingEnabled)可以拖动内容打开/关闭菜单，菜单打开时点一下内容区就收起。
 */
public class SideBar extends FrameLayout {

	/** 菜单在左边 */
	public static final int LEFT = 0;
	/** 菜单在右边 */
	public static final int RIGHT = 1;
	/** 关闭时在内容区任何地方拖动都可以打开菜单 */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** 滑动整个窗口(包括标题栏) */
	public static final int SLIDING_WINDOW = 0;
	/** 只滑动内容区 */
	public static final int SLIDING_CONTENT = 1;

	/** 动画时长 */
	private static final int SCROLL_DURATION = 250;
	/** 内容边缘阴影的颜色 */
	private static final int SHADOW_COLOR = 0x44000000;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Scroller mScroller;
	private final Paint mPaint = new Paint();
	private final int mTouchSlop;

	private int mMode = LEFT;
	private int mTouchModeAbove;
	private float mFadeDegree;
	private int mShadowWidth;
	private int mBehindOffset;
	private boolean mSlidingEnabled = true;
	private boolean mMenuShowing;
	/** 内容当前的水平位移：0为关闭，菜单宽度(右边菜单为负)为打开 */
	private int mOffset;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	/**
	 * mDownX and mDownY hold the ACTION_DOWN point used for the slop test. mLastX holds the
	 * previous x, so each move shifts the offset by its own delta.
	 */
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;

	/**
	 * On each frame this applies the scroller's current x and reposts itself until the scroll
	 * finishes. It then calls completeScroll once.
	 */
	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				setOffset(mScroller.getCurrX());
			}
			if (mScroller.isFinished()) {
				completeScroll();
			} else {
				ViewCompat.postOnAnimation(SideBar.this, this);
			}
		}
	};

	public SideBar(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The menu starts hidden because at offset 0 the content covers it completely.
		mBehind.setVisibility(View.INVISIBLE);
		mScroller = new Scroller(context);
		// The minimum movement, in pixels, before a touch counts as a drag.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 菜单的位置：LEFT或RIGHT
	 */
	public void setMode(int mode) {
		mMode = mode;
		updateBehindParams();
	}

	/**
	 * 关闭时内容区的拖动方式；TOUCHMODE_FULLSCREEN以外的值：关闭时拖动内容不会打开菜单
	 */
	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/**
	 * 菜单露出时盖在菜单上的黑色程度(0-1)，菜单完全打开时为0
	 */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	/**
	 * 菜单打开时内容仍露出的宽度；菜单宽度 = 侧边栏宽度 - 这个值
	 */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		updateBehindParams();
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 把Activity的内容(SLIDING_CONTENT)或整个窗口(SLIDING_WINDOW)移到侧边栏的上层，侧边栏放在原来的位置
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = slideStyle == SLIDING_WINDOW ? (ViewGroup) activity.getWindow().getDecorView()
				: (ViewGroup) activity.findViewById(android.R.id.content);
		// Only the parent's first child is moved into the content layer. This view then takes its
		// place and fills the parent.
		View content = parent.getChildAt(0);
		parent.removeView(content);
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mAbove.addView(content);
		// The content gets the window background so the menu does not show through it while sliding.
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		mAbove.setBackgroundResource(a.getResourceId(0, 0));
		a.recycle();
	}

	/**
	 * 是否允许拖动打开/关闭菜单；showMenu/showContent不受影响
	 */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void showMenu(boolean animate) {
		switchTo(true, animate);
	}

	public void showContent(boolean animate) {
		switchTo(false, animate);
	}

	public void showContent() {
		showContent(true);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	private int getMenuWidth() {
		// For example, a width of 1080 and a behind offset of 200 give 880. The value is clamped
		// at 0 before the first layout, while the width is still 0.
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private int getOpenedOffset() {
		return mMode == LEFT ? getMenuWidth() : -getMenuWidth();
	}

	private void updateBehindParams() {
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		// A LEFT menu gets a right margin equal to the behind offset. With an offset of 200 on a
		// 1080 width, it spans 0 to 880, which is exactly the area the content uncovers.
		lp.leftMargin = mMode == LEFT ? 0 : mBehindOffset;
		lp.rightMargin = mMode == LEFT ? mBehindOffset : 0;
		mBehind.setLayoutParams(lp);
	}

	private void switchTo(boolean menu, boolean animate) {
		int target = menu ? getOpenedOffset() : 0;
		// Returns early only when the state already matches and nothing is animating. A running
		// animation is replaced even if it heads to the same target.
		if (menu == mMenuShowing && mOffset == target && mScroller.isFinished()) {
			return;
		}
		// The new state is recorded before any animation, so isMenuShowing and the touch code see
		// the target at once.
		mMenuShowing = menu;
		mScroller.abortAnimation();
		removeCallbacks(mScrollRunnable);
		// Without animation, or when already at the target, the offset is applied and the listener
		// fires synchronously.
		if (animate && mOffset != target) {
			mScroller.startScroll(mOffset, 0, target - mOffset, 0, SCROLL_DURATION);
			ViewCompat.postOnAnimation(this, mScrollRunnable);
		} else {
			setOffset(target);
			completeScroll();
		}
	}

	private void completeScroll() {
		if (mMenuShowing) {
			if (mOpenedListener != null)
				mOpenedListener.onOpened();
		} else {
			if (mClosedListener != null)
				mClosedListener.onClosed();
		}
	}

	private void setOffset(int offset) {
		mOffset = offset;
		// offsetLeftAndRight takes a delta. For example, a content left of 300 and an offset of
		// 880 move it by 580.
		mAbove.offsetLeftAndRight(offset - mAbove.getLeft());
		mBehind.setVisibility(offset == 0 ? View.INVISIBLE : View.VISIBLE);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A layout pass puts the content back at 0, so it is moved to the current offset again.
		mAbove.offsetLeftAndRight(mOffset - mAbove.getLeft());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The open offset depends on the width, so it is set again once the width is known.
		if (mScroller.isFinished()) {
			setOffset(mMenuShowing ? getOpenedOffset() : 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mOffset == 0) {
			return;
		}
		// The part of the menu that shows is darkened by the fade degree until the menu is fully
		// open, and a shadow strip is drawn next to the content's edge.
		int edge = mOffset > 0 ? mOffset : getWidth() + mOffset;
		int menuWidth = getMenuWidth();
		float percentOpen = menuWidth > 0 ? Math.min(1f, Math.abs(mOffset) / (float) menuWidth) : 1f;
		// For example, fade degree 0.4 with the menu half open (440 of 880) gives an alpha of 0.4
		// × 0.5 × 255 = 51. At fully open the alpha is 0.
		mPaint.setColor(Color.argb((int) (mFadeDegree * (1 - percentOpen) * 255), 0, 0, 0));
		if (mOffset > 0) {
			canvas.drawRect(0, 0, edge, getHeight(), mPaint);
		} else {
			canvas.drawRect(edge, 0, getWidth(), getHeight(), mPaint);
		}
		mPaint.setColor(SHADOW_COLOR);
		if (mOffset > 0) {
			// The shadow strip lies just outside the content edge, on the menu side.
			canvas.drawRect(edge - mShadowWidth, 0, edge, getHeight(), mPaint);
		} else {
			canvas.drawRect(edge, 0, edge + mShadowWidth, getHeight(), mPaint);
		}
	}

	/**
	 * 是否点在露出的内容区上
	 */
	private boolean isOnContent(float x) {
		// For example, an offset of 880 makes x >= 880 count as content. An offset of -880 on a
		// 1080 width makes x < 200 count as content.
		return mOffset > 0 ? x >= mOffset : x < getWidth() + mOffset;
	}

	/**
	 * 水平移动超过touch slop，且方向是打开(关闭时)或关闭(打开时)菜单
	 */
	private boolean canStartDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		// With a slop of 16, a move of dx 20 and dy 5 passes. A move of dx 20 and dy 30 is treated
		// as vertical and does not start a drag.
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		boolean toOpen = mMode == LEFT ? dx > 0 : dx < 0;
		// While the menu is open, only a closing drag is allowed. While it is closed, an opening
		// drag is allowed only in TOUCHMODE_FULLSCREEN.
		return mMenuShowing ? !toOpen : toOpen && mTouchModeAbove == TOUCHMODE_FULLSCREEN;
	}

	private void startTouch(MotionEvent ev) {
		mDownX = mLastX = ev.getX();
		mDownY = ev.getY();
		mDragging = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			// While the menu is open the content does not get touches; a tap on it closes the menu.
			return mMenuShowing && isOnContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && canStartDrag(ev)) {
				mDragging = true;
				// mLastX is reset to the point where the drag starts, so the distance covered
				// within the slop is not added as a jump.
				mLastX = ev.getX();
			}
			return mDragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			// Returning true on ACTION_DOWN claims the gesture, so the later move and up events
			// come to this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && canStartDrag(ev)) {
				mDragging = true;
			}
			if (mDragging) {
				mScroller.abortAnimation();
				removeCallbacks(mScrollRunnable);
				int opened = getOpenedOffset();
				// The offset follows the finger by the delta since the last event, clamped between
				// closed and open. For example, an open offset of 880, a current offset of 800 and
				// a move of +120 give 880.
				int offset = mOffset + (int) (ev.getX() - mLastX);
				setOffset(opened > 0 ? Math.max(0, Math.min(opened, offset)) : Math.min(0, Math.max(opened, offset)));
			}
			mLastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// Released past half of the menu width it opens, otherwise it closes.
				mDragging = false;
				// For example, with a menu width of 880, releasing at 500 opens the menu (500 >
				// 440) and releasing at 300 closes it.
				switchTo(Math.abs(mOffset) > getMenuWidth() / 2, true);
			} else if (mMenuShowing && ev.getAction() == MotionEvent.ACTION_UP) {
				showContent(true);
			}
			return true;
		}
		return true;
	}
}
