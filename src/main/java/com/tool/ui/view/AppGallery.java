/*
 * Horizontal row that holds one child per adapter item, scrolls by drag and fling, and snaps the
 * current item to the horizontal centre. Touches go to `processScroll` for dragging and velocity,
 * and to a GestureDetector for taps and long presses. A release or fling calls
 * `scrollToCenter(true)`, which drives a Scroller through `mRunnable`, reposted each frame. Each
 * `scrollTo` clamps and damps the offset through `getCurrentScrollX`, then makes the child under
 * the view's centre current and tells the `OnItemListener`. Children are built from the adapter on
 * the first layout that finds none, and are rebuilt whenever the adapter's observer fires.
 */
package com.tool.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class AppGallery extends LinearLayout implements GestureDetector.OnGestureListener {
	private Adapter mAdapter;
	private GestureDetector mGestureDetector;
	/** 分割线宽度*/
	private int mSpace; 
	/**边缘淡化*/
	private int mFadeLength;
	/**是否启用边缘淡化*/
	private boolean mFadeable;		
	/**每项宽度*/
	private int mItemViewWidth;   
	/**当前选中的位置*/
	private int mCurruntPosition; 
	
	/**
	 * True while a centring snap runs. It stops scrollTo from changing the current item and tells
	 * mRunnable that the snap is already underway.
	 */
	private boolean mAjustCurrentItem2ScreenCenter = false;
    private boolean mIsBeingDragged;
    private int mActivePointerId      = INVALID_POINTER;
    private float mLastMotionX;
    
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
	/**
	 * Last clamped scroll offset. getCurrentScrollX measures each drag step from it to damp
	 * overscroll.
	 */
	private int mPrveScrollX = 0;
	/**
	 * Direction of the last drag, fling or snap, used to decide edge damping. moveToLeft means
	 * scrollX is decreasing.
	 */
	private boolean moveToLeft = false;
	private boolean movToRight = false;
    
	private VelocityTracker mVelocityTracker;
	private OnItemListener  mOnItemListener;
	private static final int INVALID_POINTER = -1;
	private Scroller mScroller;
	public AppGallery(Context context) {
		super(context);
		initView();
	}
	
	public AppGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private Runnable mRunnable;
	private void initView() {
		final Context context = getContext();
		mScroller  = new Scroller(context);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop         = configuration.getScaledTouchSlop();
		mMinimumVelocity   = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity   = configuration.getScaledMaximumFlingVelocity();
		mSpace             = 5;
		mFadeLength        = 0;
		mFadeable          = true;
		// −1 means no current item yet; scrollToCenter clamps it to 0.
		mCurruntPosition   = -1;
		setOrientation(HORIZONTAL);
		// Used only for taps and long presses; its onScroll and onFling return false because
		// processScroll handles movement.
		mGestureDetector   = new GestureDetector(this);
		
		// Each frame moves to the Scroller's next position and posts itself again. When the
		// Scroller finishes, it starts a centring snap if none is marked, otherwise it clears the
		// snap flag.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				Scroller scroller = mScroller;
				if (scroller.computeScrollOffset()) {
	                scrollTo(scroller.getCurrX(), scroller.getCurrY());
	                post(this);
	            } else if (!mAjustCurrentItem2ScreenCenter){
	            	scrollToCenter(true);
	            } else {
	            	mAjustCurrentItem2ScreenCenter = false;
	            }
			}
		};
	}
	
	public void setSpacing(int space) {
		mSpace = space;
	}
	
	public void setFadeable(boolean fadeable) {
		mFadeable = fadeable;
	}
	
	public void setFadeLength(int fadeLength) {
		mFadeLength = fadeLength;
	}
	
	/**
	 * Out-of-range positions and the current position are ignored, including every call made
	 * before children exist. A valid change jumps without animation.
	 */
	public void setSelection(int position) {
		if (position>=0 && position<getChildCount() 
		&& position != mCurruntPosition) {
			mCurruntPosition = position;
			scrollToCenter(false);
		}
	}
	
	/**
	 * Moves the data observer from the old adapter to the new one, so that later data changes
	 * rebuild the children.
	 */
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(observer);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(observer);
		}
	}
	
	public void setOnItemListener(OnItemListener listener) {
		mOnItemListener = listener;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		// Clamps and damps the offset before applying it.
		x = getCurrentScrollX(x);
		super.scrollTo(x, y);
		final int currentPosition = mCurruntPosition;
		// The child whose bounds strictly contain the view's centre becomes current. For example,
		// width 500 and scroll 300 put the centre at 550, inside the child spanning 525..625,
		// which is index 5 with 100 px items and spacing 5. A centre on an edge or in a gap
		// changes nothing.
		int centerScrollX = x+getWidth()/2;
		for (int i=0;i<getChildCount() && !mAjustCurrentItem2ScreenCenter;i++) {
			View     child = getChildAt(i);
			int leftScrollX  = child.getLeft();
			int rightScrollX = child.getRight();
			if (centerScrollX<rightScrollX 
			&&  centerScrollX>leftScrollX  && i != currentPosition) {
				mCurruntPosition = i;
				if (mOnItemListener != null) {
					mOnItemListener.onItemSelected(mAdapter, child, mCurruntPosition);
				}
				break;
			}
		}
	}
	
	/**
	 * Re-binds and repositions the children around firstVisibleItem. Each existing child is passed
	 * to the adapter as convertView and laid out from firstVisibleItem up to, but not including,
	 * lastVisibleItem. mItemViewWidth must be non-zero or the division throws ArithmeticException.
	 */
	protected void onRefreshView(int firstVisibleItem) {
		int lastVisibleItem = firstVisibleItem;
		// Number of slots the width can show: width 500 with 100 px items gives 5 + 1 = 6, and
		// width 550 gives 5 + 2 = 7.
		int count  = getWidth()/mItemViewWidth+(getWidth()%mItemViewWidth==0 ? 1 : 2);
		int offset = count%2==0 ? 1 :2;
		firstVisibleItem -= count/2+(firstVisibleItem<mCurruntPosition ? offset : 0);
		firstVisibleItem  = (firstVisibleItem<0 ? 0 : firstVisibleItem);
		lastVisibleItem  += count/2+(lastVisibleItem<mCurruntPosition ? 0 : offset);
		lastVisibleItem   = (lastVisibleItem>=getChildCount() ? getChildCount()-1 : lastVisibleItem);
		int left  = getLeft()+getPaddingLeft()+(mItemViewWidth+mSpace)*firstVisibleItem-mSpace;
		for (int i=firstVisibleItem;i<lastVisibleItem;i++) {
			View child    = mAdapter.getView(i, getChildAt(i), null);
			int right     = left + child.getWidth();
			child.layout(left, child.getTop(), right, child.getBottom());
			left     += child.getWidth()+mSpace;
		}
	}
	
	/**
	 * Bounds widen by half the first child's width. Dragging past the first item leftward, or past
	 * the last item rightward, moves only a third as far: from 0, a target of 30 becomes 10. The
	 * result is then clamped and stored.
	 */
	protected int getCurrentScrollX(int x) {
		int targetX    = x;
		int offset     = getChildCount()>0 ? getChildAt(0).getWidth()/2 : 0;
		int rightBound = getScrollRightBoundary()+offset;
		int leftBound  = getScrollLeftBoundary()-offset;
		int detax      = targetX-mPrveScrollX;
		if (mIsBeingDragged && ((moveToLeft && mCurruntPosition==0) 
		|| (movToRight && mCurruntPosition==getChildCount()-1))) {
			detax/=3;
			targetX     = mPrveScrollX+detax;
		}
		if (targetX<leftBound)  {
			targetX = leftBound;
		}
		if (targetX>rightBound) {
			targetX = rightBound;
		}
		
		mPrveScrollX = targetX;
		return targetX;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Builds the children once, when none exist. Each child is measured unconstrained, its
		// measured size is fixed into its LayoutParams, and a right margin of mSpace is added.
		// mItemViewWidth comes from the last child, so every item is taken to share that width.
		if (getChildCount()<=0 && mAdapter != null) {
			View child = null;
			for (int i=0;i<mAdapter.getCount();i++) {
				child = mAdapter.getView(i, null, null);
				child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
							  MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				int childWidthSpec  = getChildMeasureSpec(0, mSpace, params.width);
				int childHeightSpec = getChildMeasureSpec(0, mSpace, params.height);
				child.measure(childWidthSpec, childHeightSpec);
				params.width  = child.getMeasuredWidth();
				params.height = child.getMeasuredHeight();
				params.setMargins(0, 0, mSpace, 0);
				child.setLayoutParams(params);
				addView(child, i);
			}
			if (child != null) {
				mItemViewWidth = child.getMeasuredWidth();
			}
		}
		// Re-centres on every layout and resyncs mPrveScrollX, so the next damping step measures
		// from the real offset.
		scrollToCenter(false);
		mPrveScrollX = getScrollX();
	}
	
	private DataSetObserver observer = new DataSetObserver() {
		public void onChanged() {
			super.onChanged();
			onDataSetChanged();
		};
		
		public void onInvalidated() {
			super.onInvalidated();
			onDataSetChanged();
		};
	};
	
	/**
	 * Repeats the onLayout build after removing every child. mCurruntPosition is kept, and
	 * scrollToCenter clamps it to the new count.
	 */
	private void onDataSetChanged() {
		if (getChildCount()>0) {
			removeAllViews();
		}
		if (getChildCount()<=0 && mAdapter != null) {
			View child = null;
			for (int i=0;i<mAdapter.getCount();i++) {
				child = mAdapter.getView(i, null, null);
				child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
							  MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				int childWidthSpec  = getChildMeasureSpec(0, mSpace, params.width);
				int childHeightSpec = getChildMeasureSpec(0, mSpace, params.height);
				child.measure(childWidthSpec, childHeightSpec);
				params.width  = child.getMeasuredWidth();
				params.height = child.getMeasuredHeight();
				params.setMargins(0, 0, mSpace, 0);
				child.setLayoutParams(params);
				addView(child, i);
			}
			if (child != null) {
				mItemViewWidth = child.getMeasuredWidth();
			}
		}
		scrollToCenter(false);
		mPrveScrollX = getScrollX();
	}
	
	protected void scrollToCenter(boolean animate) {
		int  currentPosition = mCurruntPosition; 
		currentPosition = currentPosition<0 ? 0 : currentPosition;
		currentPosition = (currentPosition>=getChildCount() ? getChildCount()-1 : currentPosition);
		int  nearScrollX    = getCenterScrollXByPosition(currentPosition);
		if (animate) {
			// Cancels any running scroll and any queued frame before starting a fresh snap that
			// uses the Scroller's default duration.
			mScroller.forceFinished(true);
			removeCallbacks(mRunnable);
			mAjustCurrentItem2ScreenCenter = true;
			int scrollX       = getScrollX();
			moveToLeft = nearScrollX<scrollX;
			movToRight = !moveToLeft;
			mScroller.startScroll(scrollX, 0, nearScrollX-scrollX, 0);
			post(mRunnable);
		} else {
			scrollTo(nearScrollX, 0);
		}
	}
	
	protected int getScrollRightBoundary() {
		int rightScrollX = 0;
		if (mAdapter == null) {
			rightScrollX = getWidth();
		} else {
			// Right limit example: 100 px items, spacing 5, 10 children, fading on, fade 0, no
			// padding and width 500 give (105 × 10.5) − 500/2 = 852.
			float childCount = (getChildCount()+(mFadeable ? 0.5f : 0.f));
			int fadeWidth = (mFadeable ? mFadeLength : 0);
			rightScrollX     = (int)((mItemViewWidth+mSpace)*childCount+
			getPaddingLeft()+getPaddingRight())+fadeWidth-getWidth()/2;
		}
		return rightScrollX;
	}
	
	protected int getScrollLeftBoundary() {
		// Scrolling may go half the view width before the padding; with fading on, also half an
		// item plus the fade length. For example, width 500 and 105/2 + 0 = 52 give −302.
		int leftScrollX   = mFadeable ? (mItemViewWidth+mSpace)/2+mFadeLength : 0;
		int leftScrollMax = getPaddingLeft()-leftScrollX-getWidth()/2;
		return leftScrollMax;
	}

	/**
	 * Returns the first child whose bounds strictly contain x, or 0 if no child does.
	 */
	protected int getPositionByX(int x) {
		int position = 0;
		for (int i=0;i<getChildCount();i++) {
			View child  = getChildAt(i);
			if (x>child.getLeft() && x<child.getRight()) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	protected int getCenterScrollXByPosition(int position) {
		position = position<0 ? 0 : position;
		position = (position>getChildCount()-1 ? getChildCount()-1 : position);
		int fullWidth = mItemViewWidth+mSpace;
		// Example: position 2, a 105 px step and width 500 give round(262.5 − 252) = 11. The
		// view's centre then sits at 261, in the middle of the item spanning 210..310.
		int center    = Math.round((position+0.5f)*fullWidth-(getWidth()+mSpace)/2);
		return center;
	}
	/**
	 * vX, 速度绝对值大于mMinimumVelocity时调用之
	 */
	public void fling(int vX) {
		if (mScroller.isFinished()) {
			mScroller.forceFinished(true);
		}
		removeCallbacks(mRunnable);
		moveToLeft = vX<0;
		movToRight = !moveToLeft;
		int scrollX       = getScrollX();
		int centerScrollX = getCenterScrollXByPosition(mCurruntPosition);
		int  offsetX      = (mItemViewWidth+mSpace)/2;
		if (moveToLeft) {
			if (scrollX < (centerScrollX-offsetX)) {
				mCurruntPosition--;
			}
		} else if (scrollX>(centerScrollX+offsetX)){
			mCurruntPosition++;
		}
		scrollToCenter(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returns true when either processScroll or the superclass handles the event.
		// processScroll returns true on DOWN so that the rest of the gesture arrives here.
		boolean ret = processScroll(ev);
		mGestureDetector.onTouchEvent(ev);
		ret        |= super.onTouchEvent(ev);
		return ret;
	}
	
	private boolean processScroll(MotionEvent ev) {
		boolean ret = false;
        if (mVelocityTracker == null) {
            // Obtained lazily per gesture and recycled on UP or CANCEL.
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        int  action          = ev.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            if (!mScroller.isFinished()) {
                mScroller.forceFinished(true);
            }
            mLastMotionX       = ev.getX();
            mActivePointerId   = ev.getPointerId(0);
            ret = true;
            break;
        }
        case MotionEvent.ACTION_UP:
            if (INVALID_POINTER != mActivePointerId) {
            	final VelocityTracker velocityTracker = mVelocityTracker;
                // Units of 1000 give pixels per second, capped at the system maximum fling
                // velocity.
                velocityTracker.computeCurrentVelocity(1000, 
                		mMaximumVelocity);
                int initialVelocity  = (int) velocityTracker.getXVelocity();
                mActivePointerId     = INVALID_POINTER;
                mIsBeingDragged      = false;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                // The velocity is negated because a finger moving right must lower scrollX.
                if (Math.abs(initialVelocity)>mMinimumVelocity) {
                	ret = true; // 拦截滚动
                	fling(-initialVelocity);
                } else {
                    scrollToCenter(true);
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (INVALID_POINTER != mActivePointerId) {
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex >= 0) {
                    final float x        = ev.getX(pointerIndex);
                    // Positive when the finger moves left. mLastMotionX advances only once
                    // dragging starts, so the touch slop is measured from the DOWN point.
                    int   detaX          = (int) (mLastMotionX - x);
                    if (!mIsBeingDragged && Math.abs(detaX)>mTouchSlop) {
                        mIsBeingDragged   = true;
                    }
                    if (mScroller.isFinished()) {
                        mScroller.forceFinished(true);
                    }
                    if (mIsBeingDragged) {
                        int scrollX = getScrollX() + detaX;
                        moveToLeft  = detaX<0;
                        movToRight  = !moveToLeft;
                        scrollTo(scrollX, 0);
                        ret = true;
                        mLastMotionX = x;
                    }
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // Same cleanup as UP, but always ends in a snap and never in a fling.
            if (INVALID_POINTER != mActivePointerId) {
                mActivePointerId = INVALID_POINTER;
                mIsBeingDragged  = false;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                scrollToCenter(true);
            }
            break;
        default:
        	break;
        }
        return ret;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (mOnItemListener != null && mAdapter != null) {
			// Reports the current item, not necessarily the one pressed. getChildAt returns null
			// when the position is −1.
			mOnItemListener.onItemLongClicked(mAdapter, getChildAt(mCurruntPosition), mCurruntPosition);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mOnItemListener != null && mAdapter != null) {
			// Like the long press, this reports the current item and returns false.
			mOnItemListener.onItemClicked(mAdapter, getChildAt(mCurruntPosition), mCurruntPosition);
		}
		return false;
	}
	
	/**
	 * item listener
	 */
	public static interface OnItemListener {
		/**
		 * 选中项改变回调
		 */
		public void onItemSelected(Adapter adapter, View child, int position);
		
		/**
		 * item 点击事件回调
		 */
		public void onItemClicked(Adapter adapter, View child, int position);

		/**
		 * 长按事件回调
		 */
		public void onItemLongClicked(Adapter adapter, View child, int position);
	}
}
