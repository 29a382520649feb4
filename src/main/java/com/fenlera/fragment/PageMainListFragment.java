/*
 * Loads and shows one navigation tab's list of activity entries, with pull-to-refresh, a
 * back-to-top button and a collect action per row. All network work goes through one HttpHandler.
 * Posting a request code as msg.what makes onPostExecute send the request, tagged with that same
 * code. The reply comes back to doInBackground under that tag, which parses it and posts a result
 * code (UPDATE_UI, DATA_EX, REFRESH_EX, COLLECT_RETURN) that onPostExecute turns into layout and
 * adapter changes. setArguments must run before onCreateView because it builds the handler that
 * onCreateView posts to.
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
import com.fenlera.adapter.PageMainListAdapter;
import com.fenlera.bean.ActContentBean;
import com.fenlera.bean.ActListBean;
import com.fenlera.bean.ActListItemBean;
import com.fenlera.bean.NavigationBean;
import com.fenlera.dao.Dao;
import com.fenlera.global.GlobalUtils;
import com.fenlera.global.JsonUtil;
import com.fenlera.global.PreferencesTool;
import com.fenlera.http.HttpRequest;
import com.fenlera.view.MyListView;
import com.lib.api.http.HttpHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

public class PageMainListFragment extends BaseFragment {
    /**
     * Key for the tab name in saved state; this class writes it but never reads it back.
     */
    private static final String KEY_CONTENT = "Fragment:Content";

    /**
     * The 1000x codes serve both as msg.what values that start a request and as the tag that
     * routes its reply; the 2000x codes are results posted back for the UI step.
     */
    private static final int HANDLER_ACTION_GET_DATA = 10001;
    private static final int HANDLER_ACTION_REFRESH = 10002;
    private static final int HANDLER_ACTION_ACT_COLLECT = 10003;
    private static final int HANDLER_ACTION_DATA_EX = 20001;
    private static final int HANDLER_ACTION_REFRESH_EX = 20002;
    private static final int HANDLER_ACTION_UPDATE_UI = 20003;
    private static final int HANDLER_ACTION_COLLECT_RETURN = 20004;

    private OnRefreshDataListener mOnRefreshDataListener;

    private BaseFragmentActivity context = null;
    /**
     * True only for the tab whose id is "1"; it enables server-time bookkeeping and the reload in
     * reFreshForListData.
     */
    private boolean isFirstFragment = false;
    /**
     * Set by a pull-to-refresh and cleared by any of the three content results, so overlapping
     * refreshes are dropped.
     */
    private boolean isLoading = false;
    private boolean isCollecting = false;

    private NavigationBean navigationBean;
    /**
     * Together with page_position, decides whether convertData appends a footer row; the footer
     * needs a tab after this one.
     */
    private int fragmentsCount;
    private int page_position;
    /**
     * This is the row index for the pending collect request. A reply carries it in its message
     * (arg1), since a new tap may replace it before that message is handled.
     */
    private int collect_position = -1;
    private HttpHandler httpHandler;
    /**
     * Stays null until a reply has been parsed; onCreateView uses it to choose between the loading
     * state and restoring the content.
     */
    private ActContentBean actContentBean;
    private ArrayList<ActListItemBean> beans;
    /**
     * First tab only: one update time per group, plus a last slot for the next-day update time.
     */
    private long[] times;

    private MyListView myListView;
    private PageMainListAdapter adapter;

    private RelativeLayout content_layout;
    private LinearLayout page_loading, content_empty, ex_layout;
    private ImageView toTopView;

    public void setOnRefreshDataListener(OnRefreshDataListener l) {
        mOnRefreshDataListener = l;
    }

    /**
     * Besides storing the arguments, it creates httpHandler, so calling it is a precondition for
     * onCreateView and every request. For example, a tab id of "1" (case-insensitive) makes this
     * the first fragment.
     */
    public void setArguments(BaseFragmentActivity ctx, NavigationBean bean, int count, int position) {
        context = ctx;
        navigationBean = bean;
        fragmentsCount = count;
        page_position = position;
        isFirstFragment = "1".equalsIgnoreCase(navigationBean.getTabId());
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.page_main_list_view, container, false);

        content_layout = (RelativeLayout) layout.findViewById(R.id.content_layout);
        ex_layout = (LinearLayout) layout.findViewById(R.id.ex_layout);
        ex_layout.setOnClickListener(clickListener);
        page_loading = (LinearLayout) layout.findViewById(R.id.page_loading);
        content_empty = (LinearLayout) layout.findViewById(R.id.content_empty);
        toTopView = (ImageView) layout.findViewById(R.id.go_top);
        toTopView.setOnClickListener(clickListener);

        myListView = (MyListView) layout.findViewById(R.id.page_main_list);
        myListView.setPullLoadEnable(false);
        myListView.setPullRefreshEnable(true);
        myListView.setMyListViewListener(listViewListener);
        myListView.setOnScrollListener(scrollListener);

        // The adapter survives view recreation, so a recreated view reattaches to the rows already
        // loaded.
        if (adapter == null) {
            adapter = new PageMainListAdapter(context);
            adapter.setFromCtx(this);
        }
        myListView.setAdapter(adapter);
        // Stops any refresh animation and rolls the stored refresh time forward; see
        // listViewReset.
        listViewReset();

        // Without content yet, post GET_DATA (onPostExecute then sends the request) and show only
        // the loading layout until a result code arrives.
        if (actContentBean == null) {
            httpHandler.sendEmptyMessage(HANDLER_ACTION_GET_DATA);
            content_layout.setVisibility(View.GONE);
            content_empty.setVisibility(View.GONE);
            ex_layout.setVisibility(View.GONE);
            page_loading.setVisibility(View.VISIBLE);
        }
        else {
            content_layout.setVisibility(View.VISIBLE);
            content_empty.setVisibility(beans.size() > 0 ? View.GONE : View.VISIBLE);
            page_loading.setVisibility(View.GONE);
            ex_layout.setVisibility(View.GONE);
        }

        return layout;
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

    /**
     * 添加收藏
     */
    public void itemCollect(int position, ActListItemBean bean) {
        // Only one collect request can be pending; taps while one is pending are ignored. The flag
        // is cleared in doInBackground when the reply arrives, whatever its content.
        if (!isCollecting) {
            isCollecting = true;
            this.collect_position = position;
            // The tag must be set before sending so that the reply is routed to
            // checkDataForActCollect.
            httpHandler.setTage(HANDLER_ACTION_ACT_COLLECT);
            HttpRequest.addCollection(httpHandler, Dao.getUser().getId(), bean.getActivityid());
        }
    }

    /**
     * 首个标签页重新加载数据
     */
    @Override
    public void reFreshForListData() {
        super.reFreshForListData();
        // Only the first tab reloads here, and it does so through the full-screen loading state
        // rather than the pull-to-refresh header.
        if (isFirstFragment) {
            content_layout.setVisibility(View.GONE);
            content_empty.setVisibility(View.GONE);
            ex_layout.setVisibility(View.GONE);
            page_loading.setVisibility(View.VISIBLE);
            httpHandler.sendEmptyMessage(HANDLER_ACTION_GET_DATA);
        }
    }

    @Override
    public void refreshData() {
        // Unlike GET_DATA, a failed refresh only stops the header (REFRESH_EX) and keeps the rows
        // already shown.
        httpHandler.sendEmptyMessage(HANDLER_ACTION_REFRESH);
    }

    private void initHandler() {
        httpHandler = new HttpHandler(context) {
            @Override
            public void doInBackground(Message msg) {
                Bundle data = msg.getData();
                int tage = data.getInt("tage");
                String json = data.getString("data");
                switch (tage) {
                case PageMainListFragment.HANDLER_ACTION_GET_DATA:
                    checkDataForActContent(json, false);
                    break;

                case PageMainListFragment.HANDLER_ACTION_REFRESH:
                    checkDataForActContent(json, true);
                    break;
                case PageMainListFragment.HANDLER_ACTION_ACT_COLLECT:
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
                case PageMainListFragment.HANDLER_ACTION_GET_DATA:
                    // The tag is reset before each request because the same handler also carries
                    // collect requests tagged ACT_COLLECT.
                    httpHandler.setTage(HANDLER_ACTION_GET_DATA);
                    HttpRequest.getActiveList(httpHandler, navigationBean.getTabId());
                    break;
                case PageMainListFragment.HANDLER_ACTION_REFRESH:
                    httpHandler.setTage(HANDLER_ACTION_REFRESH);
                    HttpRequest.getActiveList(httpHandler, navigationBean.getTabId());
                    break;

                // The first load failed, so only the error layout stays visible; tapping it runs
                // GET_DATA again.
                case PageMainListFragment.HANDLER_ACTION_DATA_EX:
                    isLoading = false;
                    content_empty.setVisibility(View.GONE);
                    content_layout.setVisibility(View.GONE);
                    page_loading.setVisibility(View.GONE);
                    ex_layout.setVisibility(View.VISIBLE);
                    break;
                case PageMainListFragment.HANDLER_ACTION_REFRESH_EX:
                    isLoading = false;
                    listViewReset();
                    break;

                case PageMainListFragment.HANDLER_ACTION_UPDATE_UI:
                    isLoading = false;
                    // The adapter receives the list that convertData just rebuilt; an empty list
                    // shows the empty placeholder over the content layout.
                    adapter.updateDataSet(beans);
                    listViewReset();
                    content_empty.setVisibility(beans.size() > 0 ? View.GONE : View.VISIBLE);
                    content_layout.setVisibility(View.VISIBLE);
                    page_loading.setVisibility(View.GONE);
                    ex_layout.setVisibility(View.GONE);
                    break;
                case PageMainListFragment.HANDLER_ACTION_COLLECT_RETURN:
                    // Marks the row the reply was sent for (arg1) as collected.
                    adapter.updateCollection(msg.arg1);
                    GlobalUtils.showToast(context, R.string.collect_success);
                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * 检测数据
     */
    private void checkDataForActContent(String json, boolean isRefresh) {
        // A null or empty body, or a parse with no activity list, goes to failure; isRefresh picks
        // the failure code that keeps the existing rows.
        if (json != null && !"".equalsIgnoreCase(json)) {
            actContentBean = JsonUtil.getActContent(json);
            if (actContentBean != null && actContentBean.getActivity() != null) {
                convertData();
                // Must follow convertData, which fills times with the group update times that
                // checkTime sorts.
                checkTime();
                httpHandler.sendEmptyMessage(HANDLER_ACTION_UPDATE_UI);
            }
            else if (isRefresh) {
                httpHandler.sendEmptyMessage(HANDLER_ACTION_REFRESH_EX);
            }
            else {
                httpHandler.sendEmptyMessage(HANDLER_ACTION_DATA_EX);
            }
        }
        else if (isRefresh) {
            httpHandler.sendEmptyMessage(HANDLER_ACTION_REFRESH_EX);
        }
        else {
            httpHandler.sendEmptyMessage(HANDLER_ACTION_DATA_EX);
        }
    }

    /**
     * Saves the server clock minus the device clock, for example systime 1000500 against a device
     * time of 1000000 gives 500. It then saves, as the next list update time, the earliest sorted
     * time later than the server time. If none is later, nothing is saved.
     */
    private void checkTime() {
        if (isFirstFragment) {
            long curTime = Long.valueOf(actContentBean.getSystime());
            long defTime = curTime - System.currentTimeMillis();
            PreferencesTool.setDifferenceTime(context, defTime);
            sortTimes();
            for (int i = 0; i < times.length; i++) {
                if (curTime < times[i]) {
                    PreferencesTool.setListDataUpdateTime(context, times[i]);
                    return;
                }
            }
        }
    }

    /**
     * Puts the next-day update time into the reserved last slot; if it fails to parse, that slot
     * keeps its default 0. It then sorts ascending by pairwise swaps, for example {30, 10, 20}
     * becomes {10, 20, 30}.
     */
    private void sortTimes() {
        if (times != null) {
            try {
                times[times.length - 1] = Long.valueOf(actContentBean.getTmrupdatetime());
            }
            catch (Exception e) {
            }
            for (int i = 0; i < times.length - 1; i++) {
                for (int j = i + 1; j < times.length; j++) {
                    if (times[i] > times[j]) {
                        long temp = times[i];
                        times[i] = times[j];
                        times[j] = temp;
                    }
                }
            }
        }
    }

    /**
     * Flattens the server's groups into one row list. Rows come in group order, with an optional
     * topic row at index 0 and an optional footer row at the end. For example, groups of 3 and 2
     * items plus topics give 6 rows, or 7 with the footer.
     */
    private void convertData() {

        if (isFirstFragment) {
            // One extra slot beyond the group count is reserved for sortTimes.
            times = new long[actContentBean.getActivity().size() + 1];
        }
        beans = new ArrayList<ActListItemBean>();
        for (int i = 0; i < actContentBean.getActivity().size(); i++) {
            ActListBean actListBean = actContentBean.getActivity().get(i);
            if (actListBean.getDesc() != null && !"".equalsIgnoreCase(actListBean.getDesc())) {
                // A group with a non-empty description turns its first item into a header, so such
                // a group must have at least one item. An eveningshow of "0" picks the day icon
                // and anything else picks the night icon.
                actListBean.getList().get(0).setGroup(true);
                boolean isDay = "0".equalsIgnoreCase(actListBean.getEveningshow());
                actListBean.getList().get(0).setGroupImgId(isDay ? R.drawable.style_icon_day : R.drawable.style_icon_night);
                actListBean.getList().get(0).setGroupTxt(actListBean.getDesc());
            }
            beans.addAll(actListBean.getList());
            if (isFirstFragment) {
                times[i] = Long.valueOf(actListBean.getUpdatetime());
            }
        }

        // The topic list is carried by a single synthetic row inserted ahead of all group rows.
        if (actContentBean.getTopic().size() > 0) {
            ActListItemBean actListItemBean = new ActListItemBean();
            actListItemBean.setTopic(true);
            actListItemBean.setTopic(actContentBean.getTopic());
            beans.add(0, actListItemBean);
        }

        // 页脚
        if (2 != Integer.valueOf(navigationBean.getType()) && page_position < fragmentsCount - 1) {
            int tId = Integer.valueOf(navigationBean.getTabId());
            if (1 == tId || 2 == tId) {
                ActListItemBean actListItemBean = new ActListItemBean();
                actListItemBean.setClick(true);
                beans.add(actListItemBean);
            }
        }
    }

    /**
     * 检测收藏
     */
    private void checkDataForActCollect(String json) {
        // Success requires a "code" of "0". Any other code, a missing code or unparsable JSON
        // shows nothing. The row index goes out in arg1 so the UI step marks the row the request
        // was made for.
        if (json != null && !"".equalsIgnoreCase(json)) {
            try {
                JSONObject object = new JSONObject(json);
                if (object.has("code")) {
                    String re = object.getString("code");
                    if ("0".equalsIgnoreCase(re)) {
                        Message.obtain(httpHandler, HANDLER_ACTION_COLLECT_RETURN, collect_position, 0).sendToTarget();
                    }
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * 列表控件重置
     */
    private void listViewReset() {
        // Stops the refresh header and shows the time saved by the previous reset, or a zero
        // placeholder if none is saved. It then saves the current date, so the label always shows
        // the previous reset rather than this one.
        myListView.stopRefresh();
        String time = PreferencesTool.getRefreshTime(context, navigationBean.getName());
        myListView.setRefreshTime("".equalsIgnoreCase(time) ? "0000-00-00 00:00" : time);
        PreferencesTool.setRefreshTime(context, navigationBean.getName(), GlobalUtils.getDate());
    }

    /**
     * 置顶按钮和网络错误
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          switch (v.getId()) {
                                          case R.id.go_top:
                                              MobclickAgent.onEvent(getActivity(), "Home_Top");
                                              // 先跳到第3项，再平滑滚动到顶部
                                              try {
                                                  // Jumps to row 3 first so the smooth scroll to the
                                                  // top covers only a few rows, however far down the
                                                  // list is.
                                                  myListView.setSelection(3);
                                              }
                                              catch (Exception e) {
                                              }
                                              try {
                                                  myListView.smoothScrollToPosition(0);
                                              }
                                              catch (Exception e) {
                                              }
                                              break;

                                          case R.id.ex_layout:
                                              // Retrying after an error repeats the initial load:
                                              // the loading layout shows until a new result code
                                              // arrives.
                                              httpHandler.sendEmptyMessage(HANDLER_ACTION_GET_DATA);
                                              content_layout.setVisibility(View.GONE);
                                              content_empty.setVisibility(View.GONE);
                                              ex_layout.setVisibility(View.GONE);
                                              page_loading.setVisibility(View.VISIBLE);
                                              break;
                                          }
                                      }
                                  };

    /**
     * 刷新
     */
    MyListView.IMyListViewListener listViewListener = new MyListView.IMyListViewListener() {

        @Override
        public void onScrollChanged(float curX, float curY, float oldX, float oldY) {
        }

        @Override
        public void onRefresh() {
            // The listener may veto the refresh by returning true, in which case the busy flag is
            // released at once and no request is sent.
            if (!isLoading) {
                isLoading = true;
                if (mOnRefreshDataListener != null && mOnRefreshDataListener.interriputRefresh()) {
                    isLoading = false;
                }
                else {
                    refreshData();
                }
            }
        }

        @Override
        public void onLoadMore() {
        }
    };

    /**
     * 滚动监听
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The back-to-top button appears only once more than three rows have scrolled above
            // the top.
            toTopView.setVisibility(firstVisibleItem > 3 ? View.VISIBLE : View.GONE);
        }
    };
}
