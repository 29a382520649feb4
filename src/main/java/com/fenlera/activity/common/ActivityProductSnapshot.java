/*
 * Shows a saved product snapshot passed in the Intent under "data": a list of its images with a
 * dot indicator, property, price, buyer and info text, and a title bar and footer that slide in
 * and out. Touches on the list decide whether a gesture is a tap, which posts a runnable that
 * toggles the bars, or a drag, after which scrolling hides the bars, or shows them once the list
 * reaches either end. onScroll also moves the dot indicator. scrollListItem starts the slide
 * animations, and the animation callbacks keep isAnimation so that a change requested
 * mid-animation is replayed when the title animation ends.
 */
package com.fenlera.activity.common;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.adapter.AdapterProductDetail;
import com.fenlera.animation.Rotate3dAnimation;
import com.fenlera.bean.cart.Product;
import com.fenlera.bean.cart.ProductShortcut;
import com.fenlera.bean.product.ProductDetailBean;
import com.fenlera.dao.Dao;
import com.fenlera.global.DialogUtils;
import com.fenlera.http.IKey;
import com.lib.api.bean.ImageBean;
import com.tool.ui.view.DotIndicatorView;
import com.tool.util.DeviceInfoUtils;

/**
 * 商品 快照
 *
 */
public class ActivityProductSnapshot extends BaseLoadingActivity implements View.OnClickListener, AbsListView.OnScrollListener, View.OnTouchListener, Animation.AnimationListener {

    /**
     * Read from the Intent in init; if it is null the activity finishes before any view is set up,
     * so later code assumes it is non-null.
     */
    private Product mProduct;

    private View mHeader;
    private View mFooter;
    private ViewSwitcher mSwitcher;
    private Button mButtonSwitcher;
    private ListView listView;
    private AdapterProductDetail mAdapter;
    private DotIndicatorView mPicturesCounter;

    // 前true, 后false
    private boolean mIsShowImage = true;
    /**
     * Wanted state of the title bar and footer. Taps and scrolling flip it; while an animation
     * runs, the views can lag behind it until onAnimationEnd catches up.
     */
    private boolean mShowHeaderFooter = true;

    /**
     * Posted by onTouch when a gesture ends without moving past the touch slop. It is removed when
     * a drag starts or when the list reaches an end, so a drag never toggles the bars.
     */
    private Runnable mShowHideTitleAndBottomRunnable = new Runnable() {
        @Override
        public void run() {
            mShowHeaderFooter = !mShowHeaderFooter;
            scrollListItem(mShowHeaderFooter);
        }
    };

    /**
     * Only the two title animations get this activity as listener. The footer animations use the
     * same duration and always start alongside them, so the title animation stands for both.
     */
    private Animation mTopIn = null, mTopOut = null, mBottomIn = null, mBottomOut = null;
    /**
     * True from the start to the end of a title animation; scrollListItem ignores requests while
     * it is set.
     */
    private boolean isAnimation = false;
    /**
     * State most recently applied by scrollListItem; onAnimationEnd compares it with
     * mShowHeaderFooter to find a request that was dropped mid-animation.
     */
    private boolean mLastShowState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        setContentView(R.layout.activity_product_snapshot);

        mProduct = (Product) getIntent().getSerializableExtra("data");

        // An empty category is filled from the locally stored product detail with the same id,
        // because the size-table URL needs it. If no detail is stored, it stays empty.
        if (mProduct != null) {
            if (TextUtils.isEmpty(mProduct.getCate())) {
                ProductDetailBean prodDetailBean = Dao.getProductDao().get(mProduct.getId());
                if (prodDetailBean != null) {
                    mProduct.setCate(prodDetailBean.getCategory());
                }
            }
        } else {
            finish();
            // The return is needed because everything below dereferences mProduct.
            return;
        }

        // 标题栏
        mHeader = findViewById(R.id.title);
        mHeader.findViewById(R.id.bt_title_right).setOnClickListener(this);
        mHeader.findViewById(R.id.bt_title_left).setOnClickListener(this);
        TextView tv = (TextView) mHeader.findViewById(R.id.tv_title_center);
        tv.setText(mProduct.getName() + mProduct.getBrand());

        // 底部
        mFooter = findViewById(R.id.layout_footer);
        mButtonSwitcher = (Button) findViewById(R.id.bt_switch);
        mButtonSwitcher.setOnClickListener(this);
        mSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        // The first view appears without animation. Later switches flip in from -180 to 0 degrees
        // over 600 ms and flip out from 0 to 90 degrees over 300 ms (see getAnimation).
        mSwitcher.setAnimateFirstView(false);
        mSwitcher.setDisplayedChild(0);
        mSwitcher.setInAnimation(getAnimation(true));
        mSwitcher.setOutAnimation(getAnimation(false));
        findViewById(R.id.size_table).setOnClickListener(this);

        // 图片位置指示
        mPicturesCounter = (DotIndicatorView) findViewById(R.id.image_count);

        // listview
        listView = (ListView) findViewById(R.id.list_view);
        mAdapter = new AdapterProductDetail(this, listView);

        ProductShortcut shortCut = mProduct.getShortCut();
        // One adapter row per snapshot image; the row count sizes the dot indicator just below.
        mAdapter.updateDataSet(shortCut.getImages());
        addLifeCycleMonitor(mAdapter);

        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(this);
        listView.setOnTouchListener(this);

        mPicturesCounter.setSize(mAdapter.getCount());
        mPicturesCounter.setCurrentPos(0);

        // 商品介绍
        TextView tv1 = (TextView) findViewById(R.id.txt_first_property);
        String str = null;
        // A property line is shown only when both its name and its value are non-empty; otherwise
        // the view is removed from the layout.
        if (TextUtils.isEmpty(mProduct.getFirstPropertyName()) || TextUtils.isEmpty(mProduct.getFirstPropertyValue())) {
            tv1.setVisibility(View.GONE);
        } else {
            str = mProduct.getFirstPropertyName() + " : " + mProduct.getFirstPropertyValue();
            tv1.setText(str);
        }

        tv1 = (TextView) findViewById(R.id.txt_second_property);
        if (TextUtils.isEmpty(mProduct.getSecondPropertyName()) || TextUtils.isEmpty(mProduct.getSecondPropertyValue())) {
            tv1.setVisibility(View.GONE);
        } else {
            str = mProduct.getSecondPropertyName() + " : " + mProduct.getSecondPropertyValue();
            tv1.setText(str);
        }

        tv = (TextView) findViewById(R.id.txt_product_count);
        // Formats the amount with the price string resource, then appends " x " and the count, so
        // a count of 2 ends with " x 2".
        str = String.format(getString(R.string.price), mProduct.getAmount()) + " x " + mProduct.getCount();
        tv.setText(str);

        // 商品购买记录
        tv1 = (TextView) findViewById(R.id.txt_buyer);
        str = shortCut.getBuyer();
        if (TextUtils.isEmpty(str)) {
            findViewById(R.id.layout_buyer).setVisibility(View.GONE);
        } else {
            tv1.setText(str);
        }

        // 商品基本信息
        tv1 = (TextView) findViewById(R.id.txt_base_info);
        // Non-empty base-info lines are joined with newlines, and trim drops the trailing one. If
        // every line is empty, the whole section is hidden.
        StringBuilder sb = new StringBuilder();
        for (String str2 : shortCut.getBaseInfo()) {
            if (!TextUtils.isEmpty(str2)) {
                sb.append(str2).append("\n");
            }
        }
        str = sb.toString().trim();
        if (TextUtils.isEmpty(str)) {
            findViewById(R.id.layout_base_info).setVisibility(View.GONE);
        } else {
            tv1.setText(str);
        }

        tv1 = (TextView) findViewById(R.id.txt_special_info);
        str = shortCut.getSpecialInfo();
        if (TextUtils.isEmpty(str)) {
            findViewById(R.id.layout_special_info).setVisibility(View.GONE);
        } else {
            tv1.setText(str);
        }

        Resources res = getResources();
        // The title height is used both as the slide distance of the bars and as the edge margin
        // in onScroll.
        mTitleBottomHeight = (int) res.getDimension(R.dimen.layout_title_height);
        int duration = res.getInteger(R.integer.anim_duration);

        // The title slides between one title height above its place and its place. The footer
        // mirrors this downward.
        mTopIn = new TranslateAnimation(0, 0, -mTitleBottomHeight, 0);
        mTopIn.setDuration(duration);
        mTopIn.setAnimationListener(this);
        mTopOut = new TranslateAnimation(0, 0, 0, -mTitleBottomHeight);
        mTopOut.setDuration(duration);
        mTopOut.setAnimationListener(this);

        mBottomIn = new TranslateAnimation(0, 0, mTitleBottomHeight, 0);
        mBottomIn.setDuration(duration);
        mBottomOut = new TranslateAnimation(0, 0, 0, mTitleBottomHeight);
        mBottomOut.setDuration(duration);
    }

    /**
     * Fills IKey.SIZE_CONTRAST_API with the category, the productId string resource and the app
     * version name. Type 1 makes ActivityWebView load the text as a URL. The visit is then
     * recorded in the log.
     */
    private void try2ProductSizeTable() {
        Intent intent = new Intent(ActivityProductSnapshot.this, ActivityWebView.class);
        String url = String.format(IKey.SIZE_CONTRAST_API, mProduct.getCate(), getString(R.string.productId), DeviceInfoUtils.getVersionName(this));
        intent.putExtra("data", url);
        intent.putExtra("title", getString(R.string.size_table));
        intent.putExtra("type", 1);
        startActivity(intent);

        Fenlera.getLogAPI().recordLog("goto_size_table");
    }

    /**
     * Visibility changes at once and the animation only moves the view on screen. A call during an
     * animation is dropped, but because mShowHeaderFooter is already updated, onAnimationEnd
     * replays it.
     */
    private void scrollListItem(boolean showHeaderFooter) {
        if (!isAnimation) {
            mLastShowState = mShowHeaderFooter;
            if (showHeaderFooter) {
                mHeader.setVisibility(View.VISIBLE);
                mHeader.startAnimation(mTopIn);
                mFooter.setVisibility(View.VISIBLE);
                mFooter.startAnimation(mBottomIn);
            } else {
                mHeader.setVisibility(View.GONE);
                mHeader.startAnimation(mTopOut);
                mFooter.setVisibility(View.GONE);
                mFooter.startAnimation(mBottomOut);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_title_left:
                finish();
                break;

            case R.id.bt_title_right:
                ProductShortcut shortCut = mProduct.getShortCut();
                // The first snapshot image is used as the share picture, so the image list must
                // not be empty here.
                ImageBean imgBean = shortCut.getImages().get(0);
                DialogUtils.getInstance().showShareDialog(this, mProduct.getName(), imgBean.getKey(), mProduct.getUrl());
                break;

            case R.id.bt_switch:  // 切换
                if (mIsShowImage) {
                    mButtonSwitcher.setText(R.string.product_images);
                    mSwitcher.bringChildToFront(mSwitcher.getChildAt(0));
                    mSwitcher.setDisplayedChild(0);
                    if (!mShowHeaderFooter) {
                        mHeader.setVisibility(View.GONE);
                        mFooter.setVisibility(View.GONE);
                    }
                } else {
                    mButtonSwitcher.setText(R.string.product_information);
                    mSwitcher.bringChildToFront(mSwitcher.getChildAt(0));
                    mSwitcher.setDisplayedChild(0);
                    if (!mShowHeaderFooter) {
                        mHeader.setVisibility(View.VISIBLE);
                        mFooter.setVisibility(View.VISIBLE);
                    }
                }
                // The flag flips on every press, so the button label alternates between the two
                // strings.
                mIsShowImage = !mIsShowImage;
                break;

            case R.id.size_table: // 查看尺码对比
                try2ProductSizeTable();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the ViewSwitcher flips: entering turns from -180 to 0 degrees over 600 ms, leaving
     * turns from 0 to 90 degrees over 300 ms. Both use rotation axis 1.
     */
    private Animation getAnimation(boolean in) {
        Rotate3dAnimation animation;
        if (in) {
            animation = new Rotate3dAnimation(-180, 0);
            animation.setDuration(600);
        } else {
            animation = new Rotate3dAnimation(0, 90);
            animation.setDuration(300);
        }
        animation.setRoteAxis(1);
        return animation;
    }


    /**
     * First visible row from the previous onScroll call; comparing with it gives the scroll
     * direction.
     */
    private int mFristPosition = 0;
    /**
     * Starts at 100 and only ever falls, ending at the smallest visibleItemCount seen, which is
     * roughly how many rows fit fully on screen.
     */
    private int mMinVisiableItemCount = 100;
    /**
     * Recomputed on every onScroll call: true when the list sits at its top or bottom edge.
     */
    private boolean mScroll2TopBottom = true;
    /**
     * Set only after the finger has moved past the touch slop in the current gesture, so
     * scroll-driven hiding and showing happens only during real drags.
     */
    private boolean mEableScrollToShowOrHideTitleBottom = false;
    private int mTitleBottomHeight = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // 获取最小索引
        if (visibleItemCount < mMinVisiableItemCount) {
            mMinVisiableItemCount = visibleItemCount;
        }

        // 到达顶部或则尾部
        mScroll2TopBottom = false;
        View v = null;
        if (firstVisibleItem == 0) {
            v = listView.getChildAt(0);
            if (v != null) {
                int top = v.getBottom();
                // This counts as the top edge while the first row's bottom is within one title
                // height of the list bottom. Example: with a list height of 1000 and a title
                // height of 100, a bottom greater than 900 counts.
                if (top > listView.getHeight() - mTitleBottomHeight) {
                    mScroll2TopBottom = true;
                    if (mEableScrollToShowOrHideTitleBottom) {
                        listView.removeCallbacks(mShowHideTitleAndBottomRunnable);
                        mShowHeaderFooter = true; // 这里表示显示
                        scrollListItem(mShowHeaderFooter);
                    }
                }
            }
        } else {
            // The bottom edge is when the last row is on screen and its top is above one title
            // height, for example below 100 px with the numbers above.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                v = listView.getChildAt(visibleItemCount - 1);
                if (v != null) {
                    int top = v.getTop();
                    if (top < mTitleBottomHeight) {
                        mScroll2TopBottom = true;
                        if (mEableScrollToShowOrHideTitleBottom) {
                            listView.removeCallbacks(mShowHideTitleAndBottomRunnable);
                            mShowHeaderFooter = true; // 这里表示显示
                            scrollListItem(mShowHeaderFooter);
                        }
                    }
                }
            }
        }

        // Away from the edges, a drag only hides the bars; it never shows them here.
        if (!mScroll2TopBottom) {
            if (mShowHeaderFooter && mEableScrollToShowOrHideTitleBottom) {
                mShowHeaderFooter = !mShowHeaderFooter;
                scrollListItem(mShowHeaderFooter);
            }
        }

        // 图片位置指示
        int dindex = firstVisibleItem;
        if (visibleItemCount > mMinVisiableItemCount) {
            // 上移
            if (mFristPosition < firstVisibleItem) {
                dindex = firstVisibleItem - mMinVisiableItemCount;
                if (dindex < 0) {
                    dindex = 0;
                }
                // 下移
            } else if (mFristPosition > firstVisibleItem) {
                dindex = firstVisibleItem + mMinVisiableItemCount;
                if (dindex >= totalItemCount) {
                    dindex = totalItemCount - 1;
                }
            }
        }
        mFristPosition = firstVisibleItem;
        mPicturesCounter.setCurrentPos(dindex);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nothing do to
    }

    @Override
    protected boolean onBackKeyClicked() {
        return super.onBackKeyClicked();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns false, so the ListView still gets every event and scrolls normally.
        if (v.getId() == R.id.list_view) {

            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            mVelocityTracker.addMovement(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastY = event.getY();
                    // Each new gesture starts as a potential tap.
                    mEableScrollToShowOrHideTitleBottom = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Once set, the drag flag stays true until the next ACTION_DOWN.
                    mEableScrollToShowOrHideTitleBottom = mEableScrollToShowOrHideTitleBottom || Math.abs(mLastY - event.getY()) > mTouchSlop;
                    if (mEableScrollToShowOrHideTitleBottom) {
                        listView.removeCallbacks(mShowHideTitleAndBottomRunnable);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!mEableScrollToShowOrHideTitleBottom) {
                        mEableScrollToShowOrHideTitleBottom = Math.abs(mLastY - event.getY()) > mTouchSlop;
                    }

                    if (mEableScrollToShowOrHideTitleBottom) {
                        listView.removeCallbacks(mShowHideTitleAndBottomRunnable);
                    } else {
                        // A tap toggles the bars through a posted runnable, so onScroll calls that
                        // follow in the same gesture can still cancel it.
                        listView.post(mShowHideTitleAndBottomRunnable);
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the title animations are tracked. If a request was dropped during the animation,
        // the current wanted state is applied now.
        if (mTopOut.equals(animation) || mTopIn.equals(animation)) {
            isAnimation = false;
            if (mLastShowState != mShowHeaderFooter) {
                scrollListItem(mShowHeaderFooter);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (mTopOut.equals(animation) || mTopIn.equals(animation)) {
            isAnimation = true;
        }
    }

    float mLastY = 0F;
    VelocityTracker mVelocityTracker; // 用来计算手指滑动的速度。
    final long mTapTimeout = ViewConfiguration.getTapTimeout();
    /**
     * Platform touch slop in pixels for this device; it is the distance that separates a tap from
     * a drag in onTouch.
     */
    final int mTouchSlop = ViewConfiguration.get(Fenlera.getContext()).getScaledTouchSlop();
    final int mMinimumVelocity = ViewConfiguration.get(Fenlera.getContext()).getScaledMinimumFlingVelocity();
    final int mMaximumVelocity = ViewConfiguration.get(Fenlera.getContext()).getScaledMaximumFlingVelocity();

}
