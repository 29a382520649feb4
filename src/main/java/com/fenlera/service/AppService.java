/*
 * Runs the app's background network jobs. Each job is an integer tag that serves both as a
 * Message.what and as the "tage" value in replies. onPostExecute receives a tag message, stamps
 * the tag on the shared static HttpHandler and sends the request. doInBackground receives the
 * reply and routes it by tag to a handle method, which may queue the same tag again (often after
 * 60 s) or chain the next step. onCreate starts four jobs. Other code starts jobs through
 * onCommond, and the wallet login chains login, then token, then user info.
 */
package com.fenlera.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.common.ActivityProductDetails;
import com.fenlera.activity.common.ActivityProductLists;
import com.fenlera.aliwallet.AliWallet;
import com.fenlera.aliwallet.AliWalletToken;
import com.fenlera.dao.Dao;
import com.fenlera.global.PreferencesTool;
import com.fenlera.http.HttpRequest;
import com.fenlera.http.Paraser;
import com.lib.api.bean.ImageBean;
import com.lib.api.bean.PushBean;
import com.lib.api.bean.User;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.lib.api.http.Parser;
import com.lib.social.Social;
import com.tool.util.BitmapUtils;
import com.tool.util.NetworkUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppService extends Service implements OnHttpCallbackListener
{
	/** 下載應用啟動畫面 */
	protected static final int TAGE_QUERY_APP_LAUNCHER = 100;
	/** 查詢禮品卡 */
	public static final int TAGE_QUERY_GIFTCARD_STATUS = 1001;
	/** 獲取客戶端下載地址 */
	protected static final int TAGE_OBTAIN_APP_DOWNLOAD_RUL = 1002;
	/** 獲取支付寶TOKEN */
	protected static final int TAGE_QUERY_ALIWALLET_TOKEN = 1004;
	/** 獲取用戶信息 */
	public final static int TAGE_QUERY_USERINFO = 1005;
	/** 通過支付寶錢包登錄 */
	public final static int TAGE_LOGIN_WITH_ALIWALLET = 1006;
	/** 推送信息 */
	protected static final int TAGE_CHECK_PUSH = 1008;
	/**
	 * Never scheduled in this class; onPostExecute acts on it when a message with this what
	 * arrives carrying an ImageBean list under "data".
	 */
	public static final int ACTION_DOWNLOAD_BANNER = 1010;
	/**
	 * Static, so every instance and onCommond share one handler; initHandler creates it lazily and
	 * onDestroy tears it down and nulls it. Each request method calls setTage just before its API
	 * call so doInBackground can dispatch the reply.
	 */
	private static HttpHandler mHandler;
	/**
	 * Chooses the push-check interval: 600000 ms (10 min) while false, 3600000 ms (1 h) while
	 * true; onCreate resets it to false.
	 */
	private boolean isUseExited;

	/**
	 * Set in onCreate; until then onCommond falls back to the application context to start the
	 * service.
	 */
	private static Context mInstance;

	/**
	 * Builds an explicit intent carrying the tag as "index" plus any extras; onStartCommand passes
	 * it to onExcuteCommond, which acts on only four tags.
	 */
	public static void onCommond(int what, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClassName("com.fenlera", "com.fenlera.service.AppService");
		intent.setAction("com.fenlera.action.SERVICE_FENLERA");
		intent.putExtra("index", what);
		if (null != bundle) {
			intent.putExtras(bundle);
		}
		if (null != mInstance)
			mInstance.startService(intent);
		else if (null != Fenlera.getContext())
			Fenlera.getContext().startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			// The default -2 matches no tag, so an intent without "index" does nothing.
			int index = intent.getIntExtra("index", -2);
			onExcuteCommond(index, intent.getExtras());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		isUseExited = false;
		initHandler();
		// Staggered first runs: gift card at 2 s, download URL at 3 s, push check at 4 s, launch
		// picture at 5 s.
		mHandler.sendEmptyMessageDelayed(TAGE_QUERY_GIFTCARD_STATUS, 2000);// 通過服務獲取禮品卡狀況
		mHandler.sendEmptyMessageDelayed(TAGE_OBTAIN_APP_DOWNLOAD_RUL,
				2000 + 1000);
		mHandler.sendEmptyMessageDelayed(TAGE_CHECK_PUSH, 2000 + 1000 + 1000);
		mHandler.sendEmptyMessageDelayed(TAGE_QUERY_APP_LAUNCHER, 2000 + 1000
				+ 1000 + 1000);
	}

	@Override
	public void onDestroy() {
		if (mHandler != null) {
			// Nulling it lets a later onCreate build a fresh handler through initHandler.
			mHandler.onDestory();
			mHandler = null;
		}
	}

	@Override
	public void onPostExecute(Message msg) {
		switch (msg.what) {
		case TAGE_QUERY_ALIWALLET_TOKEN:
			try2GetAlipayToken();
			break;
		case TAGE_QUERY_USERINFO:
			try2ObtainUserInfo();
			break;
		case TAGE_LOGIN_WITH_ALIWALLET:
			try2LoginWithAliWallet(); // 支付寶錢包登陸
			break;
		case TAGE_OBTAIN_APP_DOWNLOAD_RUL:
			try2ObtainAppDownloadUrl();
			break;
		case TAGE_QUERY_GIFTCARD_STATUS: /** 禮品卡狀態查詢 */
		{
			// Until a user logs in, this re-checks every 60 s without sending a request.
			if (!Dao.getUser().isLogin()) {
				mHandler.sendEmptyMessageDelayed(TAGE_QUERY_GIFTCARD_STATUS,
						60000);
				return;
			}
			mHandler.setTage(TAGE_QUERY_GIFTCARD_STATUS);
			Fenlera.getAPI().queryGiftCardStatus(
					mHandler,
					45000,
					Dao.getUser().getId(),
					Dao.getUser().getSessionId());
		}
			break;
		case TAGE_CHECK_PUSH: /** 檢查及推送消息 */
			checkPush();
			break;
		case TAGE_QUERY_APP_LAUNCHER: /** 下載應用啟動畫面 */
		{
			mHandler.setTage(TAGE_QUERY_APP_LAUNCHER);
			// Both requests here use a 45000 ms timeout; the reply arrives in doInBackground under
			// the same tag.
			Fenlera.getAPI().queryAppLaunchPictures(mHandler, 45000);
		}
			break;
		case ACTION_DOWNLOAD_BANNER: {
			Bundle bundle = msg.getData();
			// A missing key or null list is ignored; the downloads run on a Worker thread, not on
			// this callback.
			if (bundle.containsKey("data")) {
				@SuppressWarnings("unchecked")
				List<ImageBean> list = (ArrayList<ImageBean>) bundle
						.getSerializable("data");
				if (null != list) {
					Worker worker = new Worker(list);
					worker.start();
				}
			}
		}
			break;
		}
	}

	@Override
	public void doInBackground(Message msg) {
		Bundle bundle = msg.getData();
		// Replies lacking "state" are dropped, and no retry is queued for them.
		if (null == bundle || !bundle.containsKey("state")) {
			return;
		}
		final String json = bundle.getString("data");
		final int tage = bundle.getInt("tage");
		switch (tage) {
		case TAGE_QUERY_ALIWALLET_TOKEN: /** 處理支付寶Token */
			handleAlipayToken(json);
			break;
		case TAGE_QUERY_GIFTCARD_STATUS: /** 處理禮品卡狀態 */
		{
			// A failed reply retries in 60 s. A successful one stores the raw JSON under
			// "sp_giftcard_status_json" and queues nothing more.
			if (!Paraser.isSucceed(json)) {
				mHandler.sendEmptyMessageDelayed(TAGE_QUERY_GIFTCARD_STATUS,
						60000);
				return;
			}
			PreferencesTool.setString(Fenlera.getContext(),
					"sp_giftcard_status_json", json);
		}
			break;
		case TAGE_QUERY_USERINFO: /** 獲取用戶信息 */
			handleObtainUserInformation(json);
			break;
		case TAGE_OBTAIN_APP_DOWNLOAD_RUL: /** 處理應用程序下載 */
			handleAppDownloadUrl(json);
			break;
		case TAGE_LOGIN_WITH_ALIWALLET: /** 處理支付寶錢包登陸 */
			handleLoginWithAliWallet(json);
			break;
		case TAGE_QUERY_APP_LAUNCHER: /** 處理應用啟動檢查 */
			handleAppLauncher(json);
			break;
		case TAGE_CHECK_PUSH: /** 處理推送消息 */
			handlePush(json);
			break;
		}
	}

	/**
	 * Maps the push action code to a target: 0 a web VIEW, 1 and 2 the product list, 3 product
	 * details, 4 another app. Any other code becomes a broadcast. The push id is the request code,
	 * so distinct ids get separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras
	 * for a repeated id.
	 */
	public PendingIntent getNotifiycationPendingIntent(final Context context, PushBean push) {
		Intent intent = new Intent();
		intent.putExtra("title", push.getAlert());
		boolean isPendingActivity = true;
		switch (push.getAction()) {
				// 跳轉网页
			case 0: {
				intent.setData(Uri.parse(push.getActionArg()));
				intent.setAction("android.intent.action.VIEW");
			}
				break;
				// 跳转列表页
			case 1: {
				intent.putExtra("data", push.getActionArg().trim());
				intent.setClass(context, ActivityProductLists.class);
				intent.putExtra("caller", "push");
			}
				break;
				// 跳转专题
			case 2: {
				intent.putExtra("data", push.getActionArg().trim());
				intent.setClass(context, ActivityProductLists.class);
				intent.putExtra("caller", "push");
			}
				break;

			// 跳转单品
			case 3: {
				// actionObj is "product;category", e.g. "123;45" gives data "123" and categoryno
				// "45"; without a ';' only data is set.
				String str = push.getActionObj();
				if (TextUtils.isEmpty(str)) {
					// Returning null makes sendNotification skip this push.
					return null;
				}
				intent.setClass(context, ActivityProductDetails.class);
				intent.putExtra("type", 3);
				String[] objs = str.split(";");
				intent.putExtra("data", objs[0]);
				if (objs.length > 1) {
					intent.putExtra("categoryno", objs[1]);
				}
			}
				break;
			// 调用第三方App
			case 4:
				// setOpenAppClassName returns false only when a recognised app is not installed;
				// the push's actionObj is then opened as a VIEW Uri.
				if (!setOpenAppClassName(context, intent, push.getActionArg())) {
					Uri uri = Uri.parse(push.getActionObj());
					intent.setData(uri);
					intent.setAction(Intent.ACTION_VIEW);
				}
				break;
			default: {
				intent.setClassName("com.fenlera",
						"com.fenlera.broadcast.LauchAppBroadcastReceiver")
						.setAction("com.shangpin.LAUNCH_FENLERA");
				// Marks the intent for PendingIntent.getBroadcast instead of getActivity.
				isPendingActivity = false;
			}
		}
		PendingIntent pi = null;
		// A non-numeric push id throws NumberFormatException here.
		int mun = Integer.valueOf(push.getId());
		if (isPendingActivity) {
			// Needed because the activity is started from a notification, outside any existing
			// task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pi = PendingIntent.getActivity(context, mun, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pi = PendingIntent.getBroadcast(context, mun, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pi;
	}

	private void initHandler() {
		if (mHandler == null) {
			mHandler = new HttpHandler(this, this);
		}
	}

	/**
	 * Only these four tags are honoured. removeMessages drops a pending delayed retry so the job
	 * runs once, now, instead of twice.
	 */
	private void onExcuteCommond(int index, Bundle bundle) {
		if (mHandler == null)
			initHandler();
		switch (index) {
		case TAGE_QUERY_USERINFO:
		case TAGE_QUERY_APP_LAUNCHER:
		case TAGE_QUERY_GIFTCARD_STATUS:
		case TAGE_LOGIN_WITH_ALIWALLET:
			mHandler.removeMessages(index);
			mHandler.sendEmptyMessage(index);
			break;

		}
	}

	/** 應用程序啟動畫面 */
	private void handleAppLauncher(String json) {
		try {
			JSONObject result = new JSONObject(json);
			// The code must be the String "0"; any other value skips the picture.
			if ("0".equals(result.opt("code"))) {
				JSONObject content = result.optJSONObject("content");
				if (null == content) {
					return;
				}
				// 返回數據
				String url = content.optString("picurl");
				if (TextUtils.isEmpty(url)) {
					return;
				}
				final ImageBean bean = new ImageBean();
				final DisplayMetrics dm = getResources().getDisplayMetrics();
				bean.setUrl(url);
				// Sizes the image URL to the screen; the URL-encoded URL then becomes the cache
				// key.
				Dao.buildImageURL(bean, dm.widthPixels, dm.heightPixels);
				bean.setKey(URLEncoder.encode(bean.getUrl()));
				// Deleting the cached file first forces the Worker to download the picture again
				// rather than finding it already present.
				Dao.deleteCacheImageFile(bean.getKey()); // 刪除上次使用過的圖片
				PreferencesTool.setString(this,
						"sp_application_laucher",
						bean.getUrl());
				Worker w = new Worker(bean);
				w.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 使用支付寶錢包登錄 */
	protected void try2LoginWithAliWallet() {
		initHandler();
		mHandler.setTage(TAGE_LOGIN_WITH_ALIWALLET);
		// Uses the aliuid currently held in the wallet token.
		Fenlera.getAPI().loginThirdAccount(mHandler, 45000,
				"zhifubao",
				AliWallet.getAliWalletToken().getAliuid(), 0, "", "", "wallet");

	}
	/** 支付寶錢包登陸 */
	protected void handleLoginWithAliWallet(String json) {
		final User user = User.getFromJSONString(json);
		// An invalid reply starts the login again in 60 s.
		if (user.isValide()) {
			user.setType(3);
			// 如果當前用戶沒有登錄登： new
			// 如果當前用戶已經登出： new
			// 如果當前用戶已登錄且類型為0則不拿此新用戶信息
			final User prveUser = Dao.getUser();
			// The new wallet user, typed 3, replaces the stored one unless a type-0 user is
			// already logged in.
			if (!prveUser.isLogin()
					|| (prveUser.isLogin() && prveUser.getType() != 0)) {
				Dao.setUser(user);
				Dao.storageUser(json);
			}
			// The old token is cleared before the next step requests a new one with a 90000 ms
			// timeout.
			AliWallet.getAliWalletToken().clearToken();
			try2GetAlipayToken(); // 執行下一步操作： 獲取Token
		} else {
			mHandler.sendEmptyMessageDelayed(TAGE_LOGIN_WITH_ALIWALLET, 60000);
		}
	}
	/** 獲取支付寶錢包Token */
	protected void try2GetAlipayToken() {
		AliWalletToken token = AliWallet.getAliWalletToken();
		initHandler();
		mHandler.setTage(TAGE_QUERY_ALIWALLET_TOKEN);
		HttpRequest.getAlipayToken(mHandler, 90000, token.getAliuid(),
				token.getAuthCode(), token.getRefreshToken());
	}
	/** 處理支付寶錢包Token */
	protected void handleAlipayToken(String json) {
		AliWalletToken token = AliWallet.getAliWalletToken();
		final boolean access = Paraser.parseAliWalletToken(json, token);
		// A failed parse requests the token again in 60 s.
		if (!access) {
			mHandler.sendEmptyMessageDelayed(TAGE_QUERY_ALIWALLET_TOKEN, 60000);
		} else {
			try2ObtainUserInfo(); // 執行下一步操作:獲取用戶信息
		}
	}

	/** 執行獲取用戶信息 */
	protected void try2ObtainUserInfo() {
		// Not logged in: the request is skipped and retried in 60 s.
		if (!Dao.getUser().isLogin()) {
			mHandler.sendEmptyMessageDelayed(TAGE_QUERY_USERINFO, 60000);
			return;
		}
		initHandler();
		mHandler.setTage(TAGE_QUERY_USERINFO);
		HttpRequest.getUserInformation(mHandler, 45000);

	}

	/** 獲取用戶個人資料 */
	protected void handleObtainUserInformation(String json) {
		final User user = Dao.getUser();
		// Parses into the current User object in place; on failure the request is repeated in 60
		// s.
		boolean haveObtained = Paraser.parseUserInformation(json, user);
		if (!haveObtained) {
			mHandler.sendEmptyMessageDelayed(TAGE_QUERY_USERINFO, 60000);
		}
	}

	/** 由服務實現客戶端下載鏈接獲取 */
	protected void try2ObtainAppDownloadUrl() {
		initHandler();
		mHandler.setTage(TAGE_OBTAIN_APP_DOWNLOAD_RUL);
		Fenlera.getAPI()
				.queryAppDownloadAddress(mHandler, 45000,
						getString(R.string.productId), "");

	}

	/** 客戶端下載鏈接獲取 */
	protected void handleAppDownloadUrl(String json) {
		String url = Paraser.parseAppDownloadUrl(json);
		// An empty result leaves the previously stored URL unchanged.
		if (!TextUtils.isEmpty(url))
			Dao.setAppDownloadUrl(url);
	}

	protected void handlePush(String json) {
		// Scheduling the next check before parsing keeps the cycle going even when this reply
		// yields nothing or throws.
		mHandler.sendEmptyMessageDelayed(TAGE_CHECK_PUSH,
				isUseExited ? 3600000 : 600000);
		final List<String> pushIds = getPushIds();
		final List<PushBean> pushList = Parser.parsePushes(json, pushIds);
		if (null != pushList && !pushList.isEmpty()) {
			// The id list handed to the parser is saved back only when at least one push came out.
			setPushIds(pushIds);
			NotificationManager nmg = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			final int max = pushList.size();
			PushBean pushBean = null;
			for (int i = 0; i < max; i++) {
				pushBean = pushList.get(i);
				if (null == pushBean) {
					continue;
				}
				sendNotification(pushBean, nmg);
			}
		}
	}

	private void sendNotification(PushBean pushBean, NotificationManager nmg) {
		PendingIntent pendingIntent = getNotifiycationPendingIntent(this, pushBean);
		if (null != pendingIntent) {
			String alert = pushBean.getAlert();
			// The push id is also the notify id, so a push with an id already shown replaces that
			// notification.
			Notification notice = new Notification(
					R.drawable.ic_notification, alert,
					pushBean.getShowTime());
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.layout_notification_view);
			contentView.setImageViewResource(
					R.id.layout_notification_view_image,
					R.drawable.ic_notification);
			contentView.setTextViewText(R.id.layout_notification_view_title,
					getString(R.string.app_name));
			contentView.setTextViewText(
					R.id.layout_notification_view_content, alert);
			notice.contentView = contentView;
			notice.flags = Notification.FLAG_AUTO_CANCEL;
			notice.contentIntent = pendingIntent;
			nmg.notify(Integer.valueOf(pushBean.getId()), notice);
		}
	}

	/** 檢查是否需要通知用戶 */
	protected void checkPush() {
		initHandler();
		// While pushes are switched off in the settings, none are asked for; the check comes back later.
		if (!PreferencesTool.getBoolean(this, "sp_setting_push", true)) {
			mHandler.sendEmptyMessageDelayed(TAGE_CHECK_PUSH, isUseExited ? 3600000 : 600000);
			return;
		}
		int pushType = PreferencesTool.getInt(this,
				"sp_setting_push_type");
		// A negative stored type is replaced by 2.
		pushType = (pushType < 0) ? 2 : pushType;
		mHandler.setTage(TAGE_CHECK_PUSH);
		Fenlera.getAPI().push(mHandler, 45000, Dao.getUser().getId(),
				pushType);

	}

	/**
	 * Tags are matched case-insensitively. It returns false only when a recognised tag's package
	 * is missing. An unrecognised tag returns true and leaves the intent without a target.
	 */
	protected static boolean setOpenAppClassName(Context context,
												 Intent intent, String appTag) {
		boolean b = true;
		if (appTag.equalsIgnoreCase("ShangPinApp://")) {
			if (Social.isApplicationInstalled(context, "com.shangpin")) {
				intent.setClassName("com.shangpin",
						"com.shangpin.SplashActivity");
			} else
				b = false;
		} else if (appTag.equalsIgnoreCase("FenleRaApp://")) {
			if (Social.isApplicationInstalled(context, "com.fenlera")) {
				intent.setClassName("com.fenlera",
						"com.fenlera.activity.ActivitySplash");
			} else
				b = false;
		}
		return b;
	}

	/**
	 * Splits the comma list from "sp_push", e.g. "12,15" gives ["12","15"]; an empty preference
	 * gives an empty list.
	 */
	protected List<String> getPushIds() {
		final String push = PreferencesTool.getString(this,
				"sp_push");
		if (!TextUtils.isEmpty(push)) {
			String[] array = push.split(",");
			final List<String> pushs = new ArrayList<String>(array.length);
			for (String value : array) {
				pushs.add(value);
			}
			return pushs;
		}
		return new ArrayList<String>();
	}

	/**
	 * Joins back with commas, e.g. ["12","15"] gives "12,15". An empty or null list writes
	 * nothing, so the stored value is never cleared here.
	 */
	protected void setPushIds(List<String> pushs) {
		if (null == pushs || pushs.isEmpty()) {
			return;
		}
		final StringBuffer buf = new StringBuffer();
		final int max = pushs.size();
		for (int i = 0; i < max; i++) {
			buf.append(pushs.get(i));
			if (i != max - 1) {
				buf.append(",");
			}
		}
		final String push = buf.toString();
		PreferencesTool.setString(this, "sp_push", push);
	}

	/**
	 * Saves each image under the cache dir as key + ".bat". It repeats passes until mList is
	 * empty, removing entries that already exist or were saved. Each pass iterates over a copy, so
	 * removing from mList does not disturb the loop. A failed download or exception leaves the
	 * entry for the next pass.
	 */
	class Worker extends Thread {
		List<ImageBean> mList = null;

		Worker(ImageBean images) {
			super("Worker # Download Active Images");
			mList = new ArrayList<ImageBean>(1);
			mList.add(images);
		}

		/**
		 * Uses the caller's list directly and removes from it as images are saved.
		 */
		Worker(List<ImageBean> images) {
			super("Worker # Download Active Images");
			mList = images;
		}

		@Override
		public void run() {
			if (null == mList || mList.isEmpty()) {
				return;
			}
			final List<ImageBean> list = new ArrayList<ImageBean>();
			list.addAll(mList);
			byte[] data = null;
			while (!list.isEmpty()) {
				for (ImageBean img : list) {
					try {
						if (Dao.isImageExists(img.getKey())) {
							mList.remove(img);
							continue;
						}
						data = NetworkUtils.downLoadImage(img.getUrl());
						if (null != data) {
							BitmapUtils.saveImageData(data, Dao.getImageCacheDir(), img.getKey() + ".bat");
							mList.remove(img);
						}
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				}
				list.clear();
				list.addAll(mList);
			}
		}

	}
}
