/*
 * Fills the sidebar menu from HashMap items keyed icon, name and hasLine, and highlights one
 * selected row. Positions 0 and 1 show fixed local icons, while later rows load their ImageBean
 * icon through the Universal Image Loader. Each row's view id is set to its position so one shared
 * click listener can recover the position, move the highlight and pass the position to
 * ActivityMain.sidebarAction.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.ActivityMain;
import com.fenlera.dao.Dao;
import com.lib.api.bean.ImageBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tool.adapter.ImageLoadAdapter;
import com.tool.load.cache.Extra;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class GlobalCategoryAdapter extends ImageLoadAdapter<HashMap<String, Object>, Extra> {
	/**
	 * Position of the highlighted row, changed by clicks and by setSelect.
	 */
	private int select = 0;
	private Context context;
	private LayoutInflater inflater;

	public GlobalCategoryAdapter(Context context) {
		super(context, Dao.getImageCacheDir(), true, R.color.bg_null, R.color.bg_null);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_icon_txt_left_icon_right, null);
			holder = new ViewHolder();
			holder.item_parent = (RelativeLayout) convertView.findViewById(R.id.item_parent);
			holder.icon_left = (ImageView) convertView.findViewById(R.id.icon_left);
			holder.icon_right = (ImageView) convertView.findViewById(R.id.icon_right);
			holder.txt_left = (TextView) convertView.findViewById(R.id.txt_left);
			holder.txt_left.setTextColor(context.getResources().getColor(R.color.menu_list_item_txt));
			convertView.setTag(holder);
			convertView.setOnClickListener(clickListener);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> bean = getItem(position);
		Object image = bean.get("icon");
		// Resetting to the default image first keeps a recycled row from showing an earlier row's
		// icon when this item has no ImageBean.
		holder.icon_left.setImageResource(R.drawable.menu_item_img_bg);
		if(position==0){
			holder.icon_left.setImageResource(R.drawable.menu_main_icon);
		}else if(1==position){
			holder.icon_left.setImageResource(R.drawable.menu_app_goto);
		}else if (image instanceof ImageBean) {
			ImageBean iv = (ImageBean) image;
			bindImage(iv.getKey(), iv.getUrl(), holder.icon_left, null);
		}
		convertView.findViewById(R.id.item_top_line).setVisibility(View.GONE);
		convertView.findViewById(R.id.item_bottom_line).setVisibility(View.GONE);
		// Separator lines are hidden by default and shown only when hasLine reads as "0"; a
		// missing key becomes the string "null" and so shows no lines.
		if("0".equalsIgnoreCase(String.valueOf(bean.get("hasLine")))){
			convertView.findViewById(R.id.item_top_line).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.item_bottom_line).setVisibility(View.VISIBLE);
		}
		holder.icon_right.setBackgroundResource(R.drawable.menu_arrow);
		holder.txt_left.setText(String.valueOf(bean.get("name")));
		holder.item_parent.setBackgroundResource(R.drawable.channel_item_bg);
		if (select == position) {
			holder.item_parent.setBackgroundResource(R.drawable.on_img_des_bg);
		}
		// Read back as the position in clickListener.
		convertView.setId(position);
		return convertView;
	}

	private class ViewHolder {
		private RelativeLayout item_parent;
		private ImageView icon_left, icon_right;
		private TextView txt_left;
	}
	
	View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = v.getId();
			// Position 1 never takes the highlight. The click is then logged as a Menu_Channel
			// event with the item's name, so every item needs a non-null name, and the position
			// goes to sidebarAction, which requires the adapter's context to be an ActivityMain.
			if(1!=position){
				select = position;
				notifyDataSetChanged();
			}
			HashMap<String, Object> bean = getItem(position);
			MobclickAgent.onEvent(getContext(), "Menu_Channel", bean.get("name").toString());
			((ActivityMain) context).sidebarAction(position);
		}
	};

	@Override
	protected void bindImage(String key, String source, ImageView view, Extra extra) {
		ImageLoader.getInstance().displayImage(source, view);
	}

	/**
	 * Lets the host move the highlight without a click and redraws the list.
	 */
	public void setSelect(int select) {
		this.select = select;
		notifyDataSetChanged();
	}
}
