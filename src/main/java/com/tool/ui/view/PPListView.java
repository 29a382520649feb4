/*
 * A ListView that also drags a separate root view vertically once the list has reached its last
 * item, moving it by offsetting its top and bottom between 0 and its original bottom. A wrapping
 * scroll listener sets mEnableScroll when the last item is visible and fires the drag callbacks. A
 * wrapping touch listener sends touches to excuteOnTouchEvent, which moves the root on each MOVE
 * and, on release, animates it to the nearer end using a Scroller driven by a posted Runnable.
 * setRootView must be called before any touch has an effect.
 */
package com.tool.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;

public class PPListView extends ListView {

	private GestureDetector mGestureDetector;// 手势判定
	private OnLayerAppearListener mOnLayerAppearListener;
	private OnDragListener mOnDragListener;
	/**
	 * The view being moved, whose bottom stays between 0 and mOriginalBottom; stopScroll and the
	 * scroll methods read it directly.
	 */
	private View mRoot;

	private boolean mIsInterceptHeaderTouchEvent;
	/**
	 * Installed as the list's real scroll listener; a listener passed to setOnScrollListener is
	 * only forwarded to from here.
	 */
	private MyOnScrollListener listener;

	public PPListView(Context context) {
		super(context);
		init();
	}

	public interface OnLayerAppearListener {
		void onLayerAppear(int percent);
	}

	public PPListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PPListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mIsPulling = false;
		mIsPushing = false;
		mOuterEnableScroll = true;
		// Passing null installs the wrapping scroll listener with no inner listener, so
		// mEnableScroll is tracked from the start.
		setOnScrollListener(null);
		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {

					/**
					 * 滚动事件的判定，Y上的移动超过X上的移动
					 */
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// True means the gesture is mostly vertical; onInterceptTouchEvent returns
						// this for header touches, which takes the stream from the header's
						// children.
						return Math.abs(distanceY) > Math.abs(distanceX);
					}

					/**
					 * 快速移动事件的判定，Y上的移动超过X上的移动
					 */
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return Math.abs(velocityY) > Math.abs(velocityX);
					}

				});

		mScroller = new Scroller(getContext());
		mIsInterceptHeaderTouchEvent = false;
	}

	private Scroller mScroller;
	/**
	 * Raw Y of the previous event, so each MOVE applies only the change since the last one.
	 */
	private int mStartPoint;
	private final int duration = 300;

	/**
	 * 是否允许扩展区显示
	 */
	private boolean mOuterEnableScroll;

	/**
	 * 是否允许滚动
	 */
	private boolean mEnableScroll;

	/**
	 * 界面滑动的原坐标值，则原坐标相当于list布局的getBottom的值
	 */
	private int mOriginalBottom;

	/**
	 * 边界滚动事件
	 */
	protected boolean excuteOnTouchEvent(MotionEvent ev) {
		boolean result = false;
		// Masking drops the pointer index so that multi-touch actions match the cases below.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// 停止所有滚动
			stopScroll();
			mStartPoint = (int) ev.getRawY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Resetting the reference when a second finger lands keeps the gap between the two
			// fingers from being applied as a jump.
			mStartPoint = (int) ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mEnableScroll) {

				int everyPoint = (int) ev.getRawY();
				// For example, raw Y going from 500 to 460 gives scrollDistance(-40), moving the
				// root up by 40 pixels.
				scrollDistance(everyPoint - mStartPoint);
				mStartPoint = everyPoint;
				result = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mEnableScroll) {
				mEnableScroll = false;
				// With a root height of 800, a bottom of 500 is above 400, so it settles at the
				// original bottom; a bottom of 300 settles at the top.
				if (mRoot.getBottom() > mRoot.getHeight() / 2) {
					scrollToBottom();
				} else {
					scrollToTop();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return result;
	}

	private void invokeLayerAppearListener(int scrollY) {
		if (mOnLayerAppearListener != null) {
			// 根据滑动的距离来判定滚出的比例，相当于滚出高的的百分比
			mOnLayerAppearListener.onLayerAppear((int) Math
					.abs(scrollY * 100f / getHeight()));
		}
	}

	/**
	 * 设置是否要拦截头部控件的滑动
	 */
	public void setInterceptHeaderTouchEvent(boolean intercept) {
		this.mIsInterceptHeaderTouchEvent = intercept;
	}

	public void enableScroll(boolean able) {
		mOuterEnableScroll = able;
	}

	public void stopScroll() {
		removeCallbacks(mScrollRunnable);
		mScroller.forceFinished(true);
		// This snaps the root straight to the nearer end without animating, so a new drag starts
		// from a rest position.
		int currentY = mRoot.getBottom();
		if (currentY > mOriginalBottom / 2)
			scrollDistance(mOriginalBottom - currentY);
		else
			scrollDistance(0 - currentY);
	}

	public void startScroll(int startY, int endY) {
		mScrollY = startY;
		// mScrollY holds the last applied Y so that the Runnable can apply only the change between
		// ticks.
		mScroller.startScroll(0, startY, 0, endY - startY, duration);
		post(mScrollRunnable);
	}

	public void scrollToBottom() {
		startScroll(mRoot.getBottom(), mOriginalBottom);
	}

	public void scrollToTop() {
		startScroll(mRoot.getBottom(), 0);
	}

	private int mScrollY = 0;
	private int mPercent = 0;

	public void scrollDistance(int distance) {
		int bottom = mRoot.getBottom();
		int scrollDistance = distance;
		// Clamping: with bottom 100 and distance -150 the move becomes -100, landing at 0; the
		// upper limit likewise stops at mOriginalBottom.
		if (bottom + distance < 0) {
			scrollDistance = 0 - bottom;
		}
		if (bottom + distance > mOriginalBottom) {
			scrollDistance = mOriginalBottom - bottom;
		}
		/* 实际滚动的距离 */
		int currScrollY = mOriginalBottom - bottom;
		mRoot.offsetTopAndBottom(scrollDistance);
		// mPercent holds the last reported hidden amount in pixels and suppresses repeat callbacks
		// for the same value.
		if (mPercent != currScrollY) {
			invokeLayerAppearListener(mOriginalBottom - bottom);
			mPercent = currScrollY;
		}
		mRoot.postInvalidate();
	}
	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// Removing any queued copy first keeps a single chain running, reposted every 20 ms
			// until the Scroller reports it has finished.
			removeCallbacks(mScrollRunnable);
			if (mScroller.computeScrollOffset()) {
				scrollDistance(mScroller.getCurrY() - mScrollY);
				mScrollY = mScroller.getCurrY();
				postDelayed(mScrollRunnable, 20);
			}
		}
	};

	private MyOnTouchListener mOnTouchListener;

	public void setRootView(View root, OnLayerAppearListener l) {
		this.mRoot = root;
		this.mOnLayerAppearListener = l;
		// Passing null installs the touch wrapper and also clears any inner touch listener given
		// earlier.
		setOnTouchListener(null);
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// The wrapper is created and registered once; later calls only swap the inner listener it
		// forwards to.
		if (mOnTouchListener == null) {
			mOnTouchListener = new MyOnTouchListener();
			super.setOnTouchListener(mOnTouchListener);
		}
		mOnTouchListener.setOnTouchListener(l);
	}

	private class MyOnTouchListener implements OnTouchListener {
		private OnTouchListener listener;

		public void setOnTouchListener(OnTouchListener l) {
			listener = l;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			// The adapter must be set, because getAdapter() is dereferenced whenever a root is set
			// and scrolling is enabled.
			if (mRoot != null && mOuterEnableScroll && !getAdapter().isEmpty()) {
				if (mEnableScroll) {
					// The first eligible touch records the root's current bottom as the resting
					// position.
					if (mOriginalBottom == 0) {
						mOriginalBottom = mRoot.getBottom();
					}
					// The event counts as consumed while the root sits above its original
					// position.
					if (mOriginalBottom > mRoot.getBottom()) {
						result = true;
					} else {
						result = false;
					}
					result |= excuteOnTouchEvent(event);
				}
			}

			if (listener != null) {
				// The inner listener always runs, and its result is ORed in.
				result |= listener.onTouch(v, event);
			}
			return result;
		}
	}

	public interface OnDragListener {
		public void onPush();

		public void onPull();
	}

	public void setOnDragListener(OnDragListener listener) {
		mOnDragListener = listener;
	}

	private boolean mIsPushing;
	private boolean mIsPulling;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 如果设置了对header的滑动是有效的，则判断是否点击了header
		if (mIsInterceptHeaderTouchEvent) {
			int headerViewCount = getHeaderViewsCount();
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			// pointToPosition gives -1 for a point over no row, which this test also treats as
			// header.
			if (headerViewCount > position) {
				/* 判断头部区域内的滑动 */
				return mGestureDetector.onTouchEvent(ev);
			} else {
				return super.onInterceptTouchEvent(ev);
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		if (listener == null) {
			listener = new MyOnScrollListener(l);
		} else {
			listener.setOnScrollListener(l);
		}

		super.setOnScrollListener(listener);
	}

	private class MyOnScrollListener implements OnScrollListener {
		private OnScrollListener listener;

		public MyOnScrollListener(OnScrollListener l) {
			listener = l;
		}

		public void setOnScrollListener(OnScrollListener l) {
			listener = l;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (listener != null) {
				listener.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// This is recomputed on every state change, so dragging the root is allowed only while
			// the last item is visible.
			mEnableScroll = view.getLastVisiblePosition() == view.getCount() - 1;
			/* 滑动停止在头部或尾部时通知拖拽监听 */
			if (mOnDragListener != null) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// The flags block repeated callbacks until onPullComplete or onPushComplete
					// clears them. The top is checked first, so a list that fits on screen only
					// fires onPull.
					if (!mIsPulling && !mIsPushing) {
						if (view.getFirstVisiblePosition() == 0) {
							mIsPulling = true;
							mOnDragListener.onPull();
						} else if (view.getLastVisiblePosition() == view
								.getCount() - 1) {
							mIsPushing = true;
							mOnDragListener.onPush();
						}
					}
				}
			}

			if (listener != null) {
				listener.onScrollStateChanged(view, scrollState);
			}
		}
	}

	/**
	 * It must be called after handling onPull before another onPull can fire.
	 */
	public void onPullComplete() {
		mIsPulling = false;
	}

	public void onPushComplete() {
		mIsPushing = false;
	}
}
