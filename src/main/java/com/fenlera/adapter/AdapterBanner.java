/*
 * Pages banner images for a view pager and reports taps on them. Pages are never removed.
 * instantiateItem reuses the child at the page's index when one exists, and otherwise inflates and
 * appends a new one. A tap posts a message with the default what value and the page position in
 * arg1.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenlera.R;
import com.fenlera.dao.Dao;
import com.lib.api.bean.ImageBean;
import com.tool.adapter.ImageLoadViewPageAdapter;
import com.tool.load.cache.Extra;

/**
 * 首页image的大图适配器
 */
public class AdapterBanner extends ImageLoadViewPageAdapter<ImageBean, Extra> implements
		View.OnClickListener {

	private final Handler mHandler;
	
	public AdapterBanner(Context context, Handler handler) {
		super(context, Dao.getImageCacheDir(), true, R.color.txt_white, R.color.txt_white);
		this.mHandler=handler;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		/**不要去remove**/
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view=null;
		ViewHolder holder=null;
		// Because destroyItem keeps every page, a revisited position finds its earlier view: after
		// pages 0 and 1 are built the container holds two children, and position 1 gets child 1
		// back.
		if(position<container.getChildCount()) {
			view=container.getChildAt(position);
			holder=(ViewHolder)view.getTag();
		}else {
			view=LayoutInflater.from(getContext()).inflate(R.layout.layout_adapter_banner	, null);
			holder=new ViewHolder();			
			holder.image=(ImageView)view.findViewById(R.id.image);
			holder.image.setOnClickListener(this);
			container.addView(view);
			view.setTag(holder);
		}
		
		ImageBean bean=getItem(position);
		
		// The position tag is what onClick reads to tell which banner was tapped.
		holder.image.setTag(R.string.key_tag_integer, position);
		if(bean!=null) {
			bindImage(bean.getKey(), bean.getUrl(), holder.image,null);
		}
		return view;
	}
	
	class ViewHolder {
		ImageView image;
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.image) {
			int position=Integer.valueOf(v.getTag(R.string.key_tag_integer).toString());
			Message msg=mHandler.obtainMessage();
			msg.arg1=position;
			mHandler.sendMessage(msg);
		}
	}

}
