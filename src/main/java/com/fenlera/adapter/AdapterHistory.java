/*
 * Lists product details from the product DAO, showing brand, name, current price and a
 * struck-through past price. The data is read in the constructor and again only when refresh() is
 * called, so records stored in between stay hidden until then.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.bean.product.ProductDetailBean;
import com.fenlera.dao.Dao;
import com.tool.adapter.AbsAdapter;

public class AdapterHistory extends AbsAdapter<ProductDetailBean> {
	
	public AdapterHistory(Context context) {
		super(context);
		setDataSet(Dao.getProductDao().getAll());
	}

	/**
	 * Replaces the list contents with a fresh read of every stored product.
	 */
	public void refresh() {
		updateDataSet(Dao.getProductDao().getAll());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		
		if(convertView==null) {
			convertView=LayoutInflater.from(getContext()).inflate(R.layout.adapter_history, null);
			holder=new Holder();
			
			holder.mBrand=(TextView)convertView.findViewById(R.id.txt_item_0);
			holder.mProductName=(TextView)convertView.findViewById(R.id.txt_item_1);
			holder.mPriceNow=(TextView)convertView.findViewById(R.id.txt_item_2);
			holder.mPricePast=(TextView)convertView.findViewById(R.id.txt_item_3);
			
			// The strike-through flag goes on the past-price paint once at inflation and stays on
			// when the row is recycled.
			holder.mPricePast.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
			
			convertView.setTag(holder);
		}else {
			holder=(Holder)convertView.getTag();
		}
		
		ProductDetailBean bean=getItem(position);
		
		if(bean!=null) {
			holder.mBrand.setText(bean.getBrand());
			holder.mProductName.setText(bean.getName());
			// Both prices use the price string resource as their format.
			holder.mPriceNow.setText(String.format(getContext().getString(R.string.price), bean.getPriceNow()));
			holder.mPricePast.setText(String.format(getContext().getString(R.string.price), bean.getPricePast()));
		}
		
		return convertView;
	}
	
	class Holder {
		TextView mBrand;
		TextView mProductName;
		TextView mPriceNow;
		TextView mPricePast;
	}

}
