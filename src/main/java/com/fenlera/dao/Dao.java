/*
 * Keeps app-wide state in static fields: the current user, the user's shopping counters, the
 * gender filter, the download address, cache directory paths and the product cache database. init
 * must run first. It loads the user and counters from preferences through readConfig, opens the
 * SQLite product cache and trims old rows, and chooses cache directories under external storage
 * when it is mounted. Before init, the directory getters, getProductDao and getUserBuyInfo return
 * null. The remaining methods save user data to preferences, clear login data on logout, fill size
 * placeholders in image URLs, and AES-encrypt strings to Base64.
 */
package com.fenlera.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import com.fenlera.Fenlera;
import com.fenlera.aliwallet.AliWallet;
import com.fenlera.bean.JSONBean;
import com.fenlera.bean.product.ProductDetailBean;
import com.fenlera.global.PreferencesTool;
import com.fenlera.service.AppService;
import com.lib.api.bean.GiftCardStatus;
import com.lib.api.bean.ImageBean;
import com.lib.api.bean.User;
import com.lib.api.bean.UserBuyInfo;
import com.lib.api.local.LocalImpl;
import com.lib.social.qq.TencentAccessToken;
import com.lib.social.weibo.WeiboAccessToken;
import com.tool.Log;
import com.tool.cfg.Config;
import com.tool.util.ToolUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 数据仓库<b>(SP存放)</b>
 */
public final class Dao {
	/**
	 * Set by init and always ends with a slash, so "data/" and "image/" are appended directly.
	 */
	private static String CACHE_DIR;
	private static String CACHE_DATA;
	private static String CACHE_IMAGE;
	/**
	 * Created once by init and reused by every later call.
	 */
	private static LocalImpl<ProductDetailBean, JSONBean> mProductDao;
	private static UserBuyInfo mUserBuyInfo;

	/**
	 * 性别<BR>
	 * 0为全部，1为男，2为女
	 */
	private static int mGender = 0;

	/**
	 * 字符串替换
	 */
	private static String REPLACE_W = "{w}";
	/**
	 * Placeholders that buildImageURL replaces with the requested width and height.
	 */
	private static String REPLACE_H = "{h}";
	public static final float imageProportion = 0.75f;
	/**
	 * Set only when external storage was mounted during init; clearCache then also clears this
	 * internal path.
	 */
	private static String mInnerCacheDir;
	private static String mDownloadUrl;
	// 密钥 可以自己随便定义
	private static final String KEY_SECURITY = "REPLACE_WITH_KEY";
	private static final String KEY_ALGORITHM = "AES";

	/**
	 * readConfig and setUser update this object in place through copy, and logout clears it in
	 * place, so a User taken from getUser keeps reflecting those changes.
	 */
	private static volatile User mUser = new User();

	/**
	 * 读取用户购物信息
	 * @param context
	 */
	private static void readUserBuyInfo(Context context) {
		//可兑换的产品
		mUserBuyInfo.setExchangeProduct(Config.getBoolean(context, "sp_user_can_exchange", false));
		// Each key matches the one saveUserBuyInfo writes, and the defaults apply when nothing was
		// saved yet.
		mUserBuyInfo.setExchangeProductUrl(Config.getString(context, "sp_user_exchange_url", ""));
		//购物车数量
		mUserBuyInfo.setCartCount(Config.getInt(context, "sp_user_cart_count", 0));
		//待收货和待支付
		mUserBuyInfo.setDeliverCount(Config.getInt(context, "sp_user_wait_confirm", 0));
		mUserBuyInfo.setWaitPayCount(Config.getInt(context, "sp_user_wait_count", 0));
		//已支付待发货
		mUserBuyInfo.setPrepareCount(Config.getInt(context, "sp_user_prapare_count", 0));
	}

	/**
	 * 保存用户购物信息
	 */
	public static void saveUserBuyInfo(Context context) {
		// Writes the shared in-memory counters, which readConfig creates, so init must have run
		// first.
		saveUserBuyInfo(context, mUserBuyInfo);
	}

	/**
	 * 保存用户购物信息
	 * @param context 上下文对象
	 * @param ubinfo  保存的数据实体
	 */
	public static void saveUserBuyInfo(Context context, UserBuyInfo ubinfo) {
		// Writes the same six keys that readUserBuyInfo reads back.
		Config.setBoolean(context, "sp_user_can_exchange", ubinfo.canExchangeProduct());
		Config.setString(context, "sp_user_exchange_url", ubinfo.getExchangeProductUrl());
		Config.setInt(context, "sp_user_cart_count", ubinfo.getCartCount());
		Config.setInt(context, "sp_user_wait_confirm", ubinfo.getDeliverCount());
		Config.setInt(context, "sp_user_wait_count", ubinfo.getWaitPayCount());
		Config.setInt(context, "sp_user_prapare_count", ubinfo.getPrepareCount());
	}

	/**
	 * 读取配置文件 *
	 */
	protected static void readConfig() {
		//读取Channel
		long expriesId = PreferencesTool.getLong(Fenlera.getContext(), "sp_db_expries_in");
		//验证是否过期
		if (expriesId > System.currentTimeMillis()) {
			// The channel is restored only while the stored expiry, in epoch milliseconds, is
			// later than now, and it is passed on together with that expiry.
			String channel = PreferencesTool.getString(Fenlera.getContext(), "sp_db_channel");
			if (!TextUtils.isEmpty(channel)) {
				Fenlera.getAPI().setChannel(channel, expriesId);
			}
		}

		String json = PreferencesTool.getString(Fenlera.getContext(), "sp_user_json");
		if (!TextUtils.isEmpty(json)) {
			User user = User.getFromJSONString(json);
			if (user != null) {
				// Copies into the existing instance rather than replacing it, so holders of
				// getUser keep the same object.
				mUser.copy(user);
			}
		}
		if (mUser == null) {
			mUser = new User();
		}

		// A logged-out user gets type -1. For a logged-in user, type, account and token are read
		// from their own keys after the JSON copy, so these values win.
		if (!mUser.isLogin()) {
			mUser.setType(-1);
		} else {
			mUser.setType(PreferencesTool.getInt(Fenlera.getContext(), "sp_user_type"));
			mUser.setAccount(PreferencesTool.getString(Fenlera.getContext(), "sp_user_account"));
			mUser.setToken(PreferencesTool.getString(Fenlera.getContext(), "sp_user_token"));
		}
		// 设置性别
		setGender(mUser.getSex());
		// 设置下载app地址
		setAppDownloadUrl(PreferencesTool.getString(Fenlera.getContext(), "sp_app_download_url"));
		// 初始化用户购物信息
		if (mUserBuyInfo == null)
			mUserBuyInfo = new UserBuyInfo();
		// On each call the counters are reloaded into the same instance.
		readUserBuyInfo(Fenlera.getContext());
	}

	/**
	 * 初始化<BR>
	 * 在获取文件路劲时，通过外部存在优化<BR>
	 * 考虑跨应用数据目录的搜索目录问题<BR>
	 * 目录/sdcard/Android/data/shangpin/fenlera/data/<BR>
	 * 该目录默认可以访问，但是数据删除后无法进行恢复
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		// Preferences are loaded first so the user and counters exist before the rest of init
		// runs.
		readConfig();
		// The database is opened only on the first call; later calls reuse it and skip the trim.
		if (mProductDao == null) {
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// 259200000 ms is 3 × 86,400,000, which is three days; ProductDao.clearCache deletes
			// rows whose create_time is older than now minus that.
			ProductDao pd = new ProductDao(db);
			// 清除三天前的商品缓存
			pd.clearCache(259200000L);
			mProductDao = pd;
		}

		String dir;
		dir = context.getFilesDir().getAbsolutePath();

		// With storage mounted, the cache goes under external storage's Android/data path, and the
		// internal path is remembered for clearing. Otherwise everything goes under the internal
		// files directory and mInnerCacheDir stays unset.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mInnerCacheDir = dir + "/shangpin/fenlera/";
			dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			CACHE_DIR = dir + "/Android/data/shangpin/fenlera/";
		} else {
			CACHE_DIR = dir + "/shangpin/fenlera/";
		}
		
		CACHE_DATA = CACHE_DIR + "data/";
		CACHE_IMAGE = CACHE_DIR + "image/";

		// mkdirs also creates missing parent folders; its result is not checked.
		File f = new File(CACHE_IMAGE);
		if (!f.exists()) {
			f.mkdirs();
		}
		File f1 = new File(CACHE_DATA);
		if (!f1.exists()) {
			f1.mkdirs();
		}
	}

	/**
	 * 获得登录用户性别<br>
	 * 0为全部，1为男，2为女
	 * 
	 * @return
	 */
	public static int getGender() {
		return mGender;
	}

	/**
	 * 设置性别<br>
	 * 0为全部，1为男，2为女
	 * 
	 * @param mGender
	 */
	public static void setGender(int mGender) {
		Dao.mGender = mGender;
	}

	/**
	 * 删除本地缓存图标<br>
	 * fname中不需要带后缀名称市 *.bat
	 * @param fname
	 */
	public static void deleteCacheImageFile(String fname) {
		// Cached images carry a .bat suffix, so fname "abc" maps to CACHE_IMAGE + "abc.bat".
		// isImageExists and getFilePath use the same rule.
		String path = CACHE_IMAGE + fname + ".bat";
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * 查看图片是否在本地<br>
	 * fname中不需要带后缀名称市 *.bat
	 * @param fname
	 * @return
	 */
	public static boolean isImageExists(String fname) {
		String path = CACHE_IMAGE + fname + ".bat";
		return isFileExists(path);
	}

	/**
	 * 查看文件是否存在<br>
	 * fname中带后缀名称市 *.bat
	 * @param fname
	 */
	public static boolean isFileExists(String fname) {
		// Takes a full path, unlike isImageExists, which builds one from a bare name.
		File f = new File(fname);
		return f.exists();
	}

	/**
	 * 返回当前程序运行目录
	 * 
	 * @return
	 */
	public static String getCacheDir() {
		return CACHE_DIR;
	}

	/**
	 * 返回图片存放目录的目录
	 * 
	 * @return
	 */
	public static String getImageCacheDir() {
		return CACHE_IMAGE;
	}

	/**
	 * 返回数据缓存目录
	 * 
	 * @return
	 */
	public static String getDataCacheDir() {
		return CACHE_DATA;
	}

	/**
	 * 获得行为记录文件
	 * 
	 * @return
	 */
	public static String getActionLogFile() {
		// Only a relative file name; it is not joined to any cache directory.
		return "log_action.txt";
	}

	/**
	 * 获得对应文件路径
	 * 
	 * @param fname
	 * @param isImage
	 * @return
	 */
	public static String getFilePath(String fname, boolean isImage) {
		// Images get the .bat suffix under image/, while other files keep their name under data/.
		// For example, ("p1", false) gives CACHE_DATA + "p1".
		return isImage ? CACHE_IMAGE + fname + ".bat" : CACHE_DATA + fname;
	}
	
	/**
	 * 获得用户
	 */
	public static User getUser() {
		return mUser;
	}

	/**
	 * 购买权限
	 * @return
	 */
	public static UserBuyInfo getUserBuyInfo() {
		return mUserBuyInfo;
	}

	/**
	 * 获得礼品卡的状态
	 * @return
	 */
	public static GiftCardStatus getGiftCardStatus() {
		// 读取缓存文件
		String json = PreferencesTool.getString(Fenlera.getContext(), "sp_giftcard_status_json");
		// Parses the cached JSON on every call; nothing is kept in memory.
		return GiftCardStatus.getFromJSONString(json);
	}

	/**
	 * 设置当前用户
	 * 
	 * @param user
	 */
	public static void setUser(User user) {
		// An empty incoming account keeps the previous one. An incoming account is set explicitly
		// only when the previous one was empty; otherwise the account is whatever copy left.
		String account = mUser.getAccount();
		String account1 = user.getAccount();
		mUser.copy(user);
		if (TextUtils.isEmpty(account1)) {
			mUser.setAccount(account);
		} else {
			if (TextUtils.isEmpty(account) && !account1.equals(account)) {
				mUser.setAccount(account1);
			}
		}
		// 刷新购物车的数量
		AppService.onCommond(1001, null);
	}

	/**
	 * <b>取消用户登录</b><br>
	 * 1、清除用户保存信息<br>
	 * 2、移除cookie<br>
	 * 3、清除内存缓存<br>
	 */
	public static void logout() {
		// Any exception stops the remaining steps and is only printed; steps already done stay
		// done.
		try {
			PreferencesTool.clearUsers(Fenlera.getContext());

			TencentAccessToken.clear(Fenlera.getContext(), 1);
			TencentAccessToken.clear(Fenlera.getContext(), 2);
			WeiboAccessToken.clear(Fenlera.getContext());
			AliWallet.getAliWalletToken().clear();// 清除支付宝token
			AliWallet.getAliFastLoginData().clear();// 清除支付宝快速登录数据
			// 清除WebView登录cookie
			CookieManager.getInstance().removeSessionCookie();
			// 清除WebView全部cookie
			CookieManager.getInstance().removeAllCookie();

			//清除购买信息
			mUserBuyInfo.clear();

			//清除用户信息
			String email = mUser.getAccount();
			// The type is read before clear so that, for type 0, the account survives logout.
			int type = mUser.getType();

			//防止清除后用户无法找回，
			mUser.clear();

			if (type == 0) {
				mUser.setAccount(email);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * <b>保存用户信息</b><br>
	 * 1、保存用户类型<br>
	 * 2、保存用户账号<br>
	 * 3、保存用户信息<br>
	 * @param json
	 */
	public static void storageUser(String json) {
		//保存用户所有信息数据
		Config.setString(Fenlera.getContext(), "sp_user_json", json);
		//保存用户类型数据
		Config.setInt(Fenlera.getContext(), "sp_user_type", mUser.getType());
		//保存用户账号数据
		Config.setString(Fenlera.getContext(), "sp_user_account", mUser.getAccount());
		// 保存我们公司的下载地址
		Config.setString(Fenlera.getContext(), "sp_app_download_url", Dao.getAppDownloadUrl());
	}

	/**
	 * 获得礼品卡密码输入错误次数
	 * @return
	 */
	public static int getGiftCarPasswordErrorCount() {
		// The count is persisted in Config and reads as 0 when never set.
		return Config.getInt(Fenlera.getContext(), "sp_freeze_gift_count", 0);
	}

	/**
	 * 设置礼品密码输入错误次数
	 */
	public static void setGiftCarPasswordErrorCount(int count) {
		Config.setInt(Fenlera.getContext(), "sp_freeze_gift_count", count);
	}

	/**
	 * Null until init has run.
	 */
	public static LocalImpl<ProductDetailBean, JSONBean> getProductDao() {
		return mProductDao;
	}

	/**
	 * 清除过期数据<BR>
	 * 1、遍历整个文件<br>
	 * 2、找出过期文件<BR>
	 * 3、删除过期文件<br>
	 * 数据较多时占用CPU时间较久<br>
	 * 数据量过大时建议停止引用占用全部CPU
	 * 
	 * @param dir
	 */
	public static void clearCache(final String dir) {
		// Each call starts its own thread and returns at once; the caller gets no notice when
		// clearing ends.
		Thread t = new Thread("ClearCacheWorker") {
			@Override
			public void run() {
				try {
					long startTime = System.currentTimeMillis();
					Log.d("clear", "start to clear cache");
					// 清除五天前的文件
					ToolUtils.clearDir(dir, 432000000L);

					// dir is cleared with 432000000 ms (5 × 86,400,000, five days) and the inner
					// directory with 10 ms. The inner directory is cleared only when init recorded
					// it and it still exists.
					if (!TextUtils.isEmpty(mInnerCacheDir)) {
						File f = new File(mInnerCacheDir);
						if (f.exists()) {
							ToolUtils.clearDir(mInnerCacheDir, 10L);
						}
					}
					// Elapsed wall-clock milliseconds, used only for the log line.
					long castTime = System.currentTimeMillis() - startTime;
					Log.d("clear", "end clear cache and use time = " + castTime + " milliseconds");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * 组合图片URL
	 * 
	 * @param bean
	 * @param maxWidth
	 * @param maxHeight
	 */
	public static void buildImageURL(ImageBean bean, int maxWidth, int maxHeight) {
		// isCode marks a bean as processed, so a second call does nothing, even with other sizes.
		if (!bean.isCode()) {
			bean.setCode(true);
			String url = bean.getUrl();
			if (!TextUtils.isEmpty(url)) {
				// A bean without a key always gets one; a bean with a key is rewritten only when a
				// placeholder was found. For example, "x/{w}_{h}.jpg" with 300 and 400 becomes
				// "x/300_400.jpg", and its key becomes the URL-encoded form of that.
				boolean isReplace = TextUtils.isEmpty(bean.getKey());
				if (url.contains(REPLACE_W)) {
					url = url.replace(REPLACE_W, String.valueOf(maxWidth));
					isReplace = true;
				}
				if (url.contains(REPLACE_H)) {
					url = url.replace(REPLACE_H, String.valueOf(maxHeight));
					isReplace = true;
				}
				if (isReplace) {
					bean.setUrl(url);
					// The single-argument URLEncoder.encode uses the platform default charset.
					bean.setKey(URLEncoder.encode(url));
				}
			}
		}
	}

	/**
	 * Blanks the stored user JSON but keeps account and type, so the next readConfig restores no
	 * user from JSON.
	 */
	public static void saveUser(Context context) {
		Config.setString(context, "sp_user_json", "");
		Config.setString(context, "sp_user_account", mUser.getAccount());
		Config.setInt(context, "sp_user_type", mUser.getType());
	}

	/**
	 * 获得热门b2c网站的app下载地址
	 * @return
	 */
	public static String getAppDownloadUrl() {
		return mDownloadUrl;
	}

	/**
	 * 设置热门b2c网站的app下载地址
	 * @param downloadUrl
	 */
	public static void setAppDownloadUrl(String downloadUrl) {
		Dao.mDownloadUrl = downloadUrl;
	}

	/**
	 * 读取raw资源文件中的字符串
	 * @param context
	 * @param rawId
	 * @return
	 */
	public static String readRawString(Context context, int rawId) {
		String json = null;
		// A null context or a resource id below 10 returns null without reading.
		if (context != null && rawId >= 10) {
			InputStream is = null;
			try {
				is = context.getResources().openRawResource(rawId);
				//计算文件的长度大小
				int length = is.available();
				// Waits until available reports at least one byte, then sizes the buffer from that
				// count.
				while (length < 1) {
					length = is.available();
				}
				byte[] buffer = new byte[length];
				// A single read fills the buffer, and the bytes are decoded as UTF-8.
				is.read(buffer);
				json = new String(buffer, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ToolUtils.closeQuietly(is);
			}
		}
		// Null when reading fails.
		return json;
	}

	/** 
	 * 加密数据 
	 *  
	 * @param data 待加密数据 
	 * @param key  密钥 
	 * @return byte[] 加密后的数据 
	 */ 
	public static byte[] encrypt(byte[] data, byte[] key) throws Exception { 
		//还原密钥 
		Key k = new SecretKeySpec(key, KEY_ALGORITHM); 
		//实例化 
		Cipher cipher = Cipher.getInstance(KEY_ALGORITHM); 
		//初始化，设置为加密模式 
		cipher.init(Cipher.ENCRYPT_MODE, k); 
		//执行操作 
		return cipher.doFinal(data); 
	} 

	/**
	 * The key bytes are KEY_SECURITY in UTF-8. SecretKeySpec with "AES" needs 16, 24 or 32 bytes,
	 * or cipher init throws. Cipher.getInstance("AES") uses the provider's default mode and
	 * padding.
	 */
	public static String encrypt(String data) throws Exception { 
		byte[] dataBytes = data.getBytes("UTF-8"); 
		byte[] keyBytes = KEY_SECURITY.getBytes("UTF-8"); 
		// NO_WRAP yields a single line with no newline characters.
		return Base64.encodeToString(encrypt(dataBytes, keyBytes), Base64.NO_WRAP); 
	} 

	/**
	 * At version 1 with an empty onUpgrade, the schema is only created by onCreate on a fresh
	 * database.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "fenlera.db";

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates the single goods_detail table used by ProductDao.
			db.execSQL(ProductDao.createTableSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}
}
