/*
 * Shows the splash screen and records how the app was launched, then opens the user guide or the
 * main screen after a short delay. It shows a launcher image, starts a one-shot location fix and
 * reads YIPay and wallet launch extras into shared singletons. All timing and replies go through
 * one HttpHandler: delayed messages show the banner and launch the app. A wallet launch removes
 * the pending launch message and chains wallet login, token query and then the launch message.
 */
package com.fenlera.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.ActivityUserGuide;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.aliwallet.AliWallet;
import com.fenlera.aliwallet.AliWalletToken;
import com.fenlera.bean.pay.YIPayBean;
import com.fenlera.dao.Dao;
import com.fenlera.global.PreferencesTool;
import com.fenlera.http.HttpRequest;
import com.fenlera.http.Paraser;
import com.fenlera.pay.YIPayToken;
import com.fenlera.service.AppService;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lib.api.bean.ImageBean;
import com.lib.api.bean.User;
import com.lib.api.http.HttpHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tool.cfg.Config;
import com.tool.util.ToolUtils;

public class SplashView implements TabView {
	private final int ACTION_SHOW_BANNER = 2;
	private final int ACTION_LAUCH_FENLERA = 1;
	private BaseLoadingActivity context;
	private View mRoot;
	private HttpHandler mHandler;
	private long startTime;
	private ImageView mImageView;

	private final int LAUCH_FENLERA_DELAY = 1000;

	private final int SHOW_BANNER_DELAY = 1 * 1000;
	
	private LocationClient mLocationClient = null;
	private BDLocationListener myListener = null ;
	
	/**
	 * When true, the launch message goes straight to ActivityMain without the running flag or the
	 * first-run guide check; the constructor always leaves it false.
	 */
	private boolean mIsTestModel = false;
	
	public SplashView(){
		mIsTestModel = false;
	}

	/**
	 * These codes are used both as Message.what values and as the tag passed to setTage before a
	 * request; handleResponse switches on that tag to route the reply.
	 */
	private static final int ACTION_LOGIN_WITH_ALIWALLET = 1004, ACTION_GET_ALIWALLET_TOKEN = 1005;

	/**
	 * Message codes 1, 2, 1004 and 1005 are handled directly; any other code is treated as a
	 * finished request and is forwarded only when its bundle carries a "data" string.
	 */
	private void initHandler() {
		mHandler = new HttpHandler(context) {

			@Override
			protected void onPostExecute(Message msg) {

				switch (msg.what) {
				case ACTION_LOGIN_WITH_ALIWALLET:
					loginWithAliWallet();
					break;

				case ACTION_GET_ALIWALLET_TOKEN:
					queryAlipayToken();
					break;

				default:
					Bundle data = msg.getData();
					if (data != null && data.containsKey("data")) {
						handleResponse(data);
					}
					break;
				case ACTION_SHOW_BANNER:
					if (msg.obj != null && msg.obj instanceof ImageBean) {
						ImageBean bean = (ImageBean) msg.obj;

						// The bundled splash drawable is used while loading and for an empty or
						// failed URL, so a missing banner leaves the default splash image.
						DisplayImageOptions options = new DisplayImageOptions.Builder()
								.cacheInMemory(true).cacheOnDisk(true).showImageForEmptyUri(R.drawable.splash)
								.showImageOnFail(R.drawable.splash).showImageOnLoading(R.drawable.splash)
								.build();// 设置图片Uri为空或是错误的时候显示的图片
						ImageLoader.getInstance().displayImage(
								bean.getUrl(), mImageView, options);

					}
					break;
				case ACTION_LAUCH_FENLERA: {
					if(mIsTestModel){
						lauchAppTest();
					}else{
						lauchApp();
					}
				}
					break;
				}
			}

		};
	}

	/**
	 * Routes a finished request by the "tage" integer in its bundle to the wallet login or token
	 * handler; other tag values are ignored.
	 */
	private void handleResponse(Bundle data) {

		String json = data.getString("data");
		int tage = data.getInt("tage");

		switch (tage) {
		// auth wallet
		case ACTION_LOGIN_WITH_ALIWALLET:
			handleLoginWithAliWallet(json);
			break;

		case ACTION_GET_ALIWALLET_TOKEN:
			handleAlipayToken(json);
			break;
		}

	}

	/**
	 * 如果是aliwallet启动，就要去重新login
	 */
	private void checkLoginAliWallet() {

		if (AliWallet.getAliWalletToken().isFromAliWallet()) {
			// Cancels the timed launch so the screen stays up during the login chain; both
			// outcomes handled below end by sending ACTION_LAUCH_FENLERA again.
			mHandler.removeMessages(ACTION_LAUCH_FENLERA);
			AliWallet.getAliWalletToken().clearToken();
			mHandler.sendEmptyMessage(ACTION_LOGIN_WITH_ALIWALLET);
		}

	}
    
	private void lauchAppTest(){
		Intent intent = new Intent(context, ActivityMain.class);
		context.startActivity(intent);
		context.finish();
	}
	
	private void lauchApp() {
		// The global running flag keeps a second splash from opening another main screen; when the
		// flag is already set, the splash only finishes itself.
		if (!Fenlera.isRunning()) {
			Fenlera.setRunning(true);
			// 跳转界面
			if (!Config.getBoolean(context, "sp_guide_main", false)) {
				Config.setBoolean(context, "sp_guide_main", true);
				Intent intent = new Intent(context, ActivityUserGuide.class);
				this.context.startActivity(intent);

			} else {
				Intent intent = new Intent(context, ActivityMain.class);
				this.context.startActivity(intent);// 一定要跳转后，再结束Activity

			}
		}

		context.finish();
	}

	/**
	 * 检测应用是否拉起 由我们应用大对方跳转过来 标记由对方调转过来
	 */
	private void checkLauchFromYIPay() {
		Bundle bundle = context.getIntent().getExtras();
		// A YIPay launch is recognised by the PRODUCT_NO extra: its product number, location and
		// signature are copied into the shared bean and saved; otherwise the shared state is
		// marked as not from YIPay.
		if (bundle != null && bundle.containsKey(YIPayToken.PRODUCT_NO)) {
			YIPayBean bean = YIPayToken.getYIPay();
			bean.setProductNo(bundle.getString(YIPayToken.PRODUCT_NO));
			bean.setLocation(bundle.getString(YIPayToken.LOCATION));
			bean.setSig(bundle.getString("SIG"));

			YIPayToken.setYIPay(bean);
			YIPayToken.save(context);

		} else {

			YIPayToken.setFromYIPay(false);
		}
	}

	/**
	 * 检测应用是否是通过钱包启动 由我们应用大对方跳转过来
	 */
	private void checkLauchFromAliWallet() {

		Intent intent = context.getIntent();

		if (intent.hasExtra(AliWallet.KEY_ALIPAY_UID)) {
			String aliuid = intent.getStringExtra(AliWallet.KEY_ALIPAY_UID);
			AliWallet.getAliWalletToken().setAliuid(aliuid);

			String authcode = intent.getStringExtra(AliWallet.KEY_AUTH_CODE);
			AliWallet.getAliWalletToken().setAuthCode(authcode);

			String version = intent
					.getStringExtra(AliWallet.KEY_ALIPAY_CLIENT_VERSION);

			String source = null;
			// Version "7.1.3" or source "Alipay_Wallet" marks a wallet launch, while version "8.0"
			// with no source does not; without the uid extra the flag is always cleared.
			if (intent.hasExtra(AliWallet.KEY_SOURCE)) {
				source = intent.getStringExtra(AliWallet.KEY_SOURCE);
			}
			// 钱包版本以7.1开头或来源为钱包时，按钱包快捷登录处理
			if (((version != null && version.startsWith("7.1")) || "alipay_wallet"
					.equalsIgnoreCase(source))) {
				AliWallet.getAliWalletToken().setFromAliWallet(true);
				// 清空内存中的钱包快捷登录数据
				AliWallet.getAliFastLoginData().clear();

			} else {
				AliWallet.getAliWalletToken().setFromAliWallet(false);
			}

		} else {
			AliWallet.getAliWalletToken().setFromAliWallet(false);
		}

	}

	private void loginWithAliWallet() {
		mHandler.setTage(ACTION_LOGIN_WITH_ALIWALLET);
		// Logs in through the third-party account API with the wallet uid; the reply comes back
		// through mHandler tagged 1004.
		Fenlera.getAPI().loginThirdAccount(mHandler, 45000, "zhifubao",
				AliWallet.getAliWalletToken().getAliuid(), 0, "", "", "wallet");

	}

	private void handleLoginWithAliWallet(String json) {
		User user = User.getFromJSONString(json);

		if (user.isValide()) {

			user.setType(3);
			User prveUser = Dao.getUser();
			// The wallet user replaces the stored user only when nobody is logged in or the
			// current user's type is not 0, so a type-0 session is kept; the token query runs in
			// both cases.
			if (!prveUser.isLogin() || ( prveUser.isLogin()&& prveUser.getType() != 0) ) {
				Dao.setUser(user);
				Dao.storageUser(json);
				AliWallet.getAliWalletToken().clearToken();
			}
			queryAlipayToken();

		} else {

			mHandler.sendEmptyMessage(ACTION_LAUCH_FENLERA);
		}

	}

	/**
	 * 2、在登录后 请求AopoiToken
	 */
	private void queryAlipayToken() {

		AliWalletToken token = AliWallet.getAliWalletToken();
		mHandler.setTage(ACTION_GET_ALIWALLET_TOKEN);
		// Sends the uid, auth code and refresh token with a timeout of 90000 (3 * 30000); the
		// reply is handled by handleAlipayToken.
		HttpRequest.getAlipayToken(mHandler, 3 * 30000,
				token.getAliuid(), token.getAuthCode(), token.getRefreshToken());

	}

	/**
	 * 3、处理返回 记录下来
	 * 
	 * @param json
	 */
	private void handleAlipayToken(String json) {

		boolean config = Paraser.parseAliWalletToken(json,
				AliWallet.getAliWalletToken());

		// When the reply cannot be parsed into the token, command 1006 goes to AppService; the app
		// is launched afterwards either way.
		if (!config) {

			AppService.onCommond(1006,
					null);
		}

		mHandler.sendEmptyMessage(ACTION_LAUCH_FENLERA);

	}

	@Override
	public void onCreate(BaseLoadingActivity context, Bundle savedInstanceState) {
		startTime = System.currentTimeMillis();
		mRoot = LayoutInflater.from(context).inflate(R.layout.activity_splash, null);
		this.context = context;
		initHandler();
		
		mImageView = (ImageView) mRoot.findViewById(R.id.image_launcher);
		String key = PreferencesTool.getString(context,
				"sp_application_laucher");
		// A stored launcher key is turned into a URL sized to the screen and shown after
		// SHOW_BANNER_DELAY; with no key, the layout's own image stays.
		if (!TextUtils.isEmpty(key)) {
			ImageBean bean = new ImageBean(key);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			Dao.buildImageURL(bean, dm.widthPixels, dm.heightPixels);

			Message msg = mHandler.obtainMessage(ACTION_SHOW_BANNER);
			msg.obj = bean;
			mHandler.sendMessageDelayed(msg, SHOW_BANNER_DELAY);

		}
		
		initLocation(context);
		checkLauchFromYIPay();
		checkLauchFromAliWallet();

		// 闪屏至少停留一段时间
		long endTime = System.currentTimeMillis();
		// Setup time is measured from startTime, and setups under 1000 double the wait: 300
		// elapsed gives a delay of 2000, while 1200 elapsed gives 1000.
		long delayTime = LAUCH_FENLERA_DELAY;
		if ((endTime - startTime) < 1000) {
			delayTime = delayTime * 2;
		}
		mHandler.sendMessageDelayed(mHandler.obtainMessage(ACTION_LAUCH_FENLERA),
				delayTime);

		// Runs after the launch message is queued, so that a wallet launch can remove it.
		checkLoginAliWallet();

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		
		ToolUtils.recycleBitmap(mImageView);
		mHandler.onDestory();
		
		// Each cleanup call has its own try, so a failure in stop still lets the listener be
		// unregistered.
		try {
			mLocationClient.stop();
		} catch (Exception e) {
		}
		
		try {
			mLocationClient.unRegisterLocationListener(myListener);
		} catch (Exception e) {
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public View getContentView() {

		return mRoot;
	}

	@Override
	public void load() {

	}
	
	/**
	 * 启动定位
	 */
	private void initLocation(Context cx) {
		mLocationClient = new LocationClient(cx);
		myListener = new MyLocationListener();
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		// One-shot, low-power fix: GPS off, no address, a timeout of 1000 and coordinates in
		// gcj02.
		option.setTimeOut(1000);
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("gcj02");
		option.setIsNeedAddress(false);
		option.setNeedDeviceDirect(false);
		option.setOpenGps(false);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		mLocationClient.requestLocation();
	}
	
	
	/**
	 * 定位监听
	 * 
	 */
	private class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				String Longitude = "" + location.getLongitude();
				String Latitude = "" + location.getLatitude();
				// A fix is saved only when both coordinates differ from Double.MIN_VALUE, stored
				// as "longitude|latitude", for example "116.4|39.9".
				if (Double.MIN_VALUE != location.getLongitude() && Double.MIN_VALUE != location.getLatitude() && !"".equalsIgnoreCase(Longitude) && !"".equalsIgnoreCase(Latitude)) {
					PreferencesTool
					.setLotAndLat(mHandler.getContext(), Longitude + "|"
							+ Latitude);
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

}
