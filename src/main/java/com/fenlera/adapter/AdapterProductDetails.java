/*
 * Shows a list of ImageBean items as full-width image rows for a product detail view, and also
 * serves as BigPictureViewer's loader hook. Rows are screen-width wide at a 3:4 width-to-height
 * ratio, while image URLs are built for 60% of that size; getView and onBindLoader both end in
 * bindImage, which hands the URL to the shared Universal Image Loader instance.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenlera.R;
import com.fenlera.dao.Dao;
import com.fenlera.view.BigPictureViewer;
import com.lib.api.bean.ImageBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tool.adapter.ImageLoadAdapter;
import com.tool.load.cache.Extra;

public class AdapterProductDetails extends ImageLoadAdapter<ImageBean, Extra> implements BigPictureViewer.OnBindLoaderListener{
	/**
	 * Java runs these initializers only after the constructor's super(...) call returns, so
	 * getContext() is usable here; a 1080-pixel-wide screen gives maxWidth 1080 and maxHeight
	 * 1440.
	 */
	private int maxWidth=getContext().getResources().getDisplayMetrics().widthPixels;
	private int maxHeight=maxWidth*4/3;
	/**
	 * Size requested in image URLs, 60% of the displayed size: 648 by 864 on a 1080-pixel screen.
	 */
	private final int mWidth=(int) (maxWidth*0.6f);
	private final int mHeight=(int) (maxHeight*0.6f);

	public AdapterProductDetails(Context context, ViewGroup parent) {
		super(context,Dao.getCacheDir(), true,android.R.color.white, android.R.color.white);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		 if(convertView==null){
			 holder=new ViewHolder();
			 convertView=LayoutInflater.from(getContext()).inflate(R.layout.adapter_common_detail_item_view, null);
			 holder.iamge=(ImageView) convertView.findViewById(R.id.adapter_detail_image);
			 // New rows force the image to full screen width and the 3:4 height; existing params
			 // are changed in place.
			 ViewGroup.LayoutParams params=holder.iamge.getLayoutParams();
			 if(params==null){
				 params=new ViewGroup.LayoutParams(maxWidth, maxHeight);
				 holder.iamge.setLayoutParams(params);
			 }else{
				 params.height=maxHeight;
				 params.width=maxWidth;
			 }
			 convertView.setTag(holder);
		 }else{
			 holder=(ViewHolder) convertView.getTag();
		 }
		 ImageBean item=super.getItem(position);
		 if(item!=null){
			 // Passes the reduced size to Dao.buildImageURL before the item's key and URL are read
			 // for binding.
			 Dao.buildImageURL(item, mWidth, mHeight);
			 bindImage(item.getKey(), item.getUrl(), holder.iamge,null);
		 }
		 return convertView;
	}

	@Override
	protected void bindImage(String key, String source, ImageView view,
			Extra extra) {
		ImageLoader.getInstance().displayImage(source, view);
	}

	@Override
	public int getItemMaxImageWidth() {
		return maxWidth;
	}

	@Override
	public int getItemMaxImageHeigth() {
		return maxHeight;
	}
	
	@Override
	public void onBindLoader(String key, String source, ImageView view) {
		bindImage(key, source, view, null);
	}

	class ViewHolder {
		ImageView iamge;
	}
}
