/*
 * Holder, not itself a View, that inflates a logistics body layout and exposes it through
 * getContentView for a host to place. A header with store and phone text views and a horizontal
 * image strip is added to the list, whose rows come from AdapterLogisticsDetail. updateData writes
 * the ticket number into the store field and gives the status list to the adapter.
 */
package com.fenlera.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.adapter.AdapterLogisticsDetail;
import com.fenlera.bean.logistics.LogisticsDetailBeans;

public class LogisticDetailChildView implements View.OnClickListener{
	
	private BaseLoadingActivity mParent;
	
	private View mRoot;
	private ListView mListView;
	private HorizontalScrollView mScrollView;
	private AdapterLogisticsDetail adapter;
	private View header;
	private TextView tv_store;
	private TextView tv_phone;
	
	public LogisticDetailChildView(BaseLoadingActivity context){
		super();
		
		this.mParent=context;
		this.mRoot=LayoutInflater.from(mParent).inflate(R.layout.layout_logistic_body, null);
		this.mListView=(ListView) mRoot.findViewById(R.id.list_view);
		// Inflated against the list without attaching, so it receives list layout params.
		header=LayoutInflater.from(mParent).inflate(R.layout.list_logistics_head, mListView, false);
		this.tv_store=(TextView) header.findViewById(R.id.from_store);
		this.tv_phone=(TextView)  header.findViewById(R.id.phone);
		this.tv_phone.setOnClickListener(this);
		this.mScrollView=(HorizontalScrollView) header.findViewById(R.id.product_images);
		// The header is added before setAdapter, which ListView requires on older platform
		// versions.
		mListView.addHeaderView(header);
		adapter = new AdapterLogisticsDetail(mParent);
		mListView.setAdapter(adapter);
	}
	
	public void updateData(LogisticsDetailBeans mBeans){
		this.tv_store.setText(mBeans.getTicketNo());
		adapter.updateDataSet(mBeans.getmStatus());
	}

	@Override
	public void onClick(View v) {
		
	}

	public View getContentView(){
		return mRoot;
	}
}
