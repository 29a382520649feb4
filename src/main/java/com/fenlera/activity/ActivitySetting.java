/*
 * Shows the settings screen: onCreate labels and wires the rows, every resume refreshes the logout
 * button, and all taps go through one shared click listener. Push settings need a logged-in user;
 * otherwise the login screen opens instead. An update check shows a ProgressDialog and calls
 * load() to query the API through mHandler. The handler closes the dialog and passes the JSON to
 * handlerUpdate, which either opens the update screen or shows a toast. Logging out clears the
 * user through Dao, deletes two WebView databases and closes the screen.
 */
package com.fenlera.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.server.ActivityAbout;
import com.fenlera.activity.server.ActivityHelp;
import com.fenlera.activity.server.ActivitySettingPush;
import com.fenlera.activity.server.ActivityUpdate;
import com.fenlera.dao.Dao;
import com.fenlera.global.PreferencesTool;
import com.lib.api.bean.UpdateBean;
import com.lib.api.http.HttpHandler;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("WorldReadableFiles")
public class ActivitySetting extends BaseLoadingActivity {
	
	//UI
	private Context context;
	
	//API
	private HttpHandler mHandler;
	/**
	 * Each checkUpdate call creates a new dialog, and the handler callback cancels it; it stays
	 * null until the first check, so the callback tests it before cancelling.
	 */
	private ProgressDialog progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting);
		context = this;
		
		initViewContent();
		
		initViewClick();	
		
		initHandler();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only in onCreate, so the logout button reflects a login or
		// logout done on another screen.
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
	
	private void initHandler(){
		mHandler = new HttpHandler(this){
			@Override
			protected void onPostExecute(Message msg) {
				// The dialog closes for success and failure alike; if msg.getData() is null it
				// still closes but no toast appears.
				if(progress!=null && progress.isShowing()){
					progress.cancel();
				}
				if (msg.getData() != null) {
					// State 0 is treated as success, with the update JSON under "data"; any other
					// state shows the update-check error toast.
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
	
	private void updateInfo(){
		boolean isLogin = Dao.getUser().isLogin();
		// GONE rather than INVISIBLE, so the button takes no space when the user is logged out.
		findViewById(R.id.logout_btn).setVisibility(isLogin?View.VISIBLE:View.GONE);
	}
	
	private void initViewContent() {
		//title bar
		findViewById(R.id.title_bar).setBackgroundColor(getResources().getColor(R.color.title_bar_bg));
		findViewById(R.id.title_bar).findViewById(R.id.layout_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_bar).findViewById(R.id.txt_center)).setText(R.string.title_setting);
		
		//content
		((TextView) findViewById(R.id.setting_push).findViewById(R.id.txt_left)).setText(R.string.setting_message);
		((TextView) findViewById(R.id.setting_update).findViewById(R.id.txt_left)).setText(R.string.uc_update);
		((TextView) findViewById(R.id.setting_help).findViewById(R.id.txt_left)).setText(R.string.title_help);
		((TextView) findViewById(R.id.setting_about).findViewById(R.id.txt_left)).setText(R.string.title_about);
		((TextView) findViewById(R.id.setting_score).findViewById(R.id.txt_left)).setText(R.string.app_score);
	}
	
	private void initViewClick(){
		findViewById(R.id.title_bar).findViewById(R.id.icon_left).setOnClickListener(clickListener);
		findViewById(R.id.setting_push).setOnClickListener(clickListener);
		findViewById(R.id.setting_update).setOnClickListener(clickListener);
		findViewById(R.id.setting_help).setOnClickListener(clickListener);
		findViewById(R.id.setting_about).setOnClickListener(clickListener);
		findViewById(R.id.setting_score).setOnClickListener(clickListener);
		findViewById(R.id.logout_btn).setOnClickListener(clickListener);
	}
	
	/**
	 * Shared by every row and the title bar back icon, and dispatched on the view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setting_push:
				checkLoginToForward(new Intent(context,ActivitySettingPush.class));
				Fenlera.getLogAPI().recordLog("user_center_goto_push_setting");
				break;
			case R.id.setting_help:
				startActivity(new Intent(context, ActivityHelp.class));
				Fenlera.getLogAPI().recordLog("user_center_goto_help");
				break;
			case R.id.setting_update:
				MobclickAgent.onEvent(getContext(),"User_Center_JianCha");
				checkUpdate();
				break;
			case R.id.setting_about:
				startActivity(new Intent(context, ActivityAbout.class));
				break;
			case R.id.setting_score:
				try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenlera")));						
				} catch (ActivityNotFoundException e) {
					// no app on the device can open the store page
				}
				break;
			case R.id.logout_btn:
				// Dao.logout runs before finish, so any screen resumed afterwards reads the
				// logged-out user from Dao.
				Dao.logout();
				ActivitySetting.this.deleteDatabase("webview.db");
				ActivitySetting.this.deleteDatabase("webviewCache.db");
				UIUtils.displayToast(context, R.string.tip_logout_succeed);
				Fenlera.getLogAPI().recordLog("cancel");
				finish();
				break;
			case R.id.icon_left:
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	/** 未登录则跳转到登录，已经登录则跳转到对应的页面 */
	private void checkLoginToForward(Intent intent) {
		// A logged-out user is sent to ActivityLogin and the requested intent is dropped, so after
		// logging in the row must be tapped again.
		if (!Dao.getUser().isLogin()) {
			startActivity(new Intent(context, ActivityLogin.class));
		} else {
			startActivity(intent);
		}
	}
	/**
	 * 检测更新
	 */
	protected void checkUpdate(){
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.tip_check_update));
		progress.show();
		load();
	}
	
	@Override
	protected void load() {
		// Sends the update check with mHandler as the callback; the second argument is 1000 * 45 =
		// 45000.
		Fenlera.getAPI().checkUpdate(mHandler, 1000* 45, true);
	}
	
	private void handlerUpdate(String json){
		UpdateBean bean = UpdateBean.getFromJSONString(json);
		// A null bean means the JSON did not parse into an UpdateBean and is reported like a
		// failed request; any parsed bean records the check time, whether or not an update exists.
		if (bean != null) {
			// 记录下检查更新的时间
			PreferencesTool.setLong(this, "sp_update_time", System.currentTimeMillis());
			
			// 获取到更新内容后保存下
			if(!TextUtils.isEmpty(bean.getDownloadUrl())){
				// A non-empty download URL means a newer version exists; its version name and
				// force flag are stored, then the raw JSON goes to ActivityUpdate under the "json"
				// key.
				PreferencesTool.setString(this, "sp_online_version_name", bean.getVersion());
				PreferencesTool.setBoolean(this, "sp_update_is_force", bean.isForce());
				
				Intent i = new Intent(this, ActivityUpdate.class);
				i.putExtra("json", json);
				startActivity(i);
			}
			else {
				UIUtils.displayToast(this, R.string.app_latest_version);
			}
		} 
		else {
			UIUtils.displayToast(this, R.string.app_error_check_update);
		}
	}
}
