/*
 * Backs a ViewPager with a flat list of items and an ImageLoader it owns, for pages that show
 * images. Subclasses create the pages and call bindImage. Loaded images come back through
 * onImageLoaded, and lifecycle calls are forwarded to the loader.
 */
package com.tool.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.ImageView;

import com.tool.app.LoadingActivity;
import com.tool.load.ImageLoader;
import com.tool.load.cache.Extra;

import java.util.ArrayList;
import java.util.List;

public class ImageLoadViewPageAdapter<T, E extends Extra> extends PagerAdapter implements LoadingActivity.LifeCycleMoniter
{
	protected ImageLoader mImageLoader;
	private ArrayList<T> mList;
	private Context mContext;

	public ImageLoadViewPageAdapter(Context context, String cacheDir, boolean async, int default_image, int loading_image) {
		mImageLoader = new ImageLoader(cacheDir, async, default_image, loading_image) {

			@Override
			protected void onImageLoaded(String key, String url, ImageView imageView, Extra extra, Bitmap bitmap) {
				super.onImageLoaded(key, url, imageView, extra, bitmap);
				ImageLoadViewPageAdapter.this.onImageLoaded(key, url, imageView, (E) (extra == null ? null : extra), bitmap);
			}

		};
		mContext = context;
		mList = new ArrayList<T>();
	}

	public void setCacheCapacity(int capacity) {
		mImageLoader.setCacheCapacity(capacity);
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Copies the references from dataset into the internal list, then tells the loader to release
	 * its cache because the old items are gone. A null argument is ignored, and no notification is
	 * sent here.
	 */
	public void setDataSet(List<T> dataset) {
		if (dataset != null) {
			mList.clear();
			mList.addAll(dataset);
			mImageLoader.releaseCache();
		}
	}

	public void updateDataSet(List<T> dataset) {
		if (dataset != null) {
			setDataSet(dataset);
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends without releasing the loader cache, so images already cached for earlier items
	 * remain.
	 */
	public void add2DataSet(List<T> dataset) {
		if (dataset != null) {
			mList.addAll(dataset);
			notifyDataSetChanged();
		}
	}

	public T getItem(int position) {
		// Returns null for any position outside 0..getCount()-1; for example, position 5 in a list
		// of 5 items gives null.
		return mList != null && position >= 0 && position <= getCount() - 1 ? mList.get(position) : null;
	}

	@Override
	public int getItemPosition(Object object)
	{
		// Reporting POSITION_NONE for every object makes ViewPager drop and recreate all pages on
		// each notifyDataSetChanged, so the pages always reflect the current list.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison means the object produced for each page must be the page's View
		// itself.
		return view == object;
	}

	protected void bindImage(String imgName, String imgUrl, ImageView imageView, E extra) {
		mImageLoader.bindImage(imgName, imgUrl, imageView, extra);
	}

	protected void onImageLoaded(String imgName, String imgUrl, ImageView imageView, E extra, Bitmap bitmap)
	{
	}

	@Override
	public void onResume()
	{
		mImageLoader.onResume();
	}

	public void onPause()
	{
		mImageLoader.onPause();
	}

	public void onStop()
	{
		mImageLoader.onStop();
	}

	public void onDestroy()
	{
		mImageLoader.onDestroy();
	}

}
