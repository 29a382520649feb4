/*
 * Shows the user center: onCreate builds the update handler, labels the rows and attaches one
 * click listener, and each resume redraws the login state and the cart and order badges from Dao.
 * Most row taps go through checkLoginToForward. For a logged-out user it opens ActivityLogin with
 * request code 21 and keeps the target intent in mIntent, and onActivityResult starts that intent
 * if login succeeded. The update check shows a shared progress bar, load() queries the API, and
 * the handler cancels the bar and passes the JSON to handlerUpdate.
 */
package com.fenlera.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.account.ActivityRegister;
import com.fenlera.activity.address.ActivityAddresses;
import com.fenlera.activity.common.ActivityHistory;
import com.fenlera.activity.coupon.ActivityCoupon;
import com.fenlera.activity.exchange.ActivityExchangeProduct;
import com.fenlera.activity.giftcard.ActivityGiftcard;
import com.fenlera.activity.order.ActivityOrder;
import com.fenlera.activity.server.ActivityFeedBack;
import com.fenlera.activity.server.ActivityUpdate;
import com.fenlera.activity.trade.ActivityCars;
import com.fenlera.dao.Dao;
import com.lib.api.bean.UpdateBean;
import com.lib.api.http.HttpHandler;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("WorldReadableFiles")
public class ActivityUserCenter extends BaseLoadingActivity {

	// UI
	private Context context;
	// API
	private HttpHandler mHandler;
	/**
	 * The screen a logged-out user asked for, held while ActivityLogin runs; checkLoginToForward
	 * sets it, and it is cleared once started or when login is abandoned.
	 */
	private Intent mIntent;  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_center);
		context = this;

		initHandler();

		initViewContent();

		initViewClick();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	 @Override  
     protected void onActivityResult(int requestCode, int resultCode, Intent data) { 		    
       	// 21 is the request code checkLoginToForward uses for the login screen. Example: a
       	// logged-out tap on coupons stores the coupon intent; after a successful login this branch
       	// finds the user logged in, and checkLoginToForward starts ActivityCoupon and clears
       	// mIntent. If login was abandoned, the pending intent is dropped.
       	if (requestCode == 21) {
               if (Dao.getUser().isLogin() ) {   
               		checkLoginToForward(mIntent);
               } else {
               	mIntent = null;
            }
        }
         super.onActivityResult(requestCode, resultCode, data);
  }

	private void initHandler() {
		mHandler = new HttpHandler(this) {
			@Override
			protected void onPostExecute(Message msg) {
				// The shared progress bar is cancelled for every result; state 0 carries the JSON
				// under "data", and any other state shows the error toast.
				Fenlera.cancelProgressbar();
				if (msg.getData() != null) {
					switch (msg.getData().getInt("state")) {
					case 0:
						String json = msg.getData().getString("data");
						handlerUpdate(json);
						break;

					default:
						UIUtils.displayToast(getContext(),
								R.string.app_error_check_update);
						break;
					}
				}
			}
		};
	}

	private void updateInfo() {
		// Every badge and both layouts are first reset to the logged-out state, so counts from an
		// earlier resume or a logout vanish before the logged-in values are applied.
		findViewById(R.id.title_bar).findViewById(R.id.icon_num)
				.setVisibility(View.GONE);
		findViewById(R.id.un_pay_num).setVisibility(View.GONE);
		findViewById(R.id.un_receive_num).setVisibility(View.GONE);
		findViewById(R.id.is_login_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.un_login_layout).setVisibility(View.VISIBLE);
		boolean isLogin = Dao.getUser().isLogin();
		// Sex 0 selects the woman icon and any other value the man icon.
		if (isLogin) {
			findViewById(R.id.un_login_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.is_login_layout).setVisibility(View.VISIBLE);
			//user info
			int user_sex = Dao.getUser().getSex();
			((ImageView) findViewById(R.id.user_sex_icon)).setBackgroundResource(user_sex==0?R.drawable.icon_woman:R.drawable.icon_man);
			((TextView) findViewById(R.id.user_name)).setText(Dao.getUser().getName());
			((TextView) findViewById(R.id.user_level)).setText(Dao.getUser().getLevelDesc()); 

			// Each badge shows only for a count above zero: a cart count of 3 puts "3" in the
			// title bar, while 0 leaves it hidden from the reset above.
			int car_num = Dao.getUserBuyInfo().getCartCount();
			if (car_num > 0){
				findViewById(R.id.title_bar).findViewById(R.id.icon_num).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.title_bar).findViewById(R.id.icon_num)).setText(car_num + "");
			}
			
			int unPay_num = Dao.getUserBuyInfo().getWaitPayCount();
			if (unPay_num > 0) {
				findViewById(R.id.un_pay_num).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.un_pay_num)).setText(unPay_num + "");
			}
			
			int unRec_num = Dao.getUserBuyInfo().getDeliverCount();
			if(unRec_num > 0){
				findViewById(R.id.un_receive_num).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.un_receive_num)).setText(unRec_num + "");
			}
		}
	}

	private void initViewContent() {
		// title bar
		findViewById(R.id.title_bar).setBackgroundColor(getResources().getColor(R.color.title_bar_bg));
		((TextView) findViewById(R.id.title_bar).findViewById(R.id.txt_center)).setText(R.string.title_user_center);

		// content
		((TextView) findViewById(R.id.user_center_coupon).findViewById(R.id.txt_left)).setText(R.string.uc_coupon);	
		((TextView) findViewById(R.id.user_center_gift_card).findViewById(R.id.txt_left)).setText(R.string.uc_gift_card);
		((TextView) findViewById(R.id.user_center_favorite).findViewById(R.id.txt_left)).setText(R.string.uc_favorite);
		((TextView) findViewById(R.id.user_center_history).findViewById(R.id.txt_left)).setText(R.string.title_history);
		((TextView) findViewById(R.id.user_center_address).findViewById(R.id.txt_left)).setText(R.string.uc_address);	
		// Decided once in onCreate and not re-checked by updateInfo, so the exchange row and its
		// divider keep this visibility while the activity lives.
		boolean canExchange = Dao.getUserBuyInfo().canExchangeProduct();
		findViewById(R.id.user_center_product_exchange).setVisibility(canExchange?View.VISIBLE:View.GONE);
		findViewById(R.id.exchange_top_line).setVisibility(canExchange?View.VISIBLE:View.GONE);	
		((TextView) findViewById(R.id.user_center_product_exchange).findViewById(R.id.txt_left)).setText(R.string.uc_product_exchange);
		((TextView) findViewById(R.id.user_center_setting).findViewById(R.id.txt_left)).setText(R.string.uc_setting);
		((TextView) findViewById(R.id.user_center_feedback).findViewById(R.id.txt_left)).setText(R.string.uc_feedback);
		((TextView) findViewById(R.id.user_center_custom_service).findViewById(R.id.txt_left)).setText(R.string.uc_custom_service);
	}

	private void initViewClick() {
		findViewById(R.id.title_bar).findViewById(R.id.icon_left)
				.setOnClickListener(clickListener);
		findViewById(R.id.title_bar).findViewById(R.id.layout_right)
				.setOnClickListener(clickListener);
		findViewById(R.id.user_sex_icon).setOnClickListener(clickListener);
		findViewById(R.id.login_btn).setOnClickListener(clickListener);
		findViewById(R.id.register_btn).setOnClickListener(clickListener);
		findViewById(R.id.un_pay_layout).setOnClickListener(clickListener);
		findViewById(R.id.un_receive_layout).setOnClickListener(clickListener);
		findViewById(R.id.all_order_layout).setOnClickListener(clickListener);
		findViewById(R.id.user_center_coupon).setOnClickListener(clickListener);
		findViewById(R.id.user_center_gift_card).setOnClickListener(clickListener);
		findViewById(R.id.user_center_favorite).setOnClickListener(clickListener);
		findViewById(R.id.user_center_history).setOnClickListener(clickListener);
		findViewById(R.id.user_center_address).setOnClickListener(clickListener);
		findViewById(R.id.user_center_product_exchange).setOnClickListener(clickListener);
		findViewById(R.id.user_center_setting).setOnClickListener(clickListener);
		findViewById(R.id.user_center_feedback).setOnClickListener(clickListener);
		findViewById(R.id.user_center_custom_service).setOnClickListener(clickListener);
	}

	/**
	 * One listener for all rows, the title bar icons and the login and register buttons,
	 * dispatched on the view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.icon_left:
				finish(); 
				break;
			// The title bar's right area opens the cart through the login check.
			case R.id.layout_right:
				MobclickAgent.onEvent(getContext(),"");
				checkLoginToForward(new Intent(context, ActivityCars.class));
				break;
			// Login and register start directly without a request code and leave mIntent
			// untouched, so no screen follows a successful login from here.
			case R.id.login_btn:
				startActivity(new Intent(context, ActivityLogin.class));
				break;
			case R.id.register_btn:
				startActivity(new Intent(context, ActivityRegister.class));
				break;
			// The sex icon and the settings row share one case, and both open ActivitySetting.
			case R.id.user_sex_icon:
			case R.id.user_center_setting:
				MobclickAgent.onEvent(getContext(),"User_Center_SheZhi");
				checkLoginToForward(new Intent(context, ActivitySetting.class));
				break;
			case R.id.un_pay_layout: // 待付款
				MobclickAgent.onEvent(getContext(),"User_Center_Pending_Payment");
				// The order list gets "type" 2 here, 3 for the un_receive_layout row and 1 for all
				// orders.
				Intent intent_unpay = new Intent(context, ActivityOrder.class);
				intent_unpay.putExtra("type", 2);
				checkLoginToForward(intent_unpay);
				break;
			case R.id.un_receive_layout:
				MobclickAgent.onEvent(getContext(),"User_Center_Pending_ShouHou");
				Intent intent_unreceive = new Intent(context, ActivityOrder.class);
				intent_unreceive.putExtra("type", 3);
				checkLoginToForward(intent_unreceive);
				break;
			case R.id.all_order_layout:
				MobclickAgent.onEvent(getContext(),"User_Center_My_Payment"); 
				Intent intent_allorder = new Intent(context, ActivityOrder.class);
				intent_allorder.putExtra("type", 1);
				checkLoginToForward(intent_allorder);
				break;
			case R.id.user_center_coupon:
				MobclickAgent.onEvent(getContext(),"User_Center_Coupons");
				checkLoginToForward(new Intent(context, ActivityCoupon.class));
				break;
			case R.id.user_center_gift_card:
				MobclickAgent.onEvent(getContext(),"User_Center_Card");
				checkLoginToForward(new Intent(context, ActivityGiftcard.class));
				break;
			case R.id.user_center_favorite:
				MobclickAgent.onEvent(getContext(),"User_Center_My_ShouCang");
				checkLoginToForward(new Intent(context, ActivityFavorite.class));
				 break;
			case R.id.user_center_history:
				// History and customer service are the rows that skip the login check.
				startActivity(new Intent(context, ActivityHistory.class));
				break;
			case R.id.user_center_address:
				checkLoginToForward(new Intent(context, ActivityAddresses.class).putExtra("caller", "User_Center_"));
				break;
			case R.id.user_center_product_exchange:
				MobclickAgent.onEvent(getContext(),"User_Center_SheZhi");
				checkLoginToForward(new Intent(context, ActivityExchangeProduct.class));
				break;
			case R.id.user_center_feedback:
				MobclickAgent.onEvent(getContext(),"User_Center_FanKui");
				checkLoginToForward(new Intent(context, ActivityFeedBack.class));
				break;
			case R.id.user_center_custom_service:
				MobclickAgent.onEvent(getContext(),"User_Center_Call");
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				Intent intent_call = new Intent();
				intent_call.setAction(Intent.ACTION_DIAL);
				intent_call.setData(Uri.parse("tel:4000-123-456"));
				startActivity(intent_call);
				break;
			default:
				break;
			}
		}
	};

	/** 未登录则跳转到登录，登录成功后再跳转；已经登录则直接跳转到对应的页面 */ 
	private void checkLoginToForward(Intent intent) {
		// A null intent is ignored, which covers onActivityResult retrying when mIntent is already
		// null.
		if(intent != null){
			if (!Dao.getUser().isLogin()) { 
				 // The intent is kept after the login starts so onActivityResult can resume it;
				 // another logged-out tap before that result replaces it.
				 startActivityForResult(new Intent(context, ActivityLogin.class), 21);
				 mIntent = intent; 
			} else {  
				startActivity(intent); 
			    // Cleared after a direct start so a later login result for request 21 does not
			    // open it again.
			    mIntent = null;
			} 
		}
	}
	/**
	 * 检测更新
	 */
	protected void checkUpdate(){
		// Uses the app-wide progress bar instead of a dialog field; the handler cancels it.
		Fenlera.showProgressbar(this, getString(R.string.tip_check_update));
		load();
	}
	
	@Override
	protected void load() {
		// mHandler from initHandler receives the result; the second argument is 1000 * 45 = 45000.
		Fenlera.getAPI().checkUpdate(mHandler, 1000* 45, true);
	}
	
	private void handlerUpdate(String json){
		UpdateBean bean = UpdateBean.getFromJSONString(json);
		// A null bean, from JSON that did not parse into an UpdateBean, gets the same toast as a
		// failed request.
		if (bean != null) {
			// This editor is used only when no update is found.
			SharedPreferences sp = this.getSharedPreferences("sp_config", MODE_PRIVATE);
			
			// A non-empty download URL means an update exists, and the parsed bean itself goes to
			// ActivityUpdate under "data"; the check time is saved only on the no-update path
			// below.
			if(!TextUtils.isEmpty(bean.getDownloadUrl())){
				Intent i = new Intent();
				i.setClass(this, ActivityUpdate.class);
				i.putExtra("data", bean);
				startActivity(i);
			}
			else {
				// 记录下检查更新的时间
				sp.edit().putLong("sp_update_time", System.currentTimeMillis()).commit();
				UIUtils.displayToast(this, R.string.app_latest_version);
			}
		} 
		else {
			UIUtils.displayToast(this, R.string.app_error_check_update);
		}
	}
}
