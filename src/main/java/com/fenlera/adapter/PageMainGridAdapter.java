/*
 * Shows activity pairs in a two-column grid, with optional group headers and a tappable row that
 * loads the next page. Each ActListItemBeanDouble row holds bean_1 and an optional bean_2.
 * getItemViewType picks the content or click layout. getView writes each row's position into its
 * child views' ids and the slot number (1 or 2) into their tags. The item and collect click
 * listeners read those values back to find the bean. fromCtx, set through setFromCtx, decides
 * whether taps open a product list, collect through PageMainGridFragment or remove through
 * ActivityFavorite. updateCollection and removeCollection then sync the beans, the cancel-id list
 * and LocalPushService.
 */
package com.fenlera.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.ActivityFavorite;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.common.ActivityProductLists;
import com.fenlera.bean.ActListItemBean;
import com.fenlera.bean.ActListItemBeanDouble;
import com.fenlera.dao.Dao;
import com.fenlera.fragment.PageMainGridFragment;
import com.fenlera.global.GlobalUtils;
import com.fenlera.global.PreferencesTool;
import com.fenlera.service.LocalPushService;
import com.lib.api.bean.ImageBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tool.adapter.ImageLoadAdapter;
import com.tool.load.cache.Extra;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

/**
 * 今天一览：全部列表
 */
public class PageMainGridAdapter extends
		ImageLoadAdapter<ActListItemBeanDouble, Extra> {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Host that receives click callbacks. Only PageMainGridFragment and ActivityFavorite are acted
	 * on; any other value, including null, makes taps do nothing beyond the login check and
	 * analytics.
	 */
	private Object fromCtx;

	public PageMainGridAdapter(Context context) {
		super(context, Dao.getImageCacheDir(), true, R.color.txt_white,
				R.color.txt_white);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setFromCtx(Object fromCtx) {
		this.fromCtx = fromCtx;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object tag = null;
		int type = this.getItemViewType(position);
		ContentItem holder1 = null;
		// A recycled view is reused only for its own type, since getViewTypeCount reports two
		// types; the ClickItem tag carries no fields, so nothing is read from it.
		if (convertView != null) {
			switch (type) {
			case TYPE_CONTENT:
				holder1 = (ContentItem) convertView.getTag();
				break;
			case TYPE_CLICK:
				tag = (ClickItem) convertView.getTag();
				break;
			}
		} else {
			switch (type) {
			case TYPE_CONTENT:
				convertView = inflater.inflate(R.layout.page_main_grid_item,
						null);

				holder1 = new ContentItem();

				holder1.head_view = (LinearLayout) convertView
						.findViewById(R.id.head_view);

				holder1.item_1 = (LinearLayout) convertView
						.findViewById(R.id.item_1);
				holder1.item_1.setOnClickListener(itemClickListener);
				holder1.item_2 = (LinearLayout) convertView
						.findViewById(R.id.item_2);
				holder1.item_2.setOnClickListener(itemClickListener);

				holder1.item_1_favorite = (LinearLayout) convertView
						.findViewById(R.id.item_1_favorite);
				holder1.item_1_favorite.setOnClickListener(collectClickListener);

				holder1.item_2_favorite = (LinearLayout) convertView
						.findViewById(R.id.item_2_favorite);
				holder1.item_2_favorite.setOnClickListener(collectClickListener);

				holder1.bottom_margin = (LinearLayout) convertView
						.findViewById(R.id.bottom_margin);

				holder1.head_icon = (ImageView) convertView
						.findViewById(R.id.head_icon);

				// Each image is as tall as half of the screen width less 30dp. For example, on a
				// 1080 px screen where 30dp is 90 px, w = 990 and each image is 495 px high.
				int w = GlobalUtils.getDisplayMetrics((Activity) context)[0];
				w = w
						- GlobalUtils
								.dip2px(context, 30.0F);

				holder1.item_1_img = (ImageView) convertView
						.findViewById(R.id.item_1_img);
				ViewGroup.LayoutParams item1_params = holder1.item_1_img
						.getLayoutParams();
				item1_params.height = w / 2;

				holder1.item_2_img = (ImageView) convertView
						.findViewById(R.id.item_2_img);
				ViewGroup.LayoutParams item2_params = holder1.item_2_img
						.getLayoutParams();
				item2_params.height = w / 2;

				holder1.item_1_favorite_icon = (ImageView) convertView
						.findViewById(R.id.item_1_favorite_icon);
				holder1.item_2_favorite_icon = (ImageView) convertView
						.findViewById(R.id.item_2_favorite_icon);

				holder1.head_text = (TextView) convertView
						.findViewById(R.id.head_text);
				holder1.item_1_text = (TextView) convertView
						.findViewById(R.id.item_1_text);
				holder1.item_2_text = (TextView) convertView
						.findViewById(R.id.item_2_text);
				holder1.item_1_favorite_text = (TextView) convertView
						.findViewById(R.id.item_1_favorite_text);
				holder1.item_2_favorite_text = (TextView) convertView
						.findViewById(R.id.item_2_favorite_text);

				convertView.setTag(holder1);
				break;
			case TYPE_CLICK:
				convertView = inflater.inflate(R.layout.page_main_click_item,
						null);
				ClickItem holder = new ClickItem();
				convertView.setTag(holder);
				// Tapping the click row asks ActivityMain to show the next batch, so this type
				// also requires the context to be an ActivityMain.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((ActivityMain) context).listActionShowNext();
					}
				});
				break;
			}
		}

		switch (type) {
		case TYPE_CONTENT:
			// The header is set to GONE rather than left alone so that a recycled view does not
			// keep a header from an earlier row.
			boolean isGroup = getItem(position).isGroup();
			holder1.head_view.setVisibility(isGroup ? View.VISIBLE : View.GONE);

			if (isGroup) {
				holder1.head_icon.setBackgroundResource(getItem(position)
						.getGroupImgId());
				holder1.head_text.setText(getItem(position).getGroupTxt());
			}

			// The listeners have no other link to the data, so the adapter position is stored as
			// the view id and the slot number as the tag. Both are rewritten on every bind because
			// recycled views move between positions.
			holder1.item_1.setId(position);
			holder1.item_1.setTag(1);

			holder1.item_1_favorite.setId(position);
			holder1.item_1_favorite.setTag(1);
			holder1.item_1_favorite.setVisibility(View.VISIBLE);

			holder1.item_1_text.setText(getItem(position).getBean_1()
					.getActivityname());
			// Only the exact string "0" counts as not collected (case is ignored); any other
			// value, including null, takes the collected branch.
			if (("0").equalsIgnoreCase(getItem(position).getBean_1()
					.getIscollect())) {
				holder1.item_1_favorite_icon
						.setBackgroundResource(R.drawable.act_uncollected);
				holder1.item_1_favorite_text
						.setText(R.string.collect);
				holder1.item_1_favorite_text.setTextColor(context.getResources()
						.getColor(R.color.grid_item_txt_des));
				
				holder1.item_1_favorite
						.setBackgroundResource(R.drawable.act_uncollected_bg);
			} else {
				holder1.item_1_favorite_icon
						.setBackgroundResource(R.drawable.act_collected);
				
				holder1.item_1_favorite_text
						.setText(R.string.collected);
				holder1.item_1_favorite_text.setTextColor(context.getResources()
						.getColor(R.color.txt_white));
				holder1.item_1_favorite
						.setBackgroundResource(R.drawable.act_collected_bg);
				
				// On the favorites screen the remove button is hidden once the activity has
				// started. The check uses the device clock plus the stored server offset, so with
				// an offset of 5000 ms, an activity starting at T hides at device time T-5000.
				// Long.valueOf throws NumberFormatException if starttime is not numeric.
				if (this.fromCtx instanceof ActivityFavorite) {
					long cur_time = System.currentTimeMillis()
							+ PreferencesTool.getDifferenceTime(context);
					long start_time = Long.valueOf(getItem(position).getBean_1()
							.getStarttime());
					if (cur_time >= start_time) {
						holder1.item_1_favorite.setVisibility(View.GONE);
					}
				}
			}
			ImageBean imgData = new ImageBean();
			imgData.setUrl(getItem(position).getBean_1().getPic());
			imgData.setKey(URLEncoder.encode(""
					+ getItem(position).getBean_1().getPic()));

			Dao.buildImageURL(imgData, 720, 1280);
			bindImage(imgData.getKey(), imgData.getUrl(), holder1.item_1_img,
					null);

			// item_2
			holder1.item_2.setId(position);
			holder1.item_2.setTag(2);
			// An odd last item has no bean_2. That slot is made INVISIBLE instead of GONE so that
			// bean_1 keeps its half-width place, and both its views are made unclickable.
			boolean show_item2 = getItem(position).getBean_2() != null;
			holder1.item_2.setClickable(show_item2);
			holder1.item_2.setVisibility(show_item2 ? View.VISIBLE
					: View.INVISIBLE);

			holder1.item_2_favorite.setClickable(show_item2);
			if (show_item2) {
				holder1.item_2_favorite.setId(position);
				holder1.item_2_favorite.setTag(2);
				holder1.item_2_favorite.setVisibility(View.VISIBLE);

				holder1.item_2_text.setText(getItem(position).getBean_2()
						.getActivityname());
				
				if (("0").equalsIgnoreCase(getItem(position).getBean_2()
						.getIscollect())) {
					holder1.item_2_favorite_icon
							.setBackgroundResource(R.drawable.act_uncollected);
					holder1.item_2_favorite_text
							.setText(R.string.collect);
					holder1.item_2_favorite_text
							.setTextColor(context.getResources().getColor(
									R.color.grid_item_txt_des));
					
					holder1.item_2_favorite
							.setBackgroundResource(R.drawable.act_uncollected_bg);
				} else {
					holder1.item_2_favorite_icon
							.setBackgroundResource(R.drawable.act_collected);
					holder1.item_2_favorite_text
							.setText(R.string.collected);
					holder1.item_2_favorite_text.setTextColor(context.getResources()
							.getColor(R.color.txt_white));
					holder1.item_2_favorite
							.setBackgroundResource(R.drawable.act_collected_bg);
					
					if (this.fromCtx instanceof ActivityFavorite) {
						long cur_time = System.currentTimeMillis()
								+ PreferencesTool
										.getDifferenceTime(context);
						long start_time = Long.valueOf(getItem(position)
								.getBean_2().getStarttime());
						if (cur_time >= start_time) {
							holder1.item_2_favorite.setVisibility(View.GONE);
						}
					}
				}

				ImageBean imgData2 = new ImageBean();
				imgData2.setUrl(getItem(position).getBean_2().getPic());
				imgData2.setKey(URLEncoder.encode(""
						+ getItem(position).getBean_2().getPic()));

				Dao.buildImageURL(imgData2, 720, 1280);
				bindImage(imgData2.getKey(), imgData2.getUrl(),
						holder1.item_2_img, null);
			}

			// bottom_margin
			boolean last = position == (getCount() - 1);
			// Extra space is shown only under the final row of the list.
			holder1.bottom_margin.setVisibility(last ? View.VISIBLE : View.GONE);

			break;
		case TYPE_CLICK:
			break;
		}

		return convertView;
	}

	/**
	 * Looks up bean_1 or bean_2 from the id and tag set in getView. Only the favorites host
	 * reacts: it logs an analytics event and opens ActivityProductLists with the title, id, image
	 * and brand name; a PageMainGridFragment host does nothing.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = v.getId();
			int type = (Integer) v.getTag();
			ActListItemBean bean;

			if (1 == type) {
				bean = getItem(position).getBean_1();
			} else {
				bean = getItem(position).getBean_2();
			}

			if (fromCtx instanceof PageMainGridFragment) {
			} else if (fromCtx instanceof ActivityFavorite) {

				MobclickAgent.onEvent(getContext(),
						"ShouCang_To_List");

				Intent intent = new Intent(context,
						ActivityProductLists.class);
				intent.putExtra("title", bean.getActivityname());
				intent.putExtra("data", bean.getActivityid());
				intent.putExtra("image", bean.getPic());
				intent.putExtra("active_brandname", bean.getBrandcnname());
				context.startActivity(intent);
			}
		}
	};

	/**
	 * Users who are not logged in are sent to ActivityLogin with a toast and nothing else happens.
	 * Otherwise the slot's bean is resolved and passed to the host.
	 */
	View.OnClickListener collectClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!Dao.getUser().isLogin()) {
				context.startActivity(new Intent(context,
						ActivityLogin.class));
				GlobalUtils.showToast(context, R.string.need_login);
			} else {
				MobclickAgent.onEvent(getContext(),
						"KSYG_Shoucang");

				int position = v.getId();
				int type = (Integer) v.getTag();
				ActListItemBean bean;
				ActListItemBeanDouble pairBean = getItem(position);
				int groupIndex = pairBean.getGroupIndex();
				int itemIndex = pairBean.getItemIndex();

				// itemIndex from the pair refers to bean_1, so slot 2 adds one to address the
				// second item of the same group.
				if (1 == type) {
					bean = getItem(position).getBean_1();
				} else {
					bean = getItem(position).getBean_2();
					itemIndex++;
				}

				if (fromCtx instanceof PageMainGridFragment) {

					// The grid only adds favorites: an item already collected ignores the tap, and
					// removal is possible only from ActivityFavorite, which gets the group and
					// item indexes as well.
					if (("0").equalsIgnoreCase(bean.getIscollect())) {
						((PageMainGridFragment) fromCtx).itemCollect(position,
								type, bean);
					}
				} else if (fromCtx instanceof ActivityFavorite) {
					((ActivityFavorite) fromCtx).removeCollect(position, type,
							bean, groupIndex, itemIndex);
				}
			}
		}
	};

	/**
	 * Values must stay in 0..ITEM_TYPE_COUNT-1 because the list uses them to index its recycle
	 * pools.
	 */
	private final int TYPE_CONTENT = 0;
	private final int TYPE_CLICK = 1;
	private final int ITEM_TYPE_COUNT = 2;

	/**
	 * Rows flagged isClick use the load-more layout; all others are content pairs.
	 */
	@Override
	public int getItemViewType(int position) {
		boolean isClick = getItem(position).isClick();

		return isClick ? TYPE_CLICK : TYPE_CONTENT;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}

	@Override
	protected void bindImage(String key, String url, ImageView image,
			Extra extra) {
		ImageLoader.getInstance().displayImage(url, image);
	}

	private class ContentItem {
		LinearLayout head_view;
		LinearLayout item_1;
		LinearLayout item_2;
		LinearLayout item_1_favorite;
		LinearLayout item_2_favorite;
		ImageView item_1_favorite_icon;
		ImageView item_2_favorite_icon;
		TextView item_1_favorite_text;
		TextView item_2_favorite_text;
		LinearLayout bottom_margin;
		ImageView head_icon;
		ImageView item_1_img;
		ImageView item_2_img;
		TextView head_text;
		TextView item_1_text;
		TextView item_2_text;
	}

	private class ClickItem {
	}

	/**
	 * Called after a collect succeeds; position -1 means nothing to update. It marks the chosen
	 * bean as collected and drops its id from the app-wide cancel list.
	 */
	public void updateCollection(int position, int type) {
		if (-1 != position) {
			if (1 == type) {
				getItem(position).getBean_1().setIscollect("1");
				Fenlera.delCancelIdFromList(getItem(position).getBean_1()
						.getActivityid());
			} else {
				getItem(position).getBean_2().setIscollect("1");
				Fenlera.delCancelIdFromList(getItem(position).getBean_2()
						.getActivityid());
			}

			// Redraws the rows so the button switches to the collected look set in getView.
			this.notifyDataSetChanged();

			// 订阅信息
			Intent intent = new Intent(context, LocalPushService.class);
			// Type 1 asks LocalPushService to subscribe to the bean, the opposite of the type 0
			// used in removeCollection.
			intent.putExtra("type", 1);
			intent.putExtra("bean", 1 == type ? getItem(position).getBean_1()
					: getItem(position).getBean_2());
			context.startService(intent);
		}
	}

	/**
	 * 从收藏列表中移除
	 * 
	 * @param position
	 * @param type
	 */
	public void removeCollection(int position, int type) {
		// Position -1 is ignored. The service is told to unsubscribe (type 0) and the id is added
		// to the cancel list; the bean's iscollect flag is not changed and no redraw is requested
		// here.
		if (-1 != position) {
			Intent intent = new Intent(context, LocalPushService.class);
			intent.putExtra("type", 0);
			intent.putExtra("bean", 1 == type ? getItem(position).getBean_1()
					: getItem(position).getBean_2());
			context.startService(intent);
			
			if (1 == type) {
				Fenlera.addCancelIdToList(getItem(position).getBean_1()
						.getActivityid());
			}else{
				Fenlera.addCancelIdToList(getItem(position).getBean_2()
						.getActivityid());
			}			
		}

	}
}
