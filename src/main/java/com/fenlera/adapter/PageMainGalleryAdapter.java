/*
 * Turns a list of ActListItemBean into full-width banner images for a picture carousel. getView
 * inflates or recycles a one-image row and sizes it from the screen width when it is first
 * created. It then builds an ImageBean from the item's pic, passes it through Dao.buildImageURL
 * and hands the result to bindImage, which loads it through the Universal Image Loader singleton.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenlera.R;
import com.fenlera.activity.ActivityMain;
import com.fenlera.bean.ActListItemBean;
import com.fenlera.dao.Dao;
import com.fenlera.global.GlobalUtils;
import com.lib.api.bean.ImageBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tool.adapter.ImageLoadAdapter;
import com.tool.load.cache.Extra;

import java.net.URLEncoder;

/**
 * 今天一览：图片轮播组件 适配器类
 */
public class PageMainGalleryAdapter extends
		ImageLoadAdapter<ActListItemBean, Extra> {
	private LayoutInflater inflater;
	private Context context;

	public PageMainGalleryAdapter(Context context) {
		super(context, Dao.getImageCacheDir(), true, R.color.txt_white,
				R.color.txt_white);
		this.context = context;
		this.inflater = LayoutInflater.from(context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.page_main_gallery_sub_item, null);

			holder = new ViewHolder();

			holder.item_img = (ImageView) convertView
					.findViewById(R.id.item_img);

			// full screen width, 680x424 aspect ratio
			ViewGroup.LayoutParams params = holder.item_img.getLayoutParams();
			// The context must be an ActivityMain or this cast throws ClassCastException. Height
			// keeps the 680:424 ratio with integer division, so a 1080 px wide screen gives
			// 1080*424/680 = 673 px.
			int w = GlobalUtils.getDisplayMetrics((ActivityMain) context)[0];
			params.width = w;
			params.height = w * 424 / 680;

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImageBean imgData = new ImageBean();
		imgData.setUrl(getItem(position).getPic());
		imgData.setKey(URLEncoder.encode("" + getItem(position).getPic()));

		// The bound address is whatever Dao.buildImageURL leaves in imgData for the 720 by 1280
		// size, not necessarily the raw pic value.
		Dao.buildImageURL(imgData, 720, 1280);
		bindImage(imgData.getKey(), imgData.getUrl(), holder.item_img, null);

		return convertView;
	}

	/**
	 * Only the URL and the target view are used; display goes straight to ImageLoader's shared
	 * instance.
	 */
	@Override
	protected void bindImage(String key, String url, ImageView image,
			Extra extra) {
		ImageLoader.getInstance().displayImage(url, image);
	}

	private class ViewHolder {
		ImageView item_img;
	}

}
