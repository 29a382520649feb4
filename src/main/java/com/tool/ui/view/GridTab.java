/*
 * Lays out buttons in rows of up to mColumn each and keeps one of them styled as selected. addTab
 * stores each button with its colours and backgrounds in parallel lists that share its index.
 * compose() reads mSelectedIndex, so setSelectedIndex must come before it; compose then builds the
 * rows and attaches the click handlers. A click restyles every tab and reports the clicked index
 * to the listener.
 */
package com.tool.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class GridTab extends LinearLayout{
	private Context mContext;
	private int mColumn;
	private GridTabListener mListener;
	/**
	 * Read only by compose; after that, the selection changes only through clicks.
	 */
	private int mSelectedIndex = 0;
	/**
	 * These five lists stay index-aligned because addTab appends to all of them together.
	 */
	private ArrayList<Button> mTabs = new ArrayList<Button>();
	private ArrayList<Integer> mTabNormalTextColor = new ArrayList<Integer>();
	private ArrayList<Integer> mTabSelectedTextColor = new ArrayList<Integer>();
	private ArrayList<Integer> mTabNormalBg = new ArrayList<Integer>();
	private ArrayList<Integer> mTabSelectedBg = new ArrayList<Integer>();
	
	public GridTab(Context context,int column) {
		super(context);
		mContext = context;
		mColumn = column;
	}

	public GridTab(Context context, AttributeSet attrs,int column) {
		super(context, attrs);
		mContext = context;
		mColumn = column;
	}
	
	public void setListener(GridTabListener l){
		mListener = l;
	}
	
	public void setSelectedIndex(int index){
		mSelectedIndex = index;
	}
	
	/**
	 * The button is only stored here; compose() adds it to a row.
	 */
	public void addTab(String title, int normalTextColor, int selectTextColor, int normalBg, int selectedBg){
		Button text = new Button(mContext);
		text.setText(title);
		text.setGravity(Gravity.CENTER);
		
		mTabs.add(text);
		mTabNormalTextColor.add(normalTextColor);
		mTabSelectedTextColor.add(selectTextColor);
		mTabNormalBg.add(normalBg);
		mTabSelectedBg.add(selectedBg);
	}
	
	public void compose(){
		setOrientation(LinearLayout.VERTICAL);
		int size = mTabs.size();
		int n = 0;
		LinearLayout ll = null;
		for(int i = 0; i < size; i++){
			// A new row starts at the first tab and each time a row holds mColumn buttons. For
			// example, 7 tabs with mColumn 3 give rows of 3, 3 and 1.
			if(0 == n || n == mColumn){
				n = 0;
				ll = new LinearLayout(mContext);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setGravity(Gravity.CENTER);
				ll.setPadding(0, 5, 0, 5);
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
				addView(ll, lp);
			}
			Button button = mTabs.get(i);
			
			if(i == mSelectedIndex){
				button.setBackgroundResource(mTabSelectedBg.get(i));
				button.setTextColor(mTabSelectedTextColor.get(i));
			}else{
				button.setBackgroundResource(mTabNormalBg.get(i));
				button.setTextColor(mTabNormalTextColor.get(i));
			}
			
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
			ll.addView(mTabs.get(i), lp);
			// A final copy of i is needed so that each click handler reports its own tab.
			final int index = i;
			mTabs.get(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for(int i = 0; i < mTabs.size(); i++){
						if(i == index){
							mTabs.get(i).setBackgroundResource(mTabSelectedBg.get(i));
							mTabs.get(i).setTextColor(mTabSelectedTextColor.get(i));
						}else{
							mTabs.get(i).setBackgroundResource(mTabNormalBg.get(i));
							mTabs.get(i).setTextColor(mTabNormalTextColor.get(i));
						}
					}
					// The listener is called without a null check, so it must be set before any
					// tab is clicked.
					mListener.tabClicked(index);
				}
			});
			n++;
		}
	}
	
	public interface GridTabListener{
		public void tabClicked(int index);
	}
}
