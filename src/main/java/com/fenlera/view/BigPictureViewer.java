/*
 * Full-size image browser built on a CoverFlowGallery. setDataSet fills the gallery's adapter,
 * setCurrentPosition scrolls to a position, and tapping any image reports its position to the
 * closed listener and then hides the viewer. Each item is an ImageView sized to the screen width
 * with a 3:4 portrait height. The adapter only prepares the image URL and hands key, URL and view
 * to an OnBindLoaderListener, which does the actual loading. Rows bound while no loader listener
 * is set get no image request.
 */
package com.fenlera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenlera.R;
import com.fenlera.dao.Dao;
import com.lib.api.bean.ImageBean;
import com.tool.adapter.AbsAdapter;

import java.util.List;

public class BigPictureViewer extends FrameLayout {

	private BigPictureAdapter adapter;
	private CoverFlowGallery gallery;
	private OnBindLoaderListener mOnBindLoaderListener;
	private int imageWidth;
	private int imageHeigth;
	private OnViewerClosedListener viewerCloseListener;

	public BigPictureViewer(Context context) {
		super(context);
		initViewer();
	}

	public BigPictureViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViewer();
	}

	public BigPictureViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViewer();
	}

	private void initViewer() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_big_picture_viewer,
				this, true);
		gallery = (CoverFlowGallery) findViewById(R.id.gallery);
		adapter = new BigPictureAdapter(getContext());
		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (viewerCloseListener != null) {
					viewerCloseListener.onViewerClosed(position);
				}
				// The position goes to the listener before the viewer hides, so the listener
				// learns which image was tapped.
				BigPictureViewer.this.setVisibility(View.GONE);
			}
		});
		imageWidth = getResources().getDisplayMetrics().widthPixels;
		// The height is the width divided by 0.75; for example, 1080 px wide gives 1440 px tall.
		imageHeigth = (int) (imageWidth / 0.75f);
	}

	public void setOnBindLoaderListener(OnBindLoaderListener listener) {
		this.mOnBindLoaderListener = listener;
	}

	public void setOnViewweClosedListener(OnViewerClosedListener l) {
		viewerCloseListener = l;
	}

	public void setCurrentPosition(int currentPosition) {
		gallery.setSelection(currentPosition);
	}

	public void setDataSet(List<ImageBean> datas) {
		if (datas == null) {
			// A null list is rejected, while an empty list is passed on as is.
			throw new IllegalArgumentException("dataset must be not null");
		}
		adapter.updateDataSet(datas);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	class BigPictureAdapter extends AbsAdapter<ImageBean> {

		public BigPictureAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = null;
			// Sizing happens only when a row is first inflated. Recycled rows keep their size and
			// the ImageView stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.adapter_common_detail_item_view, null);
				image = (ImageView) convertView.findViewById(R.id.adapter_detail_image);
				ViewGroup.LayoutParams params = image.getLayoutParams();
				// When the image has no layout params, new FrameLayout params are made; otherwise
				// the existing width and height are overwritten in place.
				if (params == null) {
					params = new FrameLayout.LayoutParams(imageWidth, imageHeigth);
					image.setLayoutParams(params);
				} else {
					params.height = imageHeigth;
					params.width = imageWidth;
				}
				convertView.setTag(image);
			} else {
				image = (ImageView) convertView.getTag();
			}
			ImageBean bean = getItem(position);
			if (bean != null) {
				
				// This runs before the key and URL are read from the bean, and it gets the same
				// width and height that the view uses.
				Dao.buildImageURL(bean, imageWidth, imageHeigth);
				// Loading is left to the listener; with none set, nothing is loaded into the view.
				if (mOnBindLoaderListener != null) {
					mOnBindLoaderListener.onBindLoader(bean.getKey(), bean.getUrl(),
							image);
				}
			}
			return convertView;
		}
	}

	/**
	 * Receives the gallery position of the tapped image just before the viewer hides itself.
	 */
	public interface OnViewerClosedListener {
		public void onViewerClosed(int currentPosition);
	}

	public interface OnBindLoaderListener {

		/**
		 * 绑定image而且加载数据
		 * 
		 * @param key
		 * @param url
		 * @param view
		 */
		public void onBindLoader(String key, String url, ImageView view);
	}

}
