/*
 * Lists the locally stored product browsing history. The title button clears all of it, and a long
 * press deletes one product, each after a confirmation dialog. Both actions change the store
 * through Dao.getProductDao() and then have AdapterHistory refresh the list.
 */
package com.fenlera.activity.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.adapter.AdapterHistory;
import com.fenlera.bean.product.ProductDetailBean;
import com.fenlera.dao.Dao;

public class ActivityHistory extends BaseLoadingActivity implements View.OnClickListener,AdapterView.OnItemLongClickListener {

	private ListView mListView;
	
	private View mEmptyView;
	
	private AdapterHistory mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		View layout=findViewById(R.id.title);
		TextView tv=(TextView) layout.findViewById(R.id.tv_title_center);
		tv.setText(R.string.title_history);
		layout.findViewById(R.id.bt_title_left).setOnClickListener(this);
		Button bt=(Button) layout.findViewById(R.id.bt_title_right);
		bt.setVisibility(View.VISIBLE);
		bt.setText(R.string.clear_up);
		bt.setOnClickListener(this);
		mListView=(ListView) findViewById(R.id.list_view);
		// Adds a blank white header row, the height of the title bar, above the first item.
		layout=new View(this);
		AbsListView.LayoutParams param=new AbsListView.LayoutParams(
	            AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.layout_title_height));
		layout.setLayoutParams(param);
		layout.setBackgroundResource(R.color.txt_white);
		mListView.addHeaderView(layout);
		// The empty view is inflated without a parent and inserted as child 1 of the list's
		// parent. This is needed because setEmptyView only toggles visibility and does not add the
		// view to the layout.
		mEmptyView = LayoutInflater.from(this).inflate(
				R.layout.layout_empty, null);
		((TextView)mEmptyView.findViewById(R.id.txt_empty_message)).setText(R.string.tip_history_is_empty);
		((ViewGroup) mListView.getParent()).addView(mEmptyView, 1);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemLongClickListener(this);
		mAdapter=new AdapterHistory(this);
		mListView.setAdapter(mAdapter);
	}

	
	/**
	 * If clearUp is true, it asks to wipe the whole history. If false, it deletes one product, and
	 * does nothing when product is null, as for a long press on the header row, whose item is
	 * null.
	 */
	private void showConfirmDialog(final boolean clearUp,final ProductDetailBean product){
		
		String msg=null;
		if(clearUp){
			msg=getString(R.string.tip_are_your_sure_to_clear_up);
		}else {
			if(product==null)
				return;
			msg=String.format(getString(R.string.tip_are_your_sure_to_delete_product), product.getName());
		}
		// The Runnable runs only when the user confirms. Cancel passes null, so nothing changes.
		showDialog(msg, getString(R.string.comfirm),new Runnable() {
			
			@Override
			public void run() {
				
				if(clearUp){
					Dao.getProductDao().clear();
				}
				else {
					Dao.getProductDao().delete(product.getId());
				}
				mAdapter.refresh();
				
			}
		}, getString(R.string.cancel), null);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_right:
			showConfirmDialog(true, null);
			break;
		case R.id.bt_title_left:
			finish();
			break;

		default:
			break;
		}
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		showConfirmDialog(false, (ProductDetailBean) parent.getItemAtPosition(position));
		// Returns false, so the long press is not reported as consumed.
		return false;
	}

}
