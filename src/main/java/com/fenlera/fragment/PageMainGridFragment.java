/*
 * Loads the activity list for one navigation tab, pairs its items two per row, and shows them in a
 * pull-to-refresh list with loading, empty and error panels. Every step goes through the single
 * HttpHandler: a 1000x code sent with sendEmptyMessage reaches the what-switch in onPostExecute,
 * which starts the request tagged with that same code. The reply then arrives in doInBackground
 * under that tag, is parsed, and a 2000x code is posted back to update the views. setArguments
 * must run before onCreateView, because it builds the handler and sets the tab bean that the view
 * code uses. isLoading and isCollecting keep a refresh or a collect from overlapping another of
 * its kind.
 */
package com.fenlera.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenlera.R;
import com.fenlera.activity.BaseFragmentActivity;
import com.fenlera.adapter.PageMainGridAdapter;
import com.fenlera.bean.ActContentBean;
import com.fenlera.bean.ActListBean;
import com.fenlera.bean.ActListItemBean;
import com.fenlera.bean.ActListItemBeanDouble;
import com.fenlera.bean.NavigationBean;
import com.fenlera.dao.Dao;
import com.fenlera.global.GlobalUtils;
import com.fenlera.global.JsonUtil;
import com.fenlera.global.PreferencesTool;
import com.fenlera.http.HttpRequest;
import com.fenlera.view.MyListView;
import com.lib.api.http.HttpHandler;

import java.util.ArrayList;

import org.json.JSONObject;

public class PageMainGridFragment extends BaseFragment {
	private final static String KEY_CONTENT = "Fragment:Content";
	private BaseFragmentActivity context = null;

	private NavigationBean navigationBean;
	private RelativeLayout content_layout;
	private LinearLayout content_empty, ex_layout, page_loading;
	private ImageView mSaleOnView;

	/**
	 * The 1000x codes both start a request and tag its reply; the 2000x codes carry parsed results
	 * back to the views.
	 */
	private final static int HANDLER_ACTION_GET_DATA = 10001;
	private final static int HANDLER_ACTION_REFRESH = 10002;
	private final static int HANDLER_ACTION_ACT_COLLECT = 10003;

	private final static int HANDLER_ACTION_DATA_EX = 20001;
	private final static int HANDLER_ACTION_REFRESH_EX = 20002;
	private final static int HANDLER_ACTION_UPDATE_UI = 20003;
	private final static int HANDLER_ACTION_COLLECT_RETURN = 20004;


	private HttpHandler httpHandler;

	private boolean isLoading = false;
	private boolean isCollecting = false;
	
	private ActContentBean actContentBean;
	private ArrayList<ActListItemBeanDouble> beans;
	private PageMainGridAdapter adapter;
	private MyListView myListView;
	/**
	 * Row and type of the latest collect tap; -1 until the first tap.
	 */
	private int collect_position = -1,  collect_type = -1;
	private ImageView toTopView;

	private OnRefreshDataListener mOnRefreshDataListener;

	public void setOnRefreshDataListener(OnRefreshDataListener l) {
		this.mOnRefreshDataListener = l;
	}
	
	/**
	 * index and position are ignored; httpHandler exists only after this call, so onCreateView
	 * depends on it.
	 */
	public void setArguments(BaseFragmentActivity context,
			NavigationBean navigationBean, int index, int position) {
		this.context = context;
		this.navigationBean = navigationBean;
		initHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		RelativeLayout myfragmentView = (RelativeLayout) inflater.inflate(
				R.layout.page_main_list_view, container, false);

		mSaleOnView = (ImageView) myfragmentView.findViewById(R.id.iv_direct_sale_on);
		mSaleOnView.setOnClickListener(clickListener);

		// On the tab named like sale_notice, the reminder shows only on the first view creation
		// ever, because the flag is saved at once and later creations hide it.
		if (getString(R.string.sale_notice).equals(navigationBean.getName())) {
			if (!PreferencesTool.getDirectSaleOnReminderIsOpen(getActivity())) {
				mSaleOnView.setVisibility(View.VISIBLE);
				PreferencesTool.setDirectSaleOnReminderIsOpen(getActivity(), true);
			} else {
				mSaleOnView.setVisibility(View.GONE);
			}

		}
		
		content_layout = (RelativeLayout) myfragmentView.findViewById(R.id.content_layout);
		ex_layout = (LinearLayout) myfragmentView.findViewById(R.id.ex_layout);
		ex_layout.setOnClickListener(clickListener);
		page_loading = (LinearLayout) myfragmentView.findViewById(R.id.page_loading);	
		content_empty = (LinearLayout) myfragmentView.findViewById(R.id.content_empty);
		
		toTopView = (ImageView)myfragmentView.findViewById(R.id.go_top);
		toTopView.setOnClickListener(clickListener);
		myListView = (MyListView) myfragmentView.findViewById(R.id.page_main_list);
		myListView.setPullLoadEnable(false);
		myListView.setPullRefreshEnable(true);
		myListView.setMyListViewListener(listViewListener);
		myListView.setOnScrollListener(scrollListener);
		// The adapter outlives the view, so a recreated view keeps the rows already loaded.
		if(adapter==null){
			adapter = new PageMainGridAdapter(context);
			adapter.setFromCtx(this);
		}
		myListView.setAdapter(adapter);
		this.listViewReset();

		// A null actContentBean means no reply has been parsed yet, so the spinner shows and a
		// load starts; otherwise the cached rows are shown without a request.
		if (actContentBean == null) {
			httpHandler.sendEmptyMessage(HANDLER_ACTION_GET_DATA);
			content_layout.setVisibility(View.GONE);
			content_empty.setVisibility(View.GONE);
			ex_layout.setVisibility(View.GONE);
			page_loading.setVisibility(View.VISIBLE);
		} else {
			content_layout.setVisibility(View.VISIBLE);
			content_empty.setVisibility(beans.size() > 0 ? View.GONE
					: View.VISIBLE);
			page_loading.setVisibility(View.GONE);
			ex_layout.setVisibility(View.GONE);
		}
		return myfragmentView;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, navigationBean.getName());
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Tapping the error panel retries the first load and puts the spinner back.
			case R.id.ex_layout:
				httpHandler.sendEmptyMessage(HANDLER_ACTION_GET_DATA);
				content_layout.setVisibility(View.GONE);
				content_empty.setVisibility(View.GONE);
				ex_layout.setVisibility(View.GONE);
				page_loading.setVisibility(View.VISIBLE);
				break;
			case R.id.go_top:
				
				// Jumping to row 3 first means smoothScrollToPosition(0) animates over only a few
				// rows; errors from either call are ignored.
				try {
					myListView.setSelection(3);
				} catch (Exception e) {
				}
				try {
					myListView.smoothScrollToPosition(0);
				} catch (Exception e) {
				}
				
				break;
			case R.id.iv_direct_sale_on:

				mSaleOnView.setVisibility(View.GONE);

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Taps are dropped while a collect is pending; isCollecting is cleared only in doInBackground
	 * once the collect reply is handled.
	 */
	public void itemCollect(int position, int type,ActListItemBean bean) {
		if (!isCollecting) {
			isCollecting = true;
			collect_position = position;
			collect_type = type;
			httpHandler.setTage(HANDLER_ACTION_ACT_COLLECT);
			HttpRequest.addCollection(httpHandler,Dao.getUser().getId(), bean.getActivityid());

		}

	}
	

	MyListView.IMyListViewListener listViewListener = new MyListView.IMyListViewListener() {

		@Override
		public void onRefresh() {
			// A second pull is ignored while a load runs. If the listener vetoes the refresh, the
			// flag is cleared so a later pull can still start one.
			if (!isLoading) {
				isLoading = true;
				if(mOnRefreshDataListener!=null&&mOnRefreshDataListener.interriputRefresh()){
					isLoading = false;
					return;
				}
				refreshData();
			}
		}

		@Override
		public void onLoadMore() {

		}

		@Override
		public void onScrollChanged(float x, float y, float oldx,
				float oldy) {

		}
	};

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The button appears once the first visible row index passes 3, for example at 4 but
			// not at 3, which matches the setSelection(3) jump.
			if(firstVisibleItem>3){
				toTopView.setVisibility(View.VISIBLE);
			}else{
				toTopView.setVisibility(View.GONE);
			}
		}
	};

	private void initHandler() {
		httpHandler = new HttpHandler(context) {

			@Override
			public void doInBackground(Message msg) {
				Bundle data = msg.getData();
				// The "tage" value is the tag set with setTage before the request, which tells
				// apart replies to the load, the refresh and the collect.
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
					isCollecting = false;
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
					// The tag has to be set before the request so the reply comes back into the
					// right case in doInBackground.
					httpHandler.setTage(HANDLER_ACTION_GET_DATA);
					HttpRequest.getActiveList(httpHandler, navigationBean.getTabId());
					break;
				case HANDLER_ACTION_REFRESH:
					httpHandler.setTage(HANDLER_ACTION_REFRESH);
					HttpRequest.getActiveList(httpHandler, navigationBean.getTabId());
					break;
				// Only a failed first load gets here; it swaps the whole page for the tappable
				// error panel.
				case HANDLER_ACTION_DATA_EX:
					isLoading = false;
					content_empty.setVisibility(View.GONE);
					content_layout.setVisibility(View.GONE);
					page_loading.setVisibility(View.GONE);
					ex_layout.setVisibility(View.VISIBLE);
					break;
				case HANDLER_ACTION_UPDATE_UI:
					isLoading = false;
					adapter.updateDataSet(beans);
					listViewReset();
					content_empty.setVisibility(beans.size() > 0 ? View.GONE
							: View.VISIBLE);
					content_layout.setVisibility(View.VISIBLE);
					page_loading.setVisibility(View.GONE);
					ex_layout.setVisibility(View.GONE);
					break;
				// A failed refresh keeps the list already shown and only ends the refresh header.
				case HANDLER_ACTION_REFRESH_EX:
					isLoading = false;
					listViewReset();
					break;
				case HANDLER_ACTION_COLLECT_RETURN:
					// The row and type the reply was sent for (arg1, arg2): a new tap may replace the fields first.
					adapter.updateCollection(msg.arg1, msg.arg2);
					GlobalUtils.showToast(context, R.string.collect_success);
					break;
				}
			}
		};
	}
	
	/**
	 * Empty replies and replies with no activity list both post the failure code that matches
	 * isRefresh. Only a full reply stores the clock offset, rebuilds the rows and asks for a UI
	 * update.
	 */
	private void checkDataForActContent(String json, boolean isRefresh) {
		if (json == null || "".equalsIgnoreCase(json)) {
			if (isRefresh) {
				httpHandler.sendEmptyMessage(HANDLER_ACTION_REFRESH_EX);
			} else {
				httpHandler.sendEmptyMessage(HANDLER_ACTION_DATA_EX);
			}
			return;
		}
		actContentBean = JsonUtil.getActContent(json);
		if (actContentBean == null || actContentBean.getActivity() == null) {
			if (isRefresh) {
				httpHandler.sendEmptyMessage(HANDLER_ACTION_REFRESH_EX);
			} else {
				httpHandler.sendEmptyMessage(HANDLER_ACTION_DATA_EX);
			}
			return;
		}
		// This is the server clock minus the local clock in milliseconds; for example, a systime
		// of 5000 with a local time of 4000 stores 1000.
		long defTime = Long.valueOf(actContentBean.getSystime())	- System.currentTimeMillis();
		PreferencesTool.setDifferenceTime(context, defTime);
		convertData();
		httpHandler.sendEmptyMessage(HANDLER_ACTION_UPDATE_UI);
	}
	
	
	/**
	 * This rebuilds beans from scratch, with each group's items two per row. A group of 5 items,
	 * for example, gives rows (0,1), (2,3) and (4, none), so 3 rows.
	 */
	private void convertData() {
		beans = new ArrayList<ActListItemBeanDouble>();
		
		for(ActListBean actListBean:actContentBean.getActivity()){
			// A non-empty description marks the group's first item as its header, with the
			// sales-time icon and the description as text.
			if(actListBean.getDesc()!=null&&!"".equalsIgnoreCase(actListBean.getDesc())){
				
				actListBean.getList().get(0).setGroup(true);
				actListBean.getList().get(0).setGroupImgId(R.drawable.collect_sales_time_icon);
				actListBean.getList().get(0).setGroupTxt(actListBean.getDesc());
			}
			
			for(int i=0;i<actListBean.getList().size();i+=2){
				ActListItemBeanDouble beanDouble = new ActListItemBeanDouble();
				// Only the first row of a group can carry the header, and only when the first item
				// was marked above.
				if(i==0&&actListBean.getList().get(i).isGroup()){
					beanDouble.setGroup(true);
					beanDouble.setGroupImgId(actListBean.getList().get(i).getGroupImgId());
					beanDouble.setGroupTxt(actListBean.getList().get(i).getGroupTxt());
				}
				beanDouble.setBean_1(actListBean.getList().get(i));
				if(i+1<actListBean.getList().size()){
					beanDouble.setBean_2(actListBean.getList().get(i+1));
				}
				beans.add(beanDouble);
			}
		}
	}

	/**
	 * Only a reply whose "code" is "0" counts as success and shows the toast. Any other reply, and
	 * any parse error, does nothing, so the adapter stays unchanged.
	 */
	private void checkDataForActCollect(String json) {
		if (json == null || "".equalsIgnoreCase(json)) {
			return;
		}
		try {
			JSONObject object = new JSONObject(json);
			if (object.has("code")) {
				String re = object.getString("code");
				if ("0".equalsIgnoreCase(re)) {
					Message.obtain(httpHandler, HANDLER_ACTION_COLLECT_RETURN, collect_position, collect_type).sendToTarget();
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void refreshData() {
		httpHandler.sendEmptyMessage(HANDLER_ACTION_REFRESH);
	}

	/**
	 * The header shows the time saved at the previous reset for this tab name, or a zero
	 * placeholder if none was saved, and then saves the current date for next time. So the time
	 * shown is that of the last reset, including resets made by onCreateView.
	 */
	private void listViewReset() {
		this.myListView.stopRefresh();
		String time = PreferencesTool.getRefreshTime(context, navigationBean.getName());
		this.myListView.setRefreshTime("".equalsIgnoreCase(time) ? "0000-00-00 00:00"
				: time);
		PreferencesTool.setRefreshTime(context, navigationBean.getName(),
				GlobalUtils.getDate());
	}
}
