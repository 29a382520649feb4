/*
 * Adapts a list of groups, each group itself a list of children, to an ExpandableListView, and
 * routes image loading through one ImageLoader it owns. Subclasses build the views and call
 * bindImage. The loader's completion callback is forwarded to onImageLoaded with the extra cast to
 * E. The lifecycle methods forward resume, pause, stop and destroy to that same loader.
 */
package com.tool.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.tool.app.LoadingActivity;
import com.tool.load.ImageLoader;
import com.tool.load.cache.Extra;

import java.util.ArrayList;
import java.util.List;

public abstract class ImageLoadExpandableListAdapter<Child, Parent extends List<Child>, E extends Extra> extends BaseExpandableListAdapter implements LoadingActivity.LifeCycleMoniter
{

	/**
	 * Holds the groups in order, and a group's index in this list is also its id. The list object
	 * itself is never replaced; it is only cleared and refilled.
	 */
	private List<Parent> mDataSets;
	private Context mContext;
	private ImageLoader mImageLoader;

	/**
	 * 
	 * @param context
	 * @param cacheDir
	 * @param async
	 * @param default_image  图片缺省图片
	 * @param loading_image 图片加载图片
	 */
	public ImageLoadExpandableListAdapter(Context context, String cacheDir, boolean async, int default_image, int loading_image)
	{
		mContext = context;
		mDataSets = new ArrayList<Parent>();
		// The anonymous subclass lets the loader's own completion work run first, then hands the
		// result to this adapter's hook.
		mImageLoader = new ImageLoader(cacheDir, async, default_image, loading_image)
		{

			@SuppressWarnings("unchecked")
			@Override
			protected void onImageLoaded(String imgName, String imgUrl, ImageView imageView, Extra extra, Bitmap bitmap)
			{
				super.onImageLoaded(imgName, imgUrl, imageView, extra, bitmap);
				// The cast to E is unchecked, so because of generic erasure nothing is verified
				// here. A wrong Extra type would only fail where a subclass uses the value.
				ImageLoadExpandableListAdapter.this.onImageLoaded(imgName, imgUrl, imageView, (E) (extra == null ? null : extra), bitmap);

			}

		};

	}

	public Context getContext()
	{
		return mContext;
	}

	public void updateDataSet(List<Parent> data)
	{
		if (data != null)
		{
			setDataSet(data);
			notifyDataSetChanged();
		}
	}

	/**
	 * Copies the references from data into the internal list. Unlike updateDataSet it sends no
	 * notification, so the caller must call notifyDataSetChanged. A null argument leaves the data
	 * unchanged.
	 */
	public void setDataSet(List<Parent> data)
	{
		if (data != null)
		{
			mDataSets.clear();
			mDataSets.addAll(data);
		}
	}

	public void addDataSet(List<Parent> data)
	{
		if (data != null)
		{
			mDataSets.addAll(data);
			notifyDataSetChanged();
		}
	}

	@Override
	public Child getChild(int groupPosition, int childPosition)
	{
		// Out-of-range positions yield null instead of throwing. For a group of 3 children,
		// childPosition 3 or -1 returns null. An invalid groupPosition gives a child count of 0,
		// so every child of it is null.
		return getChildrenCount(groupPosition) > childPosition && childPosition >= 0 ? (getGroup(groupPosition)).get(childPosition) : null;
	}

	/**
	 * Ids are plain positions, which is why hasStableIds reports false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		Parent item = getGroup(groupPosition);
		return item == null ? 0 : item.size();
	}

	@Override
	public Parent getGroup(int groupPosition)
	{
		return getGroupCount() > groupPosition && groupPosition >= 0 ? mDataSets.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount()
	{
		return mDataSets.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return false;
	}

	protected void onImageLoaded(String imgName, String imgUrl, ImageView imageView, E extra, Bitmap bitmap)
	{
	}

	protected void bindImage(String imgName, String imgUrl, ImageView imageView, E extra)
	{
		mImageLoader.bindImage(imgName, imgUrl, imageView, extra);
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

	@Override
	public void onDestroy()
	{
		mImageLoader.onDestroy();
	}

}
