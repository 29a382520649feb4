/*
 * Shows the user's favourited activities in a pull-to-refresh list, grouped, with two activities
 * per row. All work runs through one HttpHandler. An empty message whose code is sent to
 * onPostExecute either starts a query after setting the tage, or applies a finished result to the
 * views. The response JSON reaches doInBackground under that tage, is parsed there, and leads to a
 * follow-up message (update, error or removal) back to onPostExecute. The isLoading and isRemoving
 * flags keep a second refresh or delete from starting while one is still pending.
 */
package com.fenlera.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.adapter.PageMainGridAdapter;
import com.fenlera.bean.ActListBean;
import com.fenlera.bean.ActListItemBean;
import com.fenlera.bean.ActListItemBeanDouble;
import com.fenlera.dao.Dao;
import com.fenlera.global.GlobalUtils;
import com.fenlera.global.JsonUtil;
import com.fenlera.global.PreferencesTool;
import com.fenlera.http.HttpRequest;
import com.fenlera.view.MyListView;
import com.fenlera.view.SupernatantToolBar;
import com.lib.api.http.HttpHandler;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 收藏活动
 */
public class ActivityFavorite extends BaseLoadingActivity {

	private SupernatantToolBar toolBar;
	private RelativeLayout list_layout;
	/**
	 * Together with list_layout these panels show the loading, error, list and empty states; the
	 * handler switches their visibility.
	 */
	private LinearLayout page_loading, ex_layout, content_empty;
	private ImageView go_top;
	private MyListView myListView;

	private Context context;
	/**
	 * Set only by onRefresh and cleared by every load outcome (DATA_EX, UPDATE_UI, REFRESH_EX);
	 * the load started in onResume does not set it.
	 */
	private boolean isLoading = false;
	/**
	 * Set in removeCollect and cleared once the delete response has been parsed, whether or not
	 * the delete succeeded.
	 */
	private boolean isRemoving = false;

	private PageMainGridAdapter adapter;

	/**
	 * The 1000x codes start requests and tag their responses; the 2000x codes are the UI steps
	 * sent after parsing.
	 */
	private static final int HANDLER_ACTION_GET_DATA = 10001;
	private static final int HANDLER_ACTION_REFRESH = 10002;
	private static final int HANDLER_ACTION_ACT_COLLECT = 10003;
	private static final int HANDLER_ACTION_DATA_EX = 20001;
	private static final int HANDLER_ACTION_REFRESH_EX = 20002;
	private static final int HANDLER_ACTION_UPDATE_UI = 20003;
	private static final int HANDLER_ACTION_COLLECT_RETURN = 20004;

	private ArrayList<ActListBean> actListBeans;
	private ArrayList<ActListItemBeanDouble> beanDoubles;
	/**
	 * Saved by removeCollect so that COLLECT_RETURN can remove the same item later; -1 means no
	 * delete has been recorded.
	 */
	private int collect_position = -1, collect_type = -1;
	private int collect_groupIndex = -1, collect_itemIndex = -1;

	private HttpHandler httpHandler;

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.icon_left:
				finish();
				break;
			// Tapping the error panel retries the first load and switches back to the loading
			// panel.
			case R.id.ex_layout:
				httpHandler.sendEmptyMessage(HANDLER_ACTION_GET_DATA);
				list_layout.setVisibility(View.GONE);
				content_empty.setVisibility(View.GONE);
				ex_layout.setVisibility(View.GONE);
				page_loading.setVisibility(View.VISIBLE);
				break;
			case R.id.go_top:
				// Jumps to row 3 first so the smooth scroll to row 0 covers only a few rows;
				// errors from either call are ignored.
				try {
					myListView.setSelection(3);
				} catch (Exception e) {
				}
				try {
					myListView.smoothScrollToPosition(0);
				} catch (Exception e) {
				}
				break;
			}
		}

	};

	MyListView.IMyListViewListener listViewListener = new MyListView.IMyListViewListener() {

		@Override
		public void onScrollChanged(float l, float t, float oldl, float oldt) {
		}

		@Override
		public void onRefresh() {
			// A pull while a request is pending is ignored, so only one refresh query is
			// outstanding at a time.
			if (!isLoading) {
				isLoading = true;
				httpHandler.sendEmptyMessage(HANDLER_ACTION_REFRESH);
			}
		}

		@Override
		public void onLoadMore() {
		}
	};

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The back-to-top button appears once more than three rows have scrolled past the top.
			go_top.setVisibility(firstVisibleItem > 3 ? View.VISIBLE
					: View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);

		context = this;

		initTitleBar();
		initHandler();

		toolBar = (SupernatantToolBar) findViewById(R.id.tool_bar);
		toolBar.setVisibilityForAction_2(View.GONE);
		toolBar.setCheckLogin3(true);
		toolBar.setCaller1("ShouCang_To_UserCenter");
		toolBar.setCaller3("ShouCang_To_Bag");

		list_layout = (RelativeLayout) findViewById(R.id.list_layout);
		page_loading = (LinearLayout) findViewById(R.id.page_loading);
		ex_layout = (LinearLayout) findViewById(R.id.ex_layout);
		ex_layout.setOnClickListener(clickListener);
		content_empty = (LinearLayout) findViewById(R.id.content_empty);

		go_top = (ImageView) findViewById(R.id.go_top);
		go_top.setOnClickListener(clickListener);

		myListView = (MyListView) findViewById(R.id.content_list);
		myListView.setPullLoadEnable(false);
		myListView.setPullRefreshEnable(true);
		myListView.setMyListViewListener(listViewListener);
		myListView.setOnScrollListener(scrollListener);

		adapter = new PageMainGridAdapter(context);
		adapter.setFromCtx(this);
		myListView.setAdapter(adapter);

		listViewReset();
	}

	@Override
	protected void onResume() {
		super.onResume();
		toolBar.updateForAction_3();

		// Every return to this screen reloads the list from the server and shows the loading panel
		// until the result arrives.
		list_layout.setVisibility(View.GONE);
		content_empty.setVisibility(View.GONE);
		ex_layout.setVisibility(View.GONE);
		page_loading.setVisibility(View.VISIBLE);
		httpHandler.sendEmptyMessage(HANDLER_ACTION_GET_DATA);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initTitleBar() {
		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		title_bar.setBackgroundColor(getResources().getColor(
				R.color.title_bar_bg));

		ImageView btn_left = (ImageView) title_bar.findViewById(R.id.icon_left);
		btn_left.setImageResource(R.drawable.bt_back);
		btn_left.setOnClickListener(clickListener);

		ImageView btn_center = (ImageView) title_bar
				.findViewById(R.id.icon_center);
		btn_center.setVisibility(View.GONE);

		ImageView btn_right = (ImageView) title_bar
				.findViewById(R.id.icon_right);
		btn_right.setVisibility(View.GONE);

		TextView textView = (TextView) title_bar.findViewById(R.id.txt_center);
		textView.setTextColor(getResources().getColor(R.color.txt_white));
		textView.setText(R.string.title_favorite);
		textView.setVisibility(View.VISIBLE);
	}

	private void initHandler() {
		httpHandler = new HttpHandler(context) {

			@Override
			public void doInBackground(Message msg) {
				Bundle data = msg.getData();
				// The tage tells which request produced this JSON, so the same parser can take
				// different error paths.
				int tage = data.getInt("tage");
				String json = data.getString("data");
				switch (tage) {
				case HANDLER_ACTION_GET_DATA:
					checkDataForActContent(json, false);
					break;
				case HANDLER_ACTION_REFRESH:
					checkDataForActContent(json, true);
					break;
				case HANDLER_ACTION_ACT_COLLECT:
					checkDataForActCollect(json);
					// Cleared even when the delete failed or could not be parsed, so the user can
					// try again.
					isRemoving = false;
					break;
				default:
					break;
				}
			}

			@Override
			protected void onPostExecute(Message msg) {
				int action = msg.what;
				switch (action) {
				case HANDLER_ACTION_GET_DATA:
					// The tage must be set before the query because the response is routed by it;
					// GET_DATA and REFRESH send the same query and differ only in this tage.
					httpHandler.setTage(HANDLER_ACTION_GET_DATA);
					HttpRequest.queryCollection(httpHandler, Dao.getUser()
							.getId(), "2", 1, 100, 720, 1080);
					break;
				case HANDLER_ACTION_REFRESH:
					httpHandler.setTage(HANDLER_ACTION_REFRESH);
					HttpRequest.queryCollection(httpHandler, Dao.getUser()
							.getId(), "2", 1, 100, 720, 1080);
					break;
				// A failed first load shows the retry panel, while a failed refresh (REFRESH_EX)
				// keeps the current list and only stops the refresh indicator.
				case HANDLER_ACTION_DATA_EX:
					isLoading = false;
					list_layout.setVisibility(View.GONE);
					content_empty.setVisibility(View.GONE);
					page_loading.setVisibility(View.GONE);
					ex_layout.setVisibility(View.VISIBLE);
					break;
				case HANDLER_ACTION_UPDATE_UI:
					isLoading = false;
					adapter.updateDataSet(beanDoubles);
					listViewReset();
					list_layout.setVisibility(View.VISIBLE);
					page_loading.setVisibility(View.GONE);
					ex_layout.setVisibility(View.GONE);
					// With no rows, the empty panel is shown while list_layout is also visible.
					content_empty
							.setVisibility(beanDoubles.size() > 0 ? View.GONE
									: View.VISIBLE);
					break;
				case HANDLER_ACTION_REFRESH_EX:
					isLoading = false;
					listViewReset();
					break;
				case HANDLER_ACTION_COLLECT_RETURN:
					// The item is removed from the adapter by position and type and from the
					// source groups by index, then rows are rebuilt so pairs shift. For example,
					// items [a,b,c] minus b give the single row (a,c) instead of (a,b),(c).
					adapter.removeCollection(collect_position, collect_type);
					actListBeans.get(collect_groupIndex).getList()
							.remove(collect_itemIndex);
					convertData();
					adapter.updateDataSet(beanDoubles);
					GlobalUtils.showToast(context, R.string.change_success);
					break;
				}
			}
		};
	}

	private void checkDataForActContent(String json, boolean isRefresh) {
		// A null or empty response and a parse result of null are both treated as load failures.
		if (json != null && !"".equalsIgnoreCase(json)) {
			actListBeans = JsonUtil.getCollectedActs(json);
			if (actListBeans == null) {
				if (isRefresh)
					httpHandler.sendEmptyMessage(HANDLER_ACTION_REFRESH_EX);
				else
					httpHandler.sendEmptyMessage(HANDLER_ACTION_DATA_EX);
			} else {
				convertData();
				httpHandler.sendEmptyMessage(HANDLER_ACTION_UPDATE_UI);
			}
		} else {
			if (isRefresh)
				httpHandler.sendEmptyMessage(HANDLER_ACTION_REFRESH_EX);
			else
				httpHandler.sendEmptyMessage(HANDLER_ACTION_DATA_EX);
		}
	}
	/**
	 * 把各组活动重新组装成每行两项的数据，组内首项标记为分组头
	 */
	private void convertData() {
		// Each group of n items yields (n+1)/2 rows. For example, 5 items give rows starting at
		// item indices 0, 2 and 4, and the last row has only bean_1. itemIndex records the even
		// index of bean_1.
		beanDoubles = new ArrayList<ActListItemBeanDouble>();
		for (int x = 0; x < actListBeans.size(); x++) {
			ActListBean actListBean = actListBeans.get(x);
			//有描述的组，首项显示分组图标和描述
			if (actListBean.getDesc() != null
					&& !"".equalsIgnoreCase(actListBean.getDesc())
					&& actListBean.getList().size() > 0) {
				actListBean.getList().get(0).setGroup(true);
				actListBean.getList().get(0)
						.setGroupImgId(R.drawable.collect_sales_time_icon);
				actListBean.getList().get(0).setGroupTxt(actListBean.getDesc());
			}
			//此处的循环把一组里的数据两两合成一行
			for (int i = 0; i < actListBean.getList().size(); i = i + 2) {
				ActListItemBeanDouble beanDouble = new ActListItemBeanDouble();
				beanDouble.setGroupIndex(x);
				beanDouble.setItemIndex(i);
				// Only the first row of a group can carry the header, copied from the flags set on
				// item 0 above.
				if (i == 0 && actListBean.getList().get(i).isGroup()) {
					beanDouble.setGroup(true);
					beanDouble.setGroupImgId(actListBean.getList().get(i)
							.getGroupImgId());
					beanDouble.setGroupTxt(actListBean.getList().get(i)
							.getGroupTxt());
				}
				beanDouble.setBean_1(actListBean.getList().get(i));
				if (i + 1 < actListBean.getList().size()) {
					beanDouble.setBean_2(actListBean.getList().get(i + 1));
				}
				beanDoubles.add(beanDouble);
			}
		}
	}

	/**
	 * Only a "code" of "0" triggers removal; any other code, a missing code or a JSON error leaves
	 * the list unchanged without notice.
	 */
	private void checkDataForActCollect(String json) {
		if (json != null && !"".equalsIgnoreCase(json)) {
			try {
				JSONObject object = new JSONObject(json);
				if (object.has("code")) {
					String re = object.getString("code");
					if ("0".equalsIgnoreCase(re)) {
						httpHandler
								.sendEmptyMessage(HANDLER_ACTION_COLLECT_RETURN);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public void removeCollect(int position, int type, ActListItemBean bean,
			int groupIdx, int itemIdx) {
		// Calls made while a delete is pending are dropped, and their indices are not recorded.
		if (!isRemoving) {
			isRemoving = true;
			collect_position = position;
			collect_type = type;
			collect_groupIndex = groupIdx;
			collect_itemIndex = itemIdx;
			httpHandler.setTage(HANDLER_ACTION_ACT_COLLECT);
			HttpRequest.deleteCollection(httpHandler,
					Dao.getUser().getId(), bean.getActivityid());
		}
	}

	/**
	 * Stops the refresh indicator and labels it with the time saved at the previous reset, or
	 * 0000-00-00 00:00 if none was saved. It then stores the current date under the favourites
	 * title key for the next reset.
	 */
	private void listViewReset() {
		myListView.stopRefresh();
		String time = PreferencesTool.getRefreshTime(context,
				getString(R.string.title_favorite));
		myListView.setRefreshTime("".equalsIgnoreCase(time) ? "0000-00-00 00:00"
				: time);
		PreferencesTool.setRefreshTime(context,
				getString(R.string.title_favorite), GlobalUtils.getDate());
	}

}
