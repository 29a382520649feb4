/*
 * Keeps mCurrentPage and mPageOffset in step with the pager through its listener callbacks,
 * redraws on each change and then forwards the callback to an optional outside listener. onDraw
 * recomputes every title cell's bounds and the row shift on each pass and stores them in mLefts,
 * mRights and mRowOffset. onTouchEvent reuses those values to map a tap to a page, so hit-testing
 * follows the last drawn frame. setViewPager must come before setCurrentItem or getCurrentItem,
 * because both use the pager without a null check.
 */
package com.fenlera.indicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenlera.R;

/**
 * ViewPager 的标题栏：把适配器 getPageTitle 的标题横排一行，当前页的标题用 selectedColor（可加粗），
 * 底部一条 footerColor 的横线，当前标题下面再画一个三角或下划线（footerIndicatorStyle），翻页时跟着滑动。
 * 标题总宽不超过控件时平分宽度，超过时整行跟着当前页左右移动，保持当前标题尽量居中。点标题切到那一页。
 */
public class TitlePageIndicator extends View implements PageIndicator {

	/** footerIndicatorStyle 的取值，与 attrs 里的 enum 一致 */
	private static final int FOOTER_NONE = 0;
	/**
	 * Triangle style: an upward triangle on the footer line, twice footerIndicatorHeight wide at
	 * its base.
	 */
	private static final int FOOTER_TRIANGLE = 1;
	/**
	 * Underline style: a bar footerIndicatorHeight tall under the highlighted title, as wide as
	 * the interpolated text width plus footerIndicatorUnderlinePadding on each side.
	 */
	private static final int FOOTER_UNDERLINE = 2;

	/**
	 * Null until setViewPager; onDraw and onTouchEvent check for null, but the item methods do
	 * not.
	 */
	private ViewPager mViewPager;
	/**
	 * Outside listener that receives each pager callback after this view has updated itself.
	 */
	private ViewPager.OnPageChangeListener mListener;
	/** 正在显示的页（翻页时是左边那一页）和向右翻过的比例，用来画滑动中的指示 */
	private int mCurrentPage;
	/**
	 * Runs from 0 to 1; the highlighted title switches to the next page once it passes 0.5.
	 */
	private float mPageOffset;

	/**
	 * Used for both measuring and drawing; fake bold is reset before measuring, so widths do not
	 * depend on the last drawn title's style.
	 */
	private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFooter = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reset and refilled for the triangle on each frame.
	 */
	private final Path mPath = new Path();
	private int mColorText;
	private int mColorSelected;
	private boolean mBoldText;
	private int mFooterIndicatorStyle;
	private float mFooterLineHeight;
	private float mFooterIndicatorHeight;
	private float mFooterIndicatorUnderlinePadding;
	private float mFooterPadding;
	private float mTitlePadding;
	private float mTopPadding;
	/**
	 * Inset on both sides of the title area, inside the view's own padding.
	 */
	private float mClipPadding;

	/** 各标题格子在整行里的左右边界，onDraw 里算好，点击时也用 */
	private float[] mLefts = new float[0];
	/**
	 * Both arrays are empty until the first draw with pages, so a tap before that selects nothing.
	 */
	private float[] mRights = new float[0];
	/**
	 * View x of the row's origin, equal to areaLeft minus the current shift; adding it to mLefts
	 * or mRights gives view coordinates.
	 */
	private float mRowOffset;

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		// Uses the theme attribute as the default style, so a theme can style every indicator.
		this(context, attrs, R.attr.vpiTitlePageIndicatorStyle);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources res = getResources();
		// Each attribute falls back to a resource default when neither the XML nor the style sets
		// it.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitlePageIndicator, defStyle, 0);
		mPaintText.setTextSize(a.getDimension(R.styleable.TitlePageIndicator_android_textSize,
				res.getDimension(R.dimen.default_title_indicator_text_size)));
		mColorText = a.getColor(R.styleable.TitlePageIndicator_android_textColor,
				res.getColor(R.color.default_title_indicator_text_color));
		mColorSelected = a.getColor(R.styleable.TitlePageIndicator_selectedColor,
				res.getColor(R.color.default_title_indicator_selected_color));
		mBoldText = a.getBoolean(R.styleable.TitlePageIndicator_selectedBold, false);
		mPaintFooter.setColor(a.getColor(R.styleable.TitlePageIndicator_footerColor,
				res.getColor(R.color.default_title_indicator_footer_color)));
		mFooterIndicatorStyle = a.getInt(R.styleable.TitlePageIndicator_footerIndicatorStyle,
				res.getInteger(R.integer.default_title_indicator_footer_indicator_style));
		mFooterLineHeight = a.getDimension(R.styleable.TitlePageIndicator_footerLineHeight,
				res.getDimension(R.dimen.default_title_indicator_footer_line_height));
		mFooterIndicatorHeight = a.getDimension(R.styleable.TitlePageIndicator_footerIndicatorHeight,
				res.getDimension(R.dimen.default_title_indicator_footer_indicator_height));
		mFooterIndicatorUnderlinePadding = a.getDimension(
				R.styleable.TitlePageIndicator_footerIndicatorUnderlinePadding,
				res.getDimension(R.dimen.default_title_indicator_footer_indicator_underline_padding));
		mFooterPadding = a.getDimension(R.styleable.TitlePageIndicator_footerPadding,
				res.getDimension(R.dimen.default_title_indicator_footer_padding));
		mTitlePadding = a.getDimension(R.styleable.TitlePageIndicator_titlePadding,
				res.getDimension(R.dimen.default_title_indicator_title_padding));
		mTopPadding = a.getDimension(R.styleable.TitlePageIndicator_topPadding,
				res.getDimension(R.dimen.default_title_indicator_top_padding));
		mClipPadding = a.getDimension(R.styleable.TitlePageIndicator_clipPadding,
				res.getDimension(R.dimen.default_title_indicator_clip_padding));
		// Recycled only after the last read.
		a.recycle();
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (mViewPager != null) {
			// Detaches from the old pager so it stops calling this view.
			mViewPager.setOnPageChangeListener(null);
		}
		mViewPager = view;
		// This replaces any listener already on the pager; other code should listen through this
		// view's setOnPageChangeListener instead.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		mPageOffset = 0;
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		// Runs after setViewPager so the pager is attached before the page is changed.
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		// ViewPager 会把超出范围的页号改到首尾
		mCurrentPage = mViewPager.getCurrentItem();
		mPageOffset = 0;
		invalidate();
	}

	public int getCurrentItem() {
		return mViewPager.getCurrentItem();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// Titles and widths are recomputed in onDraw, so a redraw is enough to pick up new adapter
		// titles.
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the left page during a swipe, and positionOffset is its fraction toward the
		// next page. For example, 2 and 0.3 mean 30% of the way from page 2 to page 3.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// 指示的位置由 onPageScrolled 和 setCurrentItem 更新
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	private float getTextHeight() {
		Paint.FontMetrics fm = mPaintText.getFontMetrics();
		// Full font height from ascent to descent, without leading.
		return fm.descent - fm.ascent;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width always takes the spec size, whatever the mode.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height;
		// EXACTLY keeps the given height; AT_MOST and UNSPECIFIED both use the computed content
		// height.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			// 字的上下加 topPadding、footerPadding，再加底线和指示的高度
			float h = getPaddingTop() + mTopPadding + getTextHeight() + mFooterPadding + mFooterLineHeight
					+ getPaddingBottom();
			if (mFooterIndicatorStyle != FOOTER_NONE) {
				h += mFooterIndicatorHeight;
			}
			// Rounded up so fractional dimensions cannot cut off the footer.
			height = (int) Math.ceil(h);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a pager with an adapter is attached.
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter.getCount();
		if (count == 0) {
			return;
		}
		String[] titles = new String[count];
		float[] textWidths = new float[count];
		mLefts = new float[count];
		mRights = new float[count];

		// 标题排列的区域：去掉控件 padding 和两边的 clipPadding
		float areaLeft = getPaddingLeft() + mClipPadding;
		float areaWidth = getWidth() - getPaddingRight() - mClipPadding - areaLeft;
		float total = 0;
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			titles[i] = title == null ? "" : title.toString();
			// Measured without fake bold, so each width is the same whether or not that title is
			// highlighted.
			mPaintText.setFakeBoldText(false);
			textWidths[i] = mPaintText.measureText(titles[i]);
			// Each cell is the text width plus titlePadding on both sides. The total decides
			// between an equal split and natural widths.
			total += textWidths[i] + 2 * mTitlePadding;
		}
		float x = 0;
		for (int i = 0; i < count; i++) {
			// For example, a 600 px area with three titles totalling 450 px gives three 200 px
			// cells. If the total were 800 px, each cell would keep its own text width plus
			// padding.
			float w = total <= areaWidth ? areaWidth / count : textWidths[i] + 2 * mTitlePadding;
			mLefts[i] = x;
			mRights[i] = x + w;
			x += w;
		}

		// 指示位置在当前页和下一页之间按滑动比例插值
		int next = Math.min(mCurrentPage + 1, count - 1);
		int page = Math.min(mCurrentPage, count - 1);
		// For example, cell centers 100 and 300 with an offset of 0.25 put the indicator at 150.
		float center = center(page) + (center(next) - center(page)) * mPageOffset;
		// The underline width moves between the two text widths in the same proportion.
		float halfText = (textWidths[page] + (textWidths[next] - textWidths[page]) * mPageOffset) / 2;

		// 整行太宽时移动整行，让指示尽量居中，但不露出两端以外的空白
		float rowOffset = 0;
		if (total > areaWidth) {
			// Example: total 800, area 600 and center 650 give min(200, 350) = 200, so the row
			// shifts 200 px and the last title ends at the right edge. A center of 200 gives
			// max(0, -100) = 0, so the row stays at its start.
			rowOffset = Math.max(0, Math.min(total - areaWidth, center - areaWidth / 2));
		}
		mRowOffset = areaLeft - rowOffset;

		// The highlight passes to the next title once the swipe is more than halfway.
		int selected = mPageOffset > 0.5f ? next : page;
		// ascent is negative, so subtracting it puts the baseline one text ascent below the top
		// padding.
		float baseline = getPaddingTop() + mTopPadding - mPaintText.getFontMetrics().ascent;
		canvas.save();
		// Clips to the padded bounds so shifted titles do not draw over the horizontal padding.
		canvas.clipRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight());
		for (int i = 0; i < count; i++) {
			float left = mLefts[i] + mRowOffset;
			float right = mRights[i] + mRowOffset;
			// Skips only cells entirely outside the view; partly visible cells are drawn and then
			// clipped.
			if (right < 0 || left > getWidth()) {
				continue;
			}
			boolean isSelected = i == selected;
			mPaintText.setColor(isSelected ? mColorSelected : mColorText);
			mPaintText.setFakeBoldText(isSelected && mBoldText);
			// Centers the text inside its cell.
			canvas.drawText(titles[i], (left + right - textWidths[i]) / 2, baseline, mPaintText);
		}
		canvas.restore();

		// 底线
		float lineBottom = getHeight() - getPaddingBottom();
		float lineTop = lineBottom - mFooterLineHeight;
		// The footer line spans the full width and ignores horizontal padding.
		canvas.drawRect(0, lineTop, getWidth(), lineBottom, mPaintFooter);

		// Indicator x in view coordinates, shifted the same way as the titles.
		float cx = center + mRowOffset;
		switch (mFooterIndicatorStyle) {
		case FOOTER_TRIANGLE:
			mPath.reset();
			// Base on the footer line, with the apex footerIndicatorHeight above it.
			mPath.moveTo(cx - mFooterIndicatorHeight, lineTop);
			mPath.lineTo(cx + mFooterIndicatorHeight, lineTop);
			mPath.lineTo(cx, lineTop - mFooterIndicatorHeight);
			mPath.close();
			canvas.drawPath(mPath, mPaintFooter);
			break;
		case FOOTER_UNDERLINE:
			float half = halfText + mFooterIndicatorUnderlinePadding;
			canvas.drawRect(cx - half, lineTop - mFooterIndicatorHeight, cx + half, lineTop, mPaintFooter);
			break;
		}
	}

	private float center(int i) {
		return (mLefts[i] + mRights[i]) / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a pager, the view handles touches like a plain View.
		if (mViewPager == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claims the gesture on down, so the up event is delivered here.
			return true;
		case MotionEvent.ACTION_UP:
			// 点中哪个标题就切到哪一页
			float x = ev.getX() - mRowOffset;
			for (int i = 0; i < mLefts.length; i++) {
				// The intervals are half-open, so a tap on a shared edge picks the right-hand
				// cell; a tap outside every cell changes nothing.
				if (x >= mLefts[i] && x < mRights[i]) {
					setCurrentItem(i);
					break;
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
