/*
 * Shows the signed-in user's coupons in three tabs (unused, used, expired) and lets the user
 * activate a new coupon code. Each tab keeps its own CouponInfo with its list, page number and
 * loading flags, so switching tabs reuses loaded data instead of querying again. Requests go
 * through one HttpHandler whose tag is the tab code or the activation tag. doInBackground parses
 * the reply into the matching CouponInfo, then onPostExecute redraws the list, footer and empty
 * view from that state. Paging is driven by PPListView's push callback, and each request sends its
 * page number through the shared mPageIndex.
 */
package com.fenlera.activity.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.adapter.AdapterUseCoupon;
import com.fenlera.dao.Dao;
import com.lib.api.bean.Coupon;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.lib.api.http.Parser;
import com.tool.ui.view.PPListView;
import com.tool.util.NetworkUtils;
import com.tool.util.StringUtils;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ActivityCoupon extends BaseLoadingActivity implements View.OnClickListener, PPListView.OnDragListener , OnHttpCallbackListener{
	
	//标识符★
	private final int COUPON_TYPE_UNUSED = 0;//tab 未使用
	private final int COUPON_TYPE_USED = 1;//tab 已使用
	/**
	 * Sent to the API as the coupon type and reused as the handler tag, so it must stay different
	 * from TAGE_ACTIVE_COUPON_TICKET.
	 */
	private final int COUPON_TYPE_EXPRIED = 3;//tab 过期
	/**
	 * Handler tag for activation; its reply is stored in the unused tab.
	 */
	private final int TAGE_ACTIVE_COUPON_TICKET=4;//激活
	
	//控件声明区
	private EditText mCouponTicket;
	private HttpHandler mHandler;//网络请求
	private AdapterUseCoupon mAdapter;
	private View  mLayoutActiveBar,mFooter,mEmptyView;
	/**
	 * Index 0, 1 and 2 hold the unused, used and expired headers, matching the order onTabChanged
	 * selects them in.
	 */
	private View[] mView =new View[3];//查询头标
	private PPListView mListView;
	
	private int mAction=COUPON_TYPE_UNUSED;
	/**
	 * Only mUnusedCoupon is created in initView; the other two stay null until their tab header is
	 * first clicked.
	 */
	private CouponInfo mUnusedCoupon,mUsedCoupon,mExpiredCoupon;//优惠券类型集合
	//分页★
	private final int mPageSize = 20;//每页的数目
	/**
	 * Shared by all tabs. loadMore and a tab's first load copy the tab's own page number here just
	 * before load() sends it.
	 */
	private int mPageIndex=1;//页数
	private boolean isLoading=false;
	
	private void initView() {
		setContentView(R.layout.activity_coupon);
		View title=findViewById(R.id.title);
		title.findViewById(R.id.bt_title_left).setOnClickListener(this);
		((TextView)title.findViewById(R.id.tv_title_center)).setText(R.string.title_my_coupon);
		
		//列表及优惠券激活控件
		mListView=(PPListView)findViewById(R.id.coupon_listview);
		mListView.setOnDragListener(this);
		mLayoutActiveBar=findViewById(R.id.layout_active_coupon_bar);
		View bar=mLayoutActiveBar.findViewById(R.id.active_coupon_bar);
		bar.findViewById(R.id.comfirm).setOnClickListener(this);
		mCouponTicket=(EditText)bar.findViewById(R.id.input_coupon);
		mCouponTicket.setHint(R.string.tip_input_coupon_ticket_frist);
		
		// The bar variable is reused for the footer layout, and later for the empty view and the
		// tab bar.
		bar=LayoutInflater.from(this).inflate(R.layout.list_head_foot_view, null);
		mListView.addFooterView(bar);
		mFooter = bar.findViewById(R.id.header);
		// The footer starts hidden and only appears once a next page is requested.
		refreshFooter(true,false);
		mFooter.setOnClickListener(this);	
		
		//判断没有优惠券的提示界面控件
		bar=findViewById(R.id.empty_view);
		((TextView)bar.findViewById(R.id.txt_empty_message)).setText(R.string.tip_coupon_is_empty);
		((ImageView)bar.findViewById(R.id.empty_icon)).setImageResource(R.drawable.ic_coupon_is_empty);
		mListView.setEmptyView(bar);//没有优惠券的界面
		mEmptyView=bar;
		
		mAdapter=new AdapterUseCoupon(this, false);//显示列表
		mListView.setAdapter(mAdapter);
		bar=findViewById(R.id.coupon);
		
		//标记控件数组
		mView[0]=bar.findViewById(R.id.coupon_unused);//未使用
		mView[0].setSelected(true);
		mView[0].setOnClickListener(this);
		
		mView[1]=bar.findViewById(R.id.coupon_used);//已使用
		mView[1].setOnClickListener(this);
		
		mView[2]=bar.findViewById(R.id.coupon_expried);//过期使用
		mView[2].setOnClickListener(this);
		
		mHandler=new HttpHandler(this, this);
		mUnusedCoupon=new CouponInfo();//初始化未使用优惠券
	}
	//刷新尾部
	private void refreshFooter(boolean isLast,boolean isError){
		mFooter.setVisibility(isLast?View.GONE:View.VISIBLE);//隐藏尾部
		TextView txt_header_message= (TextView) mFooter.findViewById(R.id.header_message);
		if(isError){
			txt_header_message.setText(R.string.tip_data_load_failed_click_2_retry);//"点击重试"
		}else{
			txt_header_message.setText(R.string.tip_more_data_is_loading);//"加载更多"
		}
		// The footer is clickable only in the error state, where a tap retries the failed page
		// through onPush().
		mFooter.setEnabled(isError);
	}
	
	//优惠码分类
	class CouponInfo{
		/**
		 * Holds the list object from the first non-null reply; later pages and refreshes change
		 * that same list.
		 */
		List<Coupon> data;
		String error;
		/**
		 * Reflects only the latest reply, while valide stays true once any reply has given a
		 * non-null list.
		 */
		boolean succeed=false;//成功
		boolean valide=false;//有效性
		boolean isLoading=false;
		boolean hasMore=false;
		boolean isLoadingMore=false;//加载更多
		int pageIndex=1;//分页
		//集合数据★引用 
		void updateCoupons(List<Coupon> coupons,boolean clearAll){
			succeed=coupons!=null;//优惠券集合不为空，则加载成功
			if(data==null){
				data=coupons;//没有数据，把加载的数据coupons赋值给data
			}else{
				if(coupons!=null){//加载的数据不为空
					if(clearAll){//全部刷新
						data.clear();
					}
					data.addAll(coupons);//data添加以上的coupons
				}
			}
			if(clearAll){
				pageIndex=1;
			}
		}
		void checkHasMore(){
			// Compares the total number of rows held, not the size of the last page, with
			// mPageSize. For example, 12 rows gives false and 20 gives true.
			hasMore=data!=null?data.size()>=mPageSize:false;
		}
		boolean isEmpty(){
			return data==null|| data.size()<1;
		}
	}
	
	
	/*★ *************************View&&display control**************************** ★*/
	//切换tab
	private void onTabChanged(CouponInfo lastCoupon){
		mView[0].setSelected(mAction==COUPON_TYPE_UNUSED);
		mView[1].setSelected(mAction==COUPON_TYPE_USED);
		mView[2].setSelected(mAction==COUPON_TYPE_EXPRIED);
		//★显示输入框 优惠码区域的view
		mLayoutActiveBar.setVisibility(mAction==COUPON_TYPE_UNUSED?View.VISIBLE:View.GONE);
		
		// A tab with valid data is redrawn from its cached state. A request still in flight only
		// gets its loading display back, and no new request is sent.
		if(lastCoupon.valide){//上一次加载成功
			mAdapter.updateDataSet(lastCoupon.data);//刷新列表，显示数据
			//如果还在加载，则显示加载，否则显示list，或空view
			if(lastCoupon.isLoading){//★
				if(lastCoupon.isLoadingMore){//加载更多
					refreshFooter(false,false);//显示尾部
				}else{
					startLoad();
				}
			}else{
				// Not loading while isLoadingMore is still set means the last next-page request
				// failed, because refresh clears that flag on success. The retry footer is shown
				// again.
				if(lastCoupon.isLoadingMore){//★ 加载更多失败时
					refreshFooter(false,true);
				}else{
					loadFinished();	
					if(lastCoupon.isEmpty()){//没有优惠券
						mListView.setVisibility(View.GONE);
						mEmptyView.setVisibility(View.VISIBLE);
					}else{
						mListView.setVisibility(View.VISIBLE);
						mEmptyView.setVisibility(View.GONE);
					}
				}
			}
		}else{//还没有有效数据，重新加载
			// The tab has no usable data yet, so its first page is requested with its own page
			// number.
			mPageIndex=lastCoupon.pageIndex;
			search(false);
		}
	}
	//刷新tab显示加载的内容
	private void refresh(CouponInfo data) {
		refresh(data,false);
	}
	//刷新:a激活优惠券，b优惠券集合
	private void refresh(CouponInfo data, boolean checkCouponTicket) {
		// Clears isLoading whether the reply succeeded or not, so a later loadMore can run again.
		data.isLoading=false;//加载完成
		if(data.succeed){//加载成功
			if(checkCouponTicket){//激活成功
				UIUtils.displayToast(this, R.string.tip_coupon_has_actived);//提示激活成功
			}
			mAdapter.updateDataSet(data.data);//显示列表
			// A next-page load only updates the footer and list. A full load closes the loading
			// state through loadFinished.
			if(data.isLoadingMore){//加载更多结束
				data.isLoadingMore=false;
				refreshFooter(true,false);//隐藏
				mListView.onPushComplete();//结束上拉
			}else{
				loadFinished();
			}
			//提示没有数据
			if(data.isEmpty()){
				mListView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
			}else{
				mListView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
			}
		}else{//加载失败
			refreshCouponFailed(data,checkCouponTicket);
		}
	}
	//刷新失败,提示用户
	private void refreshCouponFailed(CouponInfo data,boolean checkCouponTicket){
		// Activation errors only show a toast, so the current list stays on screen.
		if(checkCouponTicket){
			String msg=data.error;
			if(TextUtils.isEmpty(msg)){//提示“激活优惠券失败”
				msg=getString(R.string.tip_coupon_ticket_activate_failed);
			}
			UIUtils.displayToast(this,msg);
		}else if(data.isLoadingMore){
			refreshFooter(false,true);
		}else{//data.error错误码对应的错误文字
			String msg=data.error;
			if(TextUtils.isEmpty(msg)){//提示加载失败，点击重试
				msg=getString(R.string.tip_data_load_failed_click_2_retry);
			}
			loadFailed(msg);
		}
	}
	
	/*★ ****************************Data control*********************************** ★*/
	//保存优惠券
	private void saveCoupons(CouponInfo coupon,List<Coupon> couponData){
		saveCoupons(coupon,couponData,false);
	}
	private void saveCoupons(CouponInfo parent,List<Coupon> couponData,boolean isUpdateCouponTicket){
		// For activation, isUpdateCouponTicket replaces the unused list with the reply and resets
		// paging to page 1.
		parent.updateCoupons(couponData,isUpdateCouponTicket);//★更新优惠券这里引用 ！！
		parent.checkHasMore();//是否还有更多
		// valide never goes back to false here, so a later failed reply keeps the cached list
		// usable.
		if(!parent.valide){//还没有有效数据时
			parent.valide=couponData!=null;//优惠券list
		}
	}
	//加载更多
	private void loadMore(CouponInfo coupon){
		// A second push while a request is pending is ignored.
		if(! coupon.isLoading){
			coupon.isLoading=true;
			if(coupon.hasMore){
				// The page only moves forward on a fresh push. Example: page 1 becomes 2. If page
				// 2 fails, isLoadingMore stays true and a retry sends page 2 again.
				if(!coupon.isLoadingMore){
					coupon.pageIndex++;
				}
				coupon.isLoadingMore=true;//加载更多
				mPageIndex=coupon.pageIndex;
				search(coupon.isLoadingMore);//加载更多,传递一个加载更多标识的参数 ★
			}else{//没有更多数据了
				// Without more rows, the push gesture is closed at once and no request is sent.
				coupon.isLoading=false;//停止加载
				mListView.onPushComplete();//结束上拉
			}
		}
	}
	//激活优惠券
	private void activeCouponTicket(){
		String ticket=mCouponTicket.getText().toString();
		// An empty code only shows a prompt. Codes that fail StringUtils.isNumberOrEnglish are
		// rejected and cleared without any request.
		if(TextUtils.isEmpty(ticket)){
			UIUtils.displayToast(this,R.string.tip_input_coupon_ticket_frist);
		}else if(StringUtils.isNumberOrEnglish(ticket)){//如果字符是数字或英语
			Fenlera.showProgressbar(this, getString(R.string.tip_data_is_loading));
			mHandler.setTage(TAGE_ACTIVE_COUPON_TICKET);
			//添加类型pctype
			Fenlera.getAPI().activateCoupon(mHandler,45000,Dao.getUser().getId(),Dao.getUser().getSessionId(), ticket, 1);
			MobclickAgent.onEvent(this, "User_Center_YouHuiQuan_JiHuo");
		}else{
			UIUtils.displayToast(this,R.string.tip_coupon_ticket_unvalide);//提示”优惠券无效“并清空输入框
			mCouponTicket.setText("");
		}
	}
	
	private boolean stopLoading(CouponInfo coupon){
		// Returns true only when it actually cleared a pending load, so the caller knows a push
		// gesture may still be open.
		if(coupon!=null&&coupon.isLoading){
			coupon.isLoading=false;
			return true;
		}
		return false;
	}
	
	/* ★ *******************************Life cycle********************************* ★*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		search(false);//加载优惠券数据
	}
	@Override
	protected void onDestroy() {
		if(mHandler!=null){
			mHandler.onDestory();//销毁httpHandler
		}
		super.onDestroy();
	}
	
	/* *******************************Live cyc network control********************************* ★ */
	//search操作，作为每个逻辑处理的入口函数
	protected void search(boolean isLoadingMore) {
		//判断网络连接状态
		if(!NetworkUtils.isNetworkAvailable(this)){
			setNetwork();
		}else if(Dao.getUser().isLogin()){//判断是否已经登陆
			// A next-page load only shows the footer, while a first load uses the base class's
			// startLoad. In both cases load() sends the request. Without network or login, nothing
			// is sent.
			if(isLoadingMore){//★ 加载更多时，改变尾部View
				refreshFooter(false,false);
			}else{
				startLoad();
			}
			load();
		}else{//跳转到登陆页
			startActivity(new Intent(getContext(),ActivityLogin.class));
		}
	}
	//★Tab标题点击切换时，记录上一次tab中的数据 (初始化未使用优惠券列表时),然后显示到UI界面  , 在切换到其他两个（使用、过期）中时一样
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.coupon_unused://未使用★
			if(mUnusedCoupon==null){//初始化 未使用的优惠券
				mUnusedCoupon=new CouponInfo();
			}
			// A click on the tab already shown does nothing, which avoids redrawing or reloading
			// it.
			if(mAction!=COUPON_TYPE_UNUSED){
				mAction=COUPON_TYPE_UNUSED;
				onTabChanged(mUnusedCoupon);
				mLayoutActiveBar.setVisibility(View.VISIBLE);//显示激活输入框
			}
			break;
		case R.id.coupon_used://已使用
			if(mUsedCoupon==null){//初始化
				mUsedCoupon=new CouponInfo();
			}
			if(mAction!=COUPON_TYPE_USED){
				mAction=COUPON_TYPE_USED;
				onTabChanged(mUsedCoupon);
				mLayoutActiveBar.setVisibility(View.GONE);//隐藏激活输入框
			}
			break;
		case R.id.coupon_expried://过期
			if(mExpiredCoupon==null){
				mExpiredCoupon=new CouponInfo();
			}
			if(mAction!=COUPON_TYPE_EXPRIED){
				mAction=COUPON_TYPE_EXPRIED;
				onTabChanged(mExpiredCoupon);
				mLayoutActiveBar.setVisibility(View.GONE);
			}
			break;
		case R.id.comfirm://激活优惠码
			activeCouponTicket();
			break;
		case R.id.bt_title_left://结束当前的Activity
			finish();
			break;
		case R.id.header://"点击重试"
			onPush();
			break;
		}
	}
	@Override
	public void onPull() {
		//没有下拉刷新★
		mListView.onPullComplete();
	}
	@Override
	public void onPush() {
		//到最后一条时 刷新
		switch (mAction) {
		// The tab shown decides which CouponInfo gets the next page.
		case COUPON_TYPE_UNUSED://★
			loadMore(mUnusedCoupon);
			break;
		case COUPON_TYPE_USED:
			loadMore(mUsedCoupon);
			break;
		case COUPON_TYPE_EXPRIED:
			loadMore(mExpiredCoupon);
			break;
		default:
			mListView.onPushComplete();
			break;
		}
	}
	@Override
	public void load() {
		//加载优惠券
		mHandler.setTage(mAction);
		// The page comes from the shared mPageIndex, so callers set it before calling search. The
		// tag is mAction, which doInBackground uses to find the tab the reply belongs to.
		Fenlera.getAPI().queryCoupons(mHandler,45000,Dao.getUser().getId(),Dao.getUser().getSessionId(), mAction, mPageIndex, mPageSize, 2);
	}
	@Override
	public void doInBackground(Message msg) {
		Bundle bundle=msg.getData();
		// Only messages that carry a "data" entry update a CouponInfo. Parsing runs here, and
		// drawing waits for onPostExecute.
		if(bundle.containsKey("data")){
			int tage=bundle.getInt("tage");
			String data=bundle.getString("data");
			List<Coupon> couponData=Parser.parseCoupons(data);//★
			switch (tage) {
			case COUPON_TYPE_UNUSED://★
				saveCoupons(mUnusedCoupon,couponData);
				break;
			case COUPON_TYPE_USED:
				saveCoupons(mUsedCoupon,couponData);
				break;
			case COUPON_TYPE_EXPRIED:
				saveCoupons(mExpiredCoupon,couponData);
				break;
			case TAGE_ACTIVE_COUPON_TICKET:
				// Activation replies replace the unused tab's list instead of adding a page.
				saveCoupons(mUnusedCoupon,couponData,true);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onPostExecute(Message msg) {
		// A message with what equal to -2 ends every loading state. The loading display and the
		// progress bar are closed, and each tab's isLoading is cleared.
		if(msg.what==-2){
			loadFinished();
			Fenlera.cancelProgressbar();
			boolean stopped=stopLoading(mUnusedCoupon);
			// stopLoading is placed before the || so it runs for each tab even after an earlier
			// one returned true.
			stopped=stopLoading(mUsedCoupon)||stopped;
			stopped=stopLoading(mExpiredCoupon)||stopped;
			if(isLoading||stopped){
				mListView.onPushComplete();
				isLoading=false;
			}
		}else{
			Bundle bundle=msg.getData();
			if(bundle.containsKey("data")){
				int tage=bundle.getInt("tage");
				switch (tage) {
				case COUPON_TYPE_UNUSED:
					// A reply with no usable list so far shows the failure view instead of an
					// empty list.
					if(mUnusedCoupon.valide){
						refresh(mUnusedCoupon);
					}else{
						refreshCouponFailed(mUnusedCoupon,false);
					}
					break;
				case COUPON_TYPE_USED:
					if(mUsedCoupon.valide){
						refresh(mUsedCoupon);
					}else{
						refreshCouponFailed(mUsedCoupon,false);
					}
					break;
				case COUPON_TYPE_EXPRIED:
					if(mExpiredCoupon.valide){
						refresh(mExpiredCoupon);
					}else{
						refreshCouponFailed(mExpiredCoupon,false);
					}
					break;
				case TAGE_ACTIVE_COUPON_TICKET:
					// The progress bar from activeCouponTicket is closed and the input is cleared,
					// whether activation succeeded or failed.
					Fenlera.cancelProgressbar();
					mCouponTicket.setText("");
					if(mUnusedCoupon.valide){
						refresh(mUnusedCoupon,true);
					}else{
						refreshCouponFailed(mUnusedCoupon,true);
					}
					break;
				}
			}
		}
	}
	
}
