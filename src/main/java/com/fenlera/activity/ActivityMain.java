/*
 * Hosts the main screen: a paged home view built from a navigation list, an optional web banner
 * page, and per-channel activity lists chosen from a slide-out side menu. All network work runs
 * through one HttpHandler. A what code sent to it is handled in onPostExecute, which either starts
 * a request tagged with that same code or updates views. Each reply comes back to doInBackground
 * under that tag, where it is parsed and a follow-up code is sent. Navigation and channel data
 * fall back from the reply to the copy saved in preferences, then to a raw resource, and a
 * side-menu row index maps to channelBeans as index minus two.
 */
package com.fenlera.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.account.ActivityRegister;
import com.fenlera.activity.server.ActivityAbout;
import com.fenlera.adapter.GlobalCategoryAdapter;
import com.fenlera.adapter.PageMainFragmentAdapter;
import com.fenlera.adapter.PageMainListAdapter;
import com.fenlera.aliwallet.AliWallet;
import com.fenlera.bean.ActChannelBean;
import com.fenlera.bean.ActListItemBean;
import com.fenlera.bean.ChannelBean;
import com.fenlera.bean.NavigationContentBean;
import com.fenlera.bean.StaticBannerBean;
import com.fenlera.dao.Dao;
import com.fenlera.fragment.BaseFragment;
import com.fenlera.global.DialogUtils;
import com.fenlera.global.GlobalUtils;
import com.fenlera.global.InterruptUrlUtils;
import com.fenlera.global.JsonUtil;
import com.fenlera.global.PreferencesTool;
import com.fenlera.global.WebViewUtils;
import com.fenlera.http.HttpRequest;
import com.fenlera.http.Paraser;
import com.fenlera.indicator.TitlePageIndicator;
import com.fenlera.service.FenleRaUpdateService;
import com.fenlera.view.MyListView;
import com.fenlera.view.MyViewPager;
import com.fenlera.view.SupernatantToolBar;
import com.lib.api.bean.ImageBean;
import com.lib.api.http.HttpHandler;
import com.lib.social.Social;
import com.tool.load.ImageLoader;
import com.tool.ui.sidebar.SideBar;
import com.tool.util.ToolUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ActivityMain extends BaseFragmentActivity implements BaseFragment.OnRefreshDataListener{

	// 界面配置
	private ViewGroup categoryPageGroup;
	private Context context;
	private View menu_view;
	private RelativeLayout pageMainLayout ;
	private RelativeLayout pageWapLayout ;
	private SupernatantToolBar toolBar;
	private SideBar sideBar;
	/**
	 * Set only once initSidebarCategory has filled the channel list; until then the menu button
	 * and page-0 swiping do not open the side menu.
	 */
	private boolean menuCanOpen = false;
	private MyViewPager viewPager;
	private TitlePageIndicator indicator;
	private ListView sideBar_list;
	private GlobalCategoryAdapter categoryAdapter;
	private HttpHandler httpHandler;
	// 操作分类(Handler)
	private static final int HANDLER_ACTION_NAVIGATION = 10001;
	/**
	 * This code and the others from 10001 to 10007 double as request tags: onPostExecute sends the
	 * request with setTage(code), and doInBackground dispatches the reply by that same tag.
	 */
	private static final int HANDLER_ACTION_CHANNEL = 10002;
	private static final int HANDLER_ACTION_GET_CHANNEL_ACTS = 10003;
	private static final int HANDLER_ACTION_UPDATE_CHANNEL_ACTS = 10004;
	private static final int HANDLER_ACTION_ACT_COLLECT = 10005;
	private static final int HANDLER_ACTION_UPDATE_NAVIGATION = 10006;
	private static final int HANDLER_ACTION_REFRESH_DATA = 10007;
	
	/**
	 * Codes from 20001 up are never used as request tags; they are only posted back to the handler
	 * so that onPostExecute can update views after a reply has been parsed.
	 */
	private static final int HANDLER_ACTION_INIT_PAGE_MAIN = 20001;
	private static final int HANDLER_ACTION_INIT_SIDER_CTG = 20002;
	private static final int HANDLER_ACTION_INIT_ACT_CHANNEL = 20003;
	private static final int HANDLER_ACTION_INIT_ACT_CHANNEL_GET_EX = 20004;
	private static final int HANDLER_ACTION_INIT_ACT_CHANNEL_UPD_EX = 20005;
	private static final int HANDLER_ACTION_COLLECT_RETURN = 20006;
	// 分类数据
	private ArrayList<ChannelBean> channelBeans;
	/**
	 * Side-menu rows: two fixed entries (home, then the external app link) followed by one per
	 * channel, so row i >= 2 is channelBeans[i - 2].
	 */
	private ArrayList<HashMap<String, Object>> channelMaps;
	private MyListView myListView;
	private PageMainListAdapter adapter;
	
	private View view; 
	private ImageView mainDirectView ;
	private PageMainFragmentAdapter fragmentAdapter;
	
	private SwipeRefreshLayout refreshLayout ;
	
	// ===============================================
	private String channelIndex = "";
	/**
	 * Together with channelIndex above, identifies the channel page on screen; channelIndex is
	 * sent with each channel-activity request, and channelName keys the saved refresh time.
	 */
	private String channelName = "";
	/**
	 * Last parsed channel-activity reply; it is set in doInBackground and read in onPostExecute
	 * when the list is filled.
	 */
	private ActChannelBean actChannelBean = null;
	// 活动是否正在请求数据
	private boolean isLoading = false;
	// 是否正在收藏
	private boolean isCollecting = false;
	/**
	 * Row of the item whose collect request is in flight, copied into the reply message; -1 until
	 * the first collect.
	 */
	private int collect_position = -1;

	/**
	 * Web view of the banner page; page_url holds the URL it last loaded, which pull-to-refresh
	 * reloads.
	 */
	private WebView webView;
	private String page_url = "";
	// ===============================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The update service starts each time the main screen is created; quitting stops it again
		// through checkUpdateServiceIsRunning.
		startService(new Intent(this, FenleRaUpdateService.class));
		setContentView(R.layout.activity_main);
		context = this;
		// Created before the two sends at the end of onCreate, which post to it.
		initHandler();
		
		
		mainDirectView = (ImageView)this.findViewById(R.id.iv_main_direct);
		mainDirectView.setOnClickListener(clickListener);
		
		// The guide image shows on the first launch only: if the stored flag is set it is hidden,
		// otherwise it stays visible and the flag is set at once, so the next launch hides it.
		if (PreferencesTool.getDirectMainIsOpen(this)){
			mainDirectView.setVisibility(View.GONE);
		}
		if (mainDirectView.getVisibility() == View.VISIBLE){
			PreferencesTool.setDirectMainIsOpen(this, true);
		}
		

		pageMainLayout = (RelativeLayout) findViewById(R.id.page_main);
		pageWapLayout = (RelativeLayout) findViewById(R.id.page_main_wap_layout);
		categoryPageGroup = (ViewGroup) findViewById(R.id.category_page_group);
		toolBar = (SupernatantToolBar) findViewById(R.id.tool_bar);
		toolBar.setCheckLogin2(true);
		toolBar.setCheckLogin3(true);
		toolBar.setCaller1("Home_User_Center");
		toolBar.setCaller2("Home_ShouCang");
		toolBar.setCaller3("Home_Bag");
		
		// Index 0 is the home title style and reads no channel data, so it can run before channels
		// load.
		initTitleBar(0);
		initMenuView();
		
		//获取导航
		httpHandler.sendEmptyMessage(HANDLER_ACTION_NAVIGATION);
		// 获取频道
		httpHandler.sendEmptyMessage(HANDLER_ACTION_CHANNEL);
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		// An intent carrying isCloseApp true shuts the app down with the same steps as the confirm
		// action in appQuit; keep both sequences in step.
		boolean isCloseApp = intent.getBooleanExtra("isCloseApp", false);
		if(isCloseApp){
			Fenlera.setRunning(false);
		    MobclickAgent.onEvent(this, "close");
		    Dao.saveUserBuyInfo(getApplicationContext());
			/**
			 * 在主页面退出程序前，将运行标志sp_runing设置false
			 */
			PreferencesTool.setBoolean(getApplicationContext(), "sp_runing", false);				   
		    this.checkUpdateServiceIsRunning();
		    Fenlera.getLogAPI().recordLog("close");
		    Fenlera.getLocalAPI().getAddressAPI().onDestory();
		    Fenlera.getLogAPI().onDestory();
		    Fenlera.getAPI().onDestroy();
		    AliWallet.onDestory();
		    ImageLoader.stopLoader();				    
		    finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.gc();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen re-checks the banner page's end time and whether the home list
		// data is due for refresh.
		toolBar.updateForAction_3();
		initPageWap();
		updateListData();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * 检测自动更新服务是否在运行，并将其关闭
	 */
	private void checkUpdateServiceIsRunning() {
        
		 // Scans at most 30 running services and stops the update service if its class name is
		 // among them.
		 ActivityManager clipboard = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE); 
			    
		 List<ActivityManager.RunningServiceInfo> appList = clipboard.getRunningServices(30); 
			    
		 for(int i=0; i<appList.size(); i++) { 
			 if( "com.fenlera.service.FenleRaUpdateService".equals(appList.get(i).service.getClassName()) ){
				    Intent intent = new Intent(this, FenleRaUpdateService.class);
					this.stopService(intent);
			 }				   
		 } 
     }
	
	@Override
	protected void onDestroy() {
		if(httpHandler != null){
    		httpHandler.onDestory();
    	}
    	super.onDestroy();
	};

	private void initHandler(){
		// Requests start in onPostExecute from a what code; replies land in doInBackground with
		// the bundle's tage set to that code and data holding the response JSON, which the
		// handlers treat as a failure when null or empty.
		httpHandler = new HttpHandler(context){

			@Override
			public void doInBackground(Message msg) {
				Bundle data = msg.getData();
				int tage = data.getInt("tage");
				
				String json = data.getString("data");
				switch (tage) {
				case HANDLER_ACTION_NAVIGATION:
					checkDataForNavigation(json);
					break;
				case HANDLER_ACTION_CHANNEL:
					checkDataForChannel(json);
					break;
				case HANDLER_ACTION_GET_CHANNEL_ACTS:
					checkDataForChannelActs(json, false);
					break;
				case HANDLER_ACTION_UPDATE_CHANNEL_ACTS:
					checkDataForChannelActs(json, true);
					break;
				case HANDLER_ACTION_ACT_COLLECT:
					checkDataForActCollect(json);
					// Cleared only after the reply is parsed, so itemCollect ignores taps until
					// the previous collect has returned.
					isCollecting = false;
					break;
				case HANDLER_ACTION_UPDATE_NAVIGATION:
					// The check time is stored before parsing, so interriputRefresh waits another
					// minute even if this reply fails.
					PreferencesTool.setLong(getApplicationContext(), "sp_navigation_update_time", System.currentTimeMillis());
					NavigationContentBean bean = getNavigationFromJSONString(json);
					// Only a parsed reply whose list differs from the saved one is stored and
					// rebuilds the pager; otherwise the current page just refreshes its own data.
					// Example: a reply with the same list string as saved sends REFRESH_DATA.
					if (bean != null && isNavigationChanged(json)) {
						PreferencesTool.setAppNavigation(context, json);
						navigationContentBean = bean;
						httpHandler.sendEmptyMessage(HANDLER_ACTION_INIT_PAGE_MAIN);
					} else {
						httpHandler.sendEmptyMessage(HANDLER_ACTION_REFRESH_DATA);
					}
					break;
				}			
			}
			
			@Override
			protected void onPostExecute(Message msg) {
				int action = msg.what;
				switch (action) {
				case HANDLER_ACTION_NAVIGATION:
				// Both navigation codes send the same request; the tag keeps the original code, so
				// the reply goes to either the first-load or the update branch.
				case HANDLER_ACTION_UPDATE_NAVIGATION:
					httpHandler.setTage(action);
					HttpRequest.getNavigations(httpHandler);
					break;
				case HANDLER_ACTION_CHANNEL:
					httpHandler.setTage(HANDLER_ACTION_CHANNEL);
					HttpRequest.getChannels(httpHandler);
					break;
				case HANDLER_ACTION_GET_CHANNEL_ACTS:
					httpHandler.setTage(HANDLER_ACTION_GET_CHANNEL_ACTS);
					// Get and update fetch the same data for the current channelIndex; only the
					// tag differs, and it decides how a failure is shown.
					HttpRequest.getChannelActivity(httpHandler,channelIndex,1,100,720,1080);
					break;
				case HANDLER_ACTION_UPDATE_CHANNEL_ACTS:
					httpHandler.setTage(HANDLER_ACTION_UPDATE_CHANNEL_ACTS);
					HttpRequest.getChannelActivity(httpHandler,channelIndex,1,100,720,1080);
					break;
				case HANDLER_ACTION_REFRESH_DATA:
					// Asks the fragment of the page on screen to reload its own data.
					int position = viewPager.getCurrentItem();
					BaseFragment fg = fragmentAdapter.getItem(position);
					if(fg != null){
						fg.refreshData();
					}
					break;
				case HANDLER_ACTION_INIT_PAGE_MAIN:
					initPageMain();
					break;
				case HANDLER_ACTION_INIT_SIDER_CTG:
					initSidebarCategory();
					break;
				case HANDLER_ACTION_INIT_ACT_CHANNEL:
					// Clears the pull-refresh guard set in the list's onRefresh.
					isLoading = false;
					adapter.updateDataSet(actChannelBean.getList());
					listViewReset();
					view.findViewById(R.id.ex_layout).setVisibility(View.GONE);
					view.findViewById(R.id.page_loading).setVisibility(View.GONE);
					view.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
					// Shows the empty marker when the reply parsed but its list has no items.
					boolean isEmpty = actChannelBean.getList().size() > 0 ? false : true;
					view.findViewById(R.id.content_empty).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
					break;
				case HANDLER_ACTION_INIT_ACT_CHANNEL_GET_EX:
					// A failed first load swaps the list for the error layout, whose click retries
					// the request.
					isLoading = false;
					view.findViewById(R.id.ex_layout).setVisibility(View.VISIBLE);
					view.findViewById(R.id.page_loading).setVisibility(View.GONE);
					view.findViewById(R.id.content_layout).setVisibility(View.GONE);
					view.findViewById(R.id.content_empty).setVisibility(View.GONE);
					break;
				case HANDLER_ACTION_INIT_ACT_CHANNEL_UPD_EX:
					// A failed pull refresh keeps the current list and only ends the refresh
					// state.
					isLoading = false;
					listViewReset();
					break;
				case HANDLER_ACTION_COLLECT_RETURN:
					// arg1 carries the collect_position saved by itemCollect when the reply was
					// parsed, so a later tap cannot change the row marked here.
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
	 * 最新的导航和原有的比较
	 * @return
	 */
	private boolean isNavigationChanged(String json){
		// Compares the list values of the new reply and of the saved navigation with equals, so
		// any difference in the extracted strings counts as a change.
		String newNavigation = Paraser.getContentValues(json,"list");
		String oldNavigation = Paraser.getContentValues(PreferencesTool.getAppNavigation(context),"list");			
		
		return  !newNavigation.equals(oldNavigation);
		
	}
	
	/**
	 * 将JSON字符串转化为Javabean
	 * @param json
	 * @return
	 */
	private NavigationContentBean getNavigationFromJSONString(String json){
		// Returns null for null or empty JSON without calling the parser; callers treat null as a
		// failed parse.
		NavigationContentBean bean = null;
		if (!TextUtils.isEmpty(json)) {
			bean = JsonUtil.getNavigations(json);
		}
		return bean;
	}

	/**
	 * Navigation currently shown; initPageMain builds the pager from its list, and initPageWap
	 * reads its static banner.
	 */
	private NavigationContentBean navigationContentBean;
	
	private void checkDataForNavigation(String json) {
		// Fallback order: reply, then navigation saved in preferences, then the raw resource when
		// nothing is saved. Only a reply that parses is saved, so a bad reply never replaces the
		// cached copy.
		navigationContentBean = getNavigationFromJSONString(json);
		if (navigationContentBean == null) {
			String appNavigation = PreferencesTool.getAppNavigation(context);
			navigationContentBean = JsonUtil.getNavigations("".equalsIgnoreCase(appNavigation) ? GlobalUtils.getLocalDataFromRaw(context,R.raw.fenlera_navigation): appNavigation);
		} else {
			PreferencesTool.setAppNavigation(context, json);
		}

		// The main page is rebuilt whichever source supplied the navigation.
		httpHandler.sendEmptyMessage(HANDLER_ACTION_INIT_PAGE_MAIN);
	}
	/**
	 * 更新频道数据
	 * @param json
	 */
	private void checkDataForChannel(String json) {
		// Same three-step fallback as navigation: an empty reply, or one that fails to parse, goes
		// to the saved copy or the raw resource; only a parsed reply is saved.
		if (json == null || "".equalsIgnoreCase(json)) {
			String appChannel = PreferencesTool.getAppChannel(context);
			channelBeans = JsonUtil.getChannels("".equalsIgnoreCase(appChannel) ? GlobalUtils.getLocalDataFromRaw(context,R.raw.fenlera_channel) : appChannel);
		} else {
			channelBeans = JsonUtil.getChannels(json);
			if (channelBeans == null) {
				String appChannel = PreferencesTool.getAppChannel(context);
				channelBeans = JsonUtil.getChannels("".equalsIgnoreCase(appChannel) ? GlobalUtils.getLocalDataFromRaw(context,R.raw.fenlera_channel): appChannel);
			} else {
				PreferencesTool.setAppChannel(context, json);
			}
		}

		// Rows are rebuilt before the sidebar list is created from them in initSidebarCategory.
		convertChannelData();

		httpHandler.sendEmptyMessage(HANDLER_ACTION_INIT_SIDER_CTG);
	}

	/**
	 * 渠道包装
	 */
	private void convertChannelData() {
		// Builds a fresh list on each call; fixed and channel rows carry the same keys, so all
		// rows share one shape.
		channelMaps = new ArrayList<HashMap<String, Object>>();
		// 首页
		HashMap<String, Object> mainMap = new HashMap<String, Object>();
		mainMap.put("icon", null);
		mainMap.put("id", "");
		mainMap.put("name", getString(R.string.sidebar_page_main));
		mainMap.put("sortno", -1);
		mainMap.put("status", -1);
		mainMap.put("createdate", "");
		mainMap.put("type", "");
		mainMap.put("url", "");
		mainMap.put("isSelect", "0");// 是否选中
		mainMap.put("hasLine", "1");// 是否有分割线展开
		channelMaps.add(mainMap);

		// 去商品
		HashMap<String, Object> gotoMap = new HashMap<String, Object>();
		gotoMap.put("icon", null);
		gotoMap.put("id", "");
		gotoMap.put("name", getString(R.string.sidebar_app_goto));
		gotoMap.put("sortno", -1);
		gotoMap.put("status", -1);
		gotoMap.put("createdate", "");
		gotoMap.put("type", "");
		gotoMap.put("url", "");
		gotoMap.put("isSelect", "1");// 是否选中
		gotoMap.put("hasLine", "0");// 是否有分割线展开
		channelMaps.add(gotoMap);

		for (ChannelBean bean : channelBeans) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			ImageBean imageBean = new ImageBean();
			imageBean.setUrl(bean.getIcon());
			// The URL-encoded icon URL serves as the image key; string concatenation turns a null
			// icon into the key "null".
			imageBean.setKey(URLEncoder.encode("" + bean.getIcon()));
			map.put("icon", imageBean);
			map.put("id", bean.getId());
			map.put("name", bean.getName());
			map.put("sortno", bean.getSortno());
			map.put("status", bean.getStatus());
			map.put("createdate", bean.getCreatedate());
			map.put("type", bean.getType());
			map.put("url", bean.getUrl());
			map.put("isSelect", "1");// 是否选中
			map.put("hasLine", "1");// 是否有分割线展开
			channelMaps.add(map);
		}
	}

	/**
	 * 保存分类商品
	 * 
	 * @param json
	 */
	private void checkDataForChannelActs(String json,boolean isRefresh) {
		// isRefresh picks the failure path: true ends a pull refresh and keeps the list, false
		// shows the error layout. A reply without a parsed list counts as a failure too.
		if (json == null || "".equalsIgnoreCase(json)) {
			if(isRefresh){
				httpHandler.sendEmptyMessage(HANDLER_ACTION_INIT_ACT_CHANNEL_UPD_EX);
			}else{
				httpHandler.sendEmptyMessage(HANDLER_ACTION_INIT_ACT_CHANNEL_GET_EX);
			}
		} else {
			actChannelBean = JsonUtil.getActChannelActs(json);
			if(actChannelBean != null && actChannelBean.getList() != null){
				httpHandler.sendEmptyMessage(HANDLER_ACTION_INIT_ACT_CHANNEL);
			}else{
				if(isRefresh){
					httpHandler.sendEmptyMessage(HANDLER_ACTION_INIT_ACT_CHANNEL_UPD_EX);
				}else{
					httpHandler.sendEmptyMessage(HANDLER_ACTION_INIT_ACT_CHANNEL_GET_EX);
				}
			}
		}
	}
	
	/**
	 * 菜单布局
	 */
	private void initMenuView() {
		// The menu layout must be inflated before its buttons are wired and before initSideBar
		// hands it to the side bar.
		menu_view = LayoutInflater.from(context).inflate(R.layout.sidebar_menu_layout, null);

		initSidebarGlobalBtn();
		initSideBar();
	}

	// ============================================================================
	/**
	 * 侧边栏
	 */
	private void initSideBar() {
		// init
		sideBar = new SideBar(context);
		sideBar.setMode(0);
		sideBar.setTouchModeAbove(1);
		sideBar.setEnabled(false);
		sideBar.setFadeDegree(0.45F);
		sideBar.setShadowWidthRes(R.dimen.sidebar_shadow_width);
		sideBar.setBehindOffsetRes(R.dimen.sidebar_layout_width);
		sideBar.setOnOpenedListener(openedListener);
		sideBar.setOnClosedListener(closedListener);

		sideBar.setMenu(menu_view);
		sideBar.attachToActivity((Activity) context, 1);
		// Sliding stays off until initSidebarCategory has the channel list.
		sideBar.setSlidingEnabled(false);
	}

	private void initSidebarCategory() {
		// Runs on HANDLER_ACTION_INIT_SIDER_CTG after channelMaps is built; from here on the menu
		// button and swipe can open the menu.
		categoryAdapter = new GlobalCategoryAdapter(context);
		addLifeCycleMonitor(categoryAdapter);
		categoryAdapter.setDataSet(channelMaps);
		sideBar_list = (ListView) menu_view.findViewById(R.id.global_category);
		sideBar_list.setAdapter(categoryAdapter);

		menuCanOpen = true;
		sideBar.setSlidingEnabled(true);
	}

	/**
	 * 呼出菜单
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shared by the title-bar menu button (id icon_left), the guide image and the three
			// menu buttons.
			switch (v.getId()) {
			case  R.id.iv_main_direct:
				mainDirectView.setVisibility(View.GONE);
				break;
			case R.id.icon_left:
				if (menuCanOpen) {
					MobclickAgent.onEvent(context, "Home_Menu");
					sideBar.setSlidingEnabled(true);
					sideBar.showMenu(true);
				}
				break;
			case R.id.global_btn_favorite:
				// The favorites screen needs a logged-in user; otherwise the login screen opens
				// instead.
				if (!Dao.getUser().isLogin()) {
					startActivity(new Intent(context, ActivityLogin.class));
				} else {
					MobclickAgent.onEvent(context, "Menu_ShouCang");
					startActivity(new Intent(context, ActivityFavorite.class));
				}
				break;
			case R.id.global_btn_account:
				MobclickAgent.onEvent(context, "Menu_User_Center");
				startActivity(new Intent(context, ActivityUserCenter.class));
				break;
			case R.id.global_btn_about:
				MobclickAgent.onEvent(context, "Menu_GuanYu");
				startActivity(new Intent(context, ActivityAbout.class));
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 左侧列表
	 */
	private void initSidebarGlobalBtn() {
		// 我的收藏
		LinearLayout layout_favorite = (LinearLayout) menu_view.findViewById(R.id.global_btn_favorite);
		((ImageView) layout_favorite.findViewById(R.id.icon_left)).setImageResource(R.drawable.menu_favorite);
		((ImageView) layout_favorite.findViewById(R.id.icon_right)).setImageResource(R.drawable.menu_arrow);
		((TextView) layout_favorite.findViewById(R.id.txt_left)).setText(R.string.sidebar_favorite);
		((TextView) layout_favorite.findViewById(R.id.txt_left)).setTextColor(getResources().getColor(R.color.menu_list_item_txt));
		layout_favorite.setBackgroundResource(R.drawable.channel_item_bg);
		// The three rows reuse the same child ids, so each child is looked up inside its own row
		// layout rather than the whole menu.
		layout_favorite.setOnClickListener(clickListener);
		// 个人中心
		LinearLayout layout_account = (LinearLayout) menu_view.findViewById(R.id.global_btn_account);
		((ImageView) layout_account.findViewById(R.id.icon_left)).setImageResource(R.drawable.menu_account);
		((ImageView) layout_account.findViewById(R.id.icon_right)).setImageResource(R.drawable.menu_arrow);
		((TextView) layout_account.findViewById(R.id.txt_left)).setText(R.string.sidebar_account);
		((TextView) layout_account.findViewById(R.id.txt_left)).setTextColor(getResources().getColor(R.color.menu_list_item_txt));
		layout_account.setBackgroundResource(R.drawable.channel_item_bg);
		layout_account.setOnClickListener(clickListener);
		// 关于我们
		LinearLayout layout_about = (LinearLayout) menu_view.findViewById(R.id.global_btn_about);
		((ImageView) layout_about.findViewById(R.id.icon_left)).setImageResource(R.drawable.menu_about);
		((ImageView) layout_about.findViewById(R.id.icon_right)).setImageResource(R.drawable.menu_arrow);
		((TextView) layout_about.findViewById(R.id.txt_left)).setText(R.string.sidebar_about);
		((TextView) layout_about.findViewById(R.id.txt_left)).setTextColor(getResources().getColor(R.color.menu_list_item_txt));
		layout_about.setBackgroundResource(R.drawable.channel_item_bg);
		layout_about.setOnClickListener(clickListener);
	}

	private void initTitleBar(int index) {
		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		// Index 0 is home: white bar, black menu icon, logo and no title. Any other index uses the
		// channel style with the name from channelBeans[index - 2]; index 1 never gets here
		// because sidebarAction sends it to gotoShangPin.
		title_bar.setBackgroundColor(index == 0 ? 0xFFFFFFFF : getResources().getColor(R.color.title_bar_bg));

		// 菜单
		ImageView btn_left = (ImageView) title_bar.findViewById(R.id.icon_left);
		btn_left.setImageResource(index == 0 ? R.drawable.menu_btn_icon_black : R.drawable.menu_btn_icon_white);
		btn_left.setOnClickListener(clickListener);

		// logo
		ImageView btn_center = (ImageView) title_bar.findViewById(R.id.icon_center);
		btn_center.setImageResource(R.drawable.titlebar_logo);
		btn_center.setVisibility(index == 0 ? View.VISIBLE : View.GONE);

		ImageView btn_right = (ImageView) title_bar.findViewById(R.id.icon_right);
		btn_right.setVisibility(View.GONE);

		// title
		TextView textView = (TextView) title_bar.findViewById(R.id.txt_center);
		textView.setTextColor(index == 0 ? Color.BLACK : Color.WHITE);
		textView.setText(index == 0 ? "" : channelBeans.get(index - 2).getName());
		textView.setVisibility(index != 0 ? View.VISIBLE : View.GONE);
	}

	private void initPageMain() {
		// Runs after each navigation load or change, so the old adapter's fragments are released
		// and the pager's views dropped before a new adapter is set. On the first run both fields
		// are null, and the catch blocks leave them null.
		findViewById(R.id.page_loading).setVisibility(View.GONE);
		initPageWap();
		
		try{
			fragmentAdapter.releaseFragments();
			fragmentAdapter = null;
		}catch(Exception e){
			fragmentAdapter = null;
		}
		try{
			viewPager.removeAllViews();
			viewPager = null;
		}catch(Exception e){
			viewPager = null;
		}
		indicator = null;
		// Pages come from navigationContentBean's list, and this activity is passed as the refresh
		// listener.
		fragmentAdapter = new PageMainFragmentAdapter(this, this.getSupportFragmentManager(),navigationContentBean.getList(),this);
		viewPager = (MyViewPager) this.findViewById(R.id.pager);
		viewPager.setAdapter(fragmentAdapter);
		indicator = (TitlePageIndicator) this.findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		indicator.setOnPageChangeListener(pageChangeListener);
		indicator.setCurrentItem(0);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initPageWap(){
		// Shows the web page only when a static banner exists, has a URL, is not flagged "0" for
		// display, and its end time is still ahead.
		if(navigationContentBean != null){
			StaticBannerBean staticBannerBean = navigationContentBean.getStaticAct();
			if(staticBannerBean != null && staticBannerBean.getUrl() != null 
					&& !"0".equalsIgnoreCase(staticBannerBean.getIsDisplay())){
				// endTime is parsed as a number and compared with local time plus the stored
				// difference. Example: end 1,000,000, local 999,000 and difference 2,000 give
				// 1,001,000, so the page is hidden.
				long endTime = Long.valueOf(staticBannerBean.getEndTime());
				long curTime = System.currentTimeMillis() + PreferencesTool.getDifferenceTime(context);
				boolean show = curTime < endTime ? true : false;
				pageWapLayout.setVisibility(show ? View.VISIBLE : View.GONE);
				if(show){
					refreshLayout = (SwipeRefreshLayout) pageWapLayout.findViewById(R.id.refresh_layout);
					refreshLayout.setColorScheme(R.color.holo_blue_bright, R.color.holo_green_light,
			            R.color.holo_orange_light, R.color.holo_red_light);
					refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							loadUrl(webView, page_url);
						}
					});
					webView = (WebView) pageWapLayout.findViewById(R.id.page_main_wap);
					// Each call re-wires the same views, and the setters replace the earlier
					// listeners rather than adding more.
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setBuiltInZoomControls(true);
					webView.getSettings().setUseWideViewPort(true);
					webView.getSettings().setLoadWithOverviewMode(false);
					webView.setWebChromeClient(new WebChromeClient() {
						@Override
						public void onProgressChanged(WebView view, int newProgress) {
							// Progress of 99 or more counts as loaded and stops the refresh
							// spinner.
							if (99 <= newProgress) {
								refreshLayout.setRefreshing(false);
							}
						}

						@Override
						public void onReceivedTitle(WebView view, String title) {
						}
					});
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Each link is checked by InterruptUrlUtils; when it handles the link
							// itself, loading stops. A login or register action it leaves open
							// starts that screen with request 0x15, whose result reloads the wap
							// data. Any other link loads in the same view and becomes page_url.
							InterruptUrlUtils iutils = InterruptUrlUtils.getInstance().init(url);
							boolean isInterrupt =  iutils.interruptable();
							
							if(isInterrupt){
								isInterrupt = iutils.isInterrupt(ActivityMain.this,null,"");
								if(!isInterrupt){
									String action = iutils.getAction();
									if(InterruptUrlUtils.ACTION_LOGIN.equals(action)){
										startActivityForResult(new Intent(context,ActivityLogin.class), 0x15);
										isInterrupt = true;
									}else if(InterruptUrlUtils.ACTION_REGISTER.equals(action)){
										startActivityForResult(new Intent(context,ActivityRegister.class), 0x15);
										isInterrupt = true;
									}
								}
							}
							
							if(isInterrupt){
								view.stopLoading();
							}else{
								page_url = url;
								loadUrl(view, page_url);
							}
							// Returning true keeps the WebView from loading the URL by itself,
							// since loading was already started or refused above.
							return true;
						}

						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							
						}
					});
					WebViewUtils.getInstance().addUserAgent(webView);
					page_url = staticBannerBean.getUrl();
					loadUrl(webView, page_url);
				}
			}
		}
	}
	
	
	private void initViewGroup() {
		 // Builds a new channel list page on each channel switch and replaces whatever
		 // categoryPageGroup held; it starts in the loading state and sends the first request.
		 view = LayoutInflater.from(context).inflate(R.layout.page_main_list_view, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		view.findViewById(R.id.ex_layout).setVisibility(View.GONE);
		view.findViewById(R.id.page_loading).setVisibility(View.VISIBLE);
		view.findViewById(R.id.content_layout).setVisibility(View.GONE);
		view.findViewById(R.id.content_empty).setVisibility(View.GONE);
		// The error layout retries the first load and returns to the loading state.
		view.findViewById(R.id.ex_layout).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				httpHandler.sendEmptyMessage(HANDLER_ACTION_GET_CHANNEL_ACTS);
				view.findViewById(R.id.ex_layout).setVisibility(View.GONE);
				view.findViewById(R.id.page_loading).setVisibility(View.VISIBLE);
				view.findViewById(R.id.content_layout).setVisibility(View.GONE);
				view.findViewById(R.id.content_empty).setVisibility(View.GONE);
			}
		});
		
		final ImageView goTop = (ImageView)view.findViewById(R.id.go_top);
		// 列表
		myListView = (MyListView)view.findViewById(R.id.page_main_list);
		myListView.setPullLoadEnable(false);
		// 设置pull to refresh
		myListView.setPullRefreshEnable(true);
		myListView.setMyListViewListener(new MyListView.IMyListViewListener() {
			@Override
			public void onScrollChanged(float l, float t, float oldl, float oldt) {
			}
			@Override
			public void onRefresh() {
				// isLoading blocks a second update request while one is in flight; the reply
				// handlers clear it.
				if (!isLoading) {
					isLoading = true;
					httpHandler.sendEmptyMessage(HANDLER_ACTION_UPDATE_CHANNEL_ACTS);
				}
			}

			@Override
			public void onLoadMore() {
			}
		});
		myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// The go-to-top button shows once the first visible row is past index 3, for
				// example at 4.
				goTop.setVisibility(firstVisibleItem > 3 ? View.VISIBLE : View.GONE);
			}
		});
		
		adapter = new PageMainListAdapter(this);
		adapter.setFromCtx(this);
		myListView.setAdapter(adapter);
		listViewReset();
		httpHandler.sendEmptyMessage(HANDLER_ACTION_GET_CHANNEL_ACTS);
		
		goTop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// Jumping to row 3 first keeps the smooth scroll to the top short, however far
					// down the list is.
					myListView.setSelection(3);
				}catch(Exception e){
					
				}
				try{
					myListView.smoothScrollToPosition(0);
				}catch(Exception e){
					
				}
				
			}
		});
		
		categoryPageGroup.removeAllViews();
		categoryPageGroup.addView(view);
	}
	
	private void listViewReset(){
		// Shows the time of this channel's previous refresh, or a zero time when none is saved,
		// then stores the current time for next time. It also runs on update failure, so a failed
		// refresh moves the stored time too.
		myListView.stopRefresh();
		String time = PreferencesTool.getRefreshTime(context, channelName);
		myListView.setRefreshTime(("".equalsIgnoreCase(time) ? "0000-00-00 00:00" : time));
		PreferencesTool.setRefreshTime(context, channelName, GlobalUtils.getDate());
	}
	
	private void updateListData() {
		// A stored time of -1 means no refresh is scheduled; otherwise the home pages refresh
		// their list data once the adjusted current time reaches it.
		long curTime = System.currentTimeMillis() + PreferencesTool.getDifferenceTime(context);
		long updTime = PreferencesTool.getListDataUpdateTime(context);
		if (updTime != -1) {
			if (curTime >= updTime) {
				if (fragmentAdapter != null) {
					fragmentAdapter.reFreshForListData();
				}
			}
		}
	}
	
	private void updateWapData() {
		// Called after a login or register screen started from the banner page returns.
		if (fragmentAdapter != null) {
			fragmentAdapter.reFreshForWapData();
		}
	}

	private void loadUrl(WebView webView,String url){
		WebViewUtils.getInstance().loadUrl(webView, url);
	}
	
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			
			// Swiping the side menu open is allowed only on the first page and only after channels
			// have loaded.
			if (position == 0 && menuCanOpen) {
				sideBar.setSlidingEnabled(true);
			} else {
				sideBar.setSlidingEnabled(false);
				
			}
			viewPager.setCurrentPosition(position);
			
			// Reports the selected page's title as an analytics event.
			MobclickAgent.onEvent(context, "Fenlera_Navigation", fragmentAdapter.getPageTitle(position).toString());
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	
	/**
	 * 左侧切换菜单
	 * 
	 * @param index
	 */
	public void sidebarAction(int index) {
		// Index 1 is the external app row and leaves the current screen unchanged; 0 returns to
		// home; index 2 or more opens channel index - 2. Example: index 4 opens channelBeans[2].
		if (1 == index) {
			// 去商品
			gotoShangPin();
		} else {
			initTitleBar(index);
			if (index == 0) {
				initPageWap();
				updateListData();
				pageMainLayout.setVisibility(View.VISIBLE);
				categoryPageGroup.setVisibility(View.GONE);
				
			} else {
				channelIndex = channelBeans.get(index - 2).getId();
				channelName = channelBeans.get(index - 2).getName();
				initViewGroup();
				categoryPageGroup.setVisibility(View.VISIBLE);
				pageMainLayout.setVisibility(View.GONE);
			}
			sideBar.showContent(true);
		}
	}
	
	/**
	 * 根据ChannelId，显示该渠道的活动
	 * 
	 * @param id
	 */
	public void showChannelActs(String id) {
		// Matches the id case-insensitively and selects menu row i + 2, skipping the two fixed
		// rows; an unknown id changes nothing.
		for (int i = 0; i < channelBeans.size(); i++) {
			if (id.equalsIgnoreCase(channelBeans.get(i).getId())) {
				categoryAdapter.setSelect(i + 2);
				sidebarAction(i + 2);
				break;
			}
		}
	}
	
	/**
	 * 切换到下个界面
	 */
	public void listActionShowNext(){
		indicator.setCurrentItem(indicator.getCurrentItem() + 1);
	}

	/**
	 * 去商品
	 */
	public void gotoShangPin() {
		Intent intent = new Intent();
		// When the other app is installed, a version code above 3 gets a launch broadcast to its
		// receiver, and 3 or below starts its splash screen. When it is not installed, a view
		// intent opens the download URL from Dao, or the built-in default when that is empty.
		if(Social.isApplicationInstalled(context, "com.shangpin")){
			if(ToolUtils.getApplicationVersionCode(context, "com.shangpin")>3){
				intent.setClassName("com.shangpin","com.shangpin.broadcast.LauchAppBroadcastReceiver");
				intent.setAction("com.fenlera.LAUNCH_SHANGPIN");
				sendBroadcast(intent);
			}else{
				intent.setClassName("com.shangpin", "com.shangpin.SplashActivity");
				startActivity(intent);
			}
		}else{
			String url = Dao.getAppDownloadUrl();
			if(TextUtils.isEmpty(url)){
				url = "http://m.store.example/download.action?p=102&ch=3&fileName=store_3.apk";
			}
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
		}
		Fenlera.getLogAPI().recordLog("goto_shangpin");
	}
	
	/**
	 * 列表中收藏按钮
	 */
	public void itemCollect(int position,ActListItemBean bean){
		// Only one collect request runs at a time; taps made while one is pending are dropped, not
		// queued.
		if(!isCollecting){
			isCollecting = true;
			collect_position = position;
			httpHandler.setTage(HANDLER_ACTION_ACT_COLLECT);
			HttpRequest.addCollection(httpHandler, Dao.getUser().getId(), bean.getActivityid());
		}
	}

	private void checkDataForActCollect(String json) {
		// Only a reply whose code field is "0" marks the row; other codes, empty replies and parse
		// errors are ignored without any message.
		if (json != null && !"".equalsIgnoreCase(json)) {
			try{
				JSONObject object = new JSONObject(json);
				if(object.has("code")){
					String re = object.getString("code");
					if("0".equalsIgnoreCase(re)){
						Message m = Message.obtain();
						m.what = HANDLER_ACTION_COLLECT_RETURN;
						m.arg1 = collect_position;
						httpHandler.sendMessage(m);
					}
				}
			}catch(Exception e){
				
			}
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode){
    	// 0x15 is the request code used for a login or register screen started from the banner
    	// page.
    	case 0x15:
    		updateWapData();
    		break;
    	default:
    		super.onActivityResult(requestCode, resultCode, data);
    		break;
    	}
	}
    
    
	/**
	 * 后退键退出
	 */
	@Override
	protected boolean onBackKeyClicked() {
		// Back closes an open menu first, asks to quit on home, and otherwise returns from a
		// channel page to home with menu row 0 selected. It returns true in every case.
		if (sideBar.isMenuShowing()) {
			sideBar.showContent();
		} else if (pageMainLayout.getVisibility() == View.VISIBLE) {
			appQuit();
		} else {
			sidebarAction(0);
			categoryAdapter.setSelect(0);
		}
		return true;
	}
	
	/**
	 * 退出程序
	 */
	private void appQuit(){
		// The shutdown steps run only on the confirm button; the cancel button has no action
		// attached.
		DialogUtils.getInstance().showDialog(this, String.format(getString(R.string.app_quit_message), getString(R.string.app_name)), getString(R.string.cancel), null, getString(R.string.comfirm), new Runnable() {

			@Override
			public void run() {
				
				Fenlera.setRunning(false);
			    MobclickAgent.onEvent(ActivityMain.this, "close");
			    Dao.saveUserBuyInfo(getApplicationContext());
				/**
				 * 在主页面退出程序前，将运行标志sp_runing设置false
				 */
				PreferencesTool.setBoolean(getApplicationContext(), "sp_runing", false);

			    checkUpdateServiceIsRunning();
			    Fenlera.getLogAPI().recordLog("close");
			    Fenlera.getLocalAPI().getAddressAPI().onDestory();
			    Fenlera.getLogAPI().onDestory();
			    Fenlera.getAPI().onDestroy();
			    AliWallet.onDestory();
			    ImageLoader.stopLoader();
							    
			    finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.gc();
			}
		});
	}

	/**
	 * 是否需要刷新
	 */
	@Override
	public boolean interriputRefresh() {
		// Uses the update-navigation code, so a due refresh ends in the navigation comparison in
		// doInBackground.
		return interriputRefresh(HANDLER_ACTION_UPDATE_NAVIGATION);
	}
	
	public boolean interriputRefresh(int action) {
		long current = System.currentTimeMillis();
		// The current time is passed as the default, so a missing value equals current: it is
		// stored, and no refresh happens on that first call.
		long lastCheckDate = PreferencesTool.getLong(getApplicationContext(), "sp_navigation_update_time", current);
		if (lastCheckDate == current) {
			PreferencesTool.setLong(getApplicationContext(), "sp_navigation_update_time", current);
		}
		// A refresh is due once more than 60,000 ms have passed since the last check. Example: a
		// check 90 s ago gives 90,000 > 60,000, so the request is sent and true is returned.
		boolean needRefresh = current - lastCheckDate > 60 * 1000;
		if (needRefresh) {
			httpHandler.sendEmptyMessage(action);
		}
		return needRefresh;
	}
	 
	/**
	 * 左侧菜单打开监听器
	 */
	SideBar.OnOpenedListener openedListener = new SideBar.OnOpenedListener() {

		@Override
		public void onOpened() {

		}
	};

	/**
	 * 左侧菜单关闭监听器
	 */
	SideBar.OnClosedListener closedListener = new SideBar.OnClosedListener() {
		@Override
		public void onClosed() {
			// After the menu closes, home allows sliding again only on page 0 or before the pager
			// exists; a channel page always allows it.
			if (pageMainLayout.getVisibility() == View.VISIBLE) {
				sideBar.setSlidingEnabled(viewPager == null || viewPager.getCurrentItem() == 0 ? true : false);
			} else {
				sideBar.setSlidingEnabled(true);
			}
		}
	};
	

}
