package com.tool.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.tool.app.LoadingActivity;
import com.tool.load.ImageLoader;
import com.tool.load.cache.Extra;

import java.util.List;

/**
 * 带图片加载的列表适配器：持有一个ImageLoader，bindImage和生命周期调用都转给它
 */
public abstract class ImageLoadAdapter<T, E extends Extra> extends AbsAdapter<T> implements LoadingActivity.LifeCycleMoniter {

	private ImageLoader mImageLoader;

	/**
	 * 
	 * @param context
	 * @param cacheDir
	 * @param async
	 * @param default_image  图片缺省图片
	 * @param loading_image 图片加载图片
	 */
	public ImageLoadAdapter(Context context, String cacheDir, boolean async, int default_image, int loading_image) {
		super(context);
		mImageLoader = new ImageLoader(cacheDir, async, default_image, loading_image);
	}

	/**
	 * 追加数据并通知列表
	 */
	public void addDataSet(List<T> dataset) {
		if (dataset != null) {
			getDataSet().addAll(dataset);
			notifyDataSetChanged();
		}
	}

	/**
	 * 列表项图片的最大宽度，子类按自己的布局返回
	 */
	public int getItemMaxImageWidth() {
		return 0;
	}

	/**
	 * 列表项图片的最大高度，子类按自己的布局返回
	 */
	public int getItemMaxImageHeigth() {
		return 0;
	}

	protected void bindImage(String imgName, String imgUrl, ImageView imageView, E extra) {
		mImageLoader.bindImage(imgName, imgUrl, imageView, extra);
	}

	@Override
	public void onResume() {
		mImageLoader.onResume();
	}

	@Override
	public void onPause() {
		mImageLoader.onPause();
	}

	@Override
	public void onStop() {
		mImageLoader.onStop();
	}

	@Override
	public void onDestroy() {
		mImageLoader.onDestroy();
	}
}
