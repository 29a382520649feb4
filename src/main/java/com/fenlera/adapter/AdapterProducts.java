/*
 * Shows products two per row: each item is an ActiveProductPairs whose left and right products
 * fill the two halves of a layout_adapter_product_item row. getView inflates a row once, caches
 * both halves in a ViewHolder indexed 0 for left and 1 for right, then calls fillData2View for
 * each side. Each half is tagged with its product, and onClick reads that tag to open
 * ActivityProductDetails2. A message set through setMessage replaces the stock tips in every cell.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.common.ActivityProductDetails2;
import com.fenlera.bean.product.ActiveProduct;
import com.fenlera.bean.product.ActiveProductPairs;
import com.fenlera.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tool.adapter.ImageLoadAdapter;
import com.tool.load.cache.Extra;
import com.tool.util.DeviceInfoUtils;

public class AdapterProducts extends ImageLoadAdapter<ActiveProductPairs, Extra> implements View.OnClickListener {

	private static final float imageProjection = 0.75F;
	/**
	 * max_w and max_h are what getItemMaxImageWidth and getItemMaxImageHeigth report; on a
	 * 720-pixel screen max_w is 360 and max_h is 480 (360 / 0.75).
	 */
	private int max_w = DeviceInfoUtils.getScreenWidth(getContext()) / 2;
	private int max_w_1 = DeviceInfoUtils.getScreenWidth(getContext());
	private int max_h = (int) (max_w / imageProjection);
	/**
	 * Cell image size scales a 330 by 440 design on a 720-pixel-wide screen, so a 1080-pixel
	 * screen gives imageW 495 and imageH 660; these values size the ImageViews and go to
	 * Dao.buildImageURL.
	 */
	private int imageW=max_w_1*330/720;
	private int imageH=imageW*440/330;
	/**
	 * caller and mTitle pass through unchanged as intent extras when a cell is clicked.
	 */
	private int caller;
	/**
	 * When messge is non-empty it is shown in every cell's unstart view instead of stock tips;
	 * null, the constructor's value, or empty selects the stock display.
	 */
	private String messge,mTitle;

	public AdapterProducts(Context context, ListView listview,int caller,String mTitle) {
		super(context, Dao.getImageCacheDir(), true,R.color.txt_white,R.color.txt_white);
		this.caller=caller;
		this.messge=null;
		this.mTitle=mTitle;
	}
	
	/**
	 * Only stores the text; rows on screen show it after the list next calls getView.
	 */
	public void setMessage(String msg){
		messge=msg;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		ViewHolder hodler;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.layout_adapter_product_item, null);
			hodler = new ViewHolder();
			// Both halves use the same child ids, so each lookup is scoped to that half's root
			// view.
			int[] itemsIds = { R.id.item_left, R.id.item_right };
			for (int i = 0; i < itemsIds.length; i++) {
				View rootView = view.findViewById(itemsIds[i]);
				hodler.images[i] = (ImageView) rootView.findViewById(R.id.image);
				ViewGroup.LayoutParams params=hodler.images[i].getLayoutParams();
				params.width=imageW;
				params.height=imageH;
				hodler.images[i].setLayoutParams(params);
				hodler.brands[i] = (TextView) rootView.findViewById(R.id.brand);
				hodler.names[i] = (TextView) rootView.findViewById(R.id.name);
				hodler.tips[i] = (TextView) rootView.findViewById(R.id.tips);
				hodler.priceNow[i] = (TextView) rootView.findViewById(R.id.price_now);
				hodler.pricePast[i] = (TextView) rootView.findViewById(R.id.price_past);

				hodler.rebate[i] = (TextView) rootView.findViewById(R.id.rebate);
				// The strike-through on the past price is set once per inflated row and stays
				// while the row is recycled.
				hodler.pricePast[i].getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				
				hodler.unstart[i] = (TextView) rootView.findViewById(R.id.txt_unstart);
				hodler.line[i] = rootView.findViewById(R.id.line);
				hodler.items[i] = rootView;
				// One listener serves both halves and tells them apart by the product tag set in
				// fillData2View.
				rootView.setOnClickListener(this);
			}
			view.setTag(hodler);
		} else {
			hodler = (ViewHolder) view.getTag();
		}
		ActiveProductPairs item = getItem(position);
		if (item != null) {
			fillData2View(item.getLeftItem(), hodler, 0);
			fillData2View(item.getRightItem(), hodler, 1);
		}
		return view;
	}

	protected void fillData2View(ActiveProduct topic, ViewHolder hodler, int positon) {
		// Rows are recycled, so every visibility is first reset to the filled state and then
		// overridden per case. The tag is written even when topic is null, clearing a stale
		// product so onClick ignores the placeholder.
		hodler.items[positon].setTag(R.string.key_tag, topic);
		hodler.items[positon].findViewById(R.id.layout_list_product_detail).setVisibility(View.VISIBLE);
		hodler.tips[positon].setVisibility(View.VISIBLE);
		hodler.line[positon].setVisibility(View.VISIBLE);
		hodler.unstart[positon].setVisibility(View.VISIBLE);
		hodler.items[positon].findViewById(R.id.iv_list_default).setVisibility(View.GONE);
		hodler.images[positon].setVisibility(View.VISIBLE);
		// A missing product keeps the half occupying its space but shows only the iv_list_default
		// image.
		if (topic == null) {
			hodler.items[positon].setVisibility(View.VISIBLE);
			hodler.items[positon].findViewById(R.id.layout_list_product_detail).setVisibility(View.INVISIBLE);
			hodler.items[positon].findViewById(R.id.iv_list_default).setVisibility(View.VISIBLE);
			hodler.tips[positon].setVisibility(View.INVISIBLE);
			hodler.line[positon].setVisibility(View.INVISIBLE);
			hodler.unstart[positon].setVisibility(View.INVISIBLE);
			hodler.images[positon].setVisibility(View.INVISIBLE);
		} else {
			hodler.items[positon].setVisibility(View.VISIBLE);
			// Dao.buildImageURL gets the cell size before the key and URL are read for binding.
			Dao.buildImageURL(topic,imageW,imageH);
			bindImage(topic.getKey(), topic.getUrl(), hodler.images[positon],null);
			hodler.names[positon].setText(topic.getProductName());
			hodler.brands[positon].setText(topic.getBrand());

			String str;
			// Stock display: a count below 1 shows the sold-out drawable with the text cleared, 1
			// to 3 formats the count into product_left (a count of 2 gives that text with 2) on
			// the residue drawable, and more than 3 hides the tip.
			if(TextUtils.isEmpty(messge)){
				hodler.tips[positon].setVisibility(View.VISIBLE);
				hodler.tips[positon].setText("");
				if (topic.getCount() < 1) {
					hodler.tips[positon].setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.ic_sale_out));
				} else if (topic.getCount() <=3) {
					str = String.format(getContext().getString(R.string.product_left), topic.getCount());
					hodler.tips[positon].setText(str);
					hodler.tips[positon].setBackgroundResource(R.drawable.ic_residue);
				}else{
					hodler.tips[positon].setVisibility(View.GONE);
				}
				hodler.unstart[positon].setVisibility(View.GONE);
			} else {
				hodler.unstart[positon].setText(messge);
				hodler.unstart[positon].setVisibility(View.VISIBLE);
				hodler.tips[positon].setVisibility(View.GONE);
			}
			
			// Both prices go through the same price format string.
			str = String.format(getContext().getString(R.string.price), topic.getPriceNow());
			hodler.priceNow[positon].setText(str);

			str = String.format(getContext().getString(R.string.price), topic.getPricePast());
			hodler.pricePast[positon].setText(str);

			hodler.rebate[positon].setText(topic.getSaleInfo());
		}
	}

	static class ViewHolder {
		View[] line = new View[2];

		View[] items = new View[2];
		ImageView[] images = new ImageView[2];
		TextView[] brands = new TextView[2];
		TextView[] names = new TextView[2];
		TextView[] priceNow = new TextView[2];
		TextView[] pricePast = new TextView[2];
		TextView[] tips = new TextView[2];
		TextView[] rebate = new TextView[2];
		TextView[] unstart = new TextView[2];
	}

	@Override
	public void onClick(View view) {
		// Placeholder halves carry a null tag, so clicks on them do nothing.
		Object obj=view.getTag(R.string.key_tag);
		if(obj!=null){
			ActiveProduct bean=(ActiveProduct) obj;
			Intent i=new Intent();
				i.setClass(getContext(), ActivityProductDetails2.class);
				// data carries the product number and categoryno the category number; caller and
				// active_title come from the constructor.
				i.putExtra("data",bean.getProductNo());
				i.putExtra("categoryno", bean.getCategoryNo());
				i.putExtra("caller", caller);
				i.putExtra("active_title", mTitle);
				getContext().startActivity(i);
				// Records a goto_detail log entry after the detail screen is started.
				Fenlera.getLogAPI().recordLog("goto_detail");
		}
	}

	@Override
	public int getItemMaxImageWidth() {
		return max_w;
	}

	@Override
	public int getItemMaxImageHeigth() {
		return max_h;
	}

	/**
	 * key and extra are ignored; the image is shown by URL through the shared Universal Image
	 * Loader instance.
	 */
	@Override
	protected void bindImage(String key, String source, ImageView view,
			Extra extra) {
		ImageLoader.getInstance().displayImage(source, view); 
	}
}
