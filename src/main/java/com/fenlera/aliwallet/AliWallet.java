/*
 * Holds the process-wide Alipay wallet token and fast-login data in static fields. init loads both
 * from shared preferences, and onDestory writes them back and drops them. init must run before
 * onDestory, which uses both fields without null checks, and before the getters can return
 * anything but null.
 */
package com.fenlera.aliwallet;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlera.Fenlera;

public class AliWallet {
	//支付宝钱包AOLAI最小的支持版本
	public static final int MIN_SUPPORT_WALLET_VERSION_CODE = 37;

	private static final String ALI_WALLET_TOKEN = "sp_aliwallet_token";
	private static AliWalletToken mToken;
	private static AliFastLogin mAliFastLogin;
	
	public static String KEY_ALIPAY_UID = "alipay_user_id";
	public static String KEY_AUTH_CODE = "auth_code";
	public static String KEY_ACCESS_TOKEN = "accesstoken";
	public static String KEY_REFRESH_TOKEN = "refreshtoken";
	public static String KEY_ACCESS_EXPIRES_IN = "accessExpiresSec";
	public static String KEY_REFRESH_EXPIRES_IN = "refreshExpiresSec";
	public static String KEY_ALIPAY_CLIENT_VERSION = "alipay_client_version";
	public static String KEY_SOURCE = "source";
	
	public static void init(Context ctx) {
		mToken = readAliWalletToken(ctx);
		mAliFastLogin = new AliFastLogin();
		mAliFastLogin.read(ctx);
	}
	
	public static AliFastLogin getAliFastLoginData() {
		return mAliFastLogin;
	}
	
	public static AliWalletToken getAliWalletToken() {
		return mToken;
	}
	
	/**
	 * Only the token's Alipay user id is written; nothing is saved when no token is loaded.
	 */
	public static void saveAliWalletToken(Context ctx) {
		if(mToken != null) {
			SharedPreferences sp =ctx.getSharedPreferences(ALI_WALLET_TOKEN, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(KEY_ALIPAY_UID, mToken.getAliuid());
			editor.commit();
		}
	}
	
	/**
	 * Builds a fresh token whose only restored field is the user id, empty if never saved. The
	 * rest keep their defaults, so isTokenVailde stays false until a new access token is set.
	 */
	protected static AliWalletToken readAliWalletToken(Context ctx) {
		AliWalletToken token = new AliWalletToken();
		SharedPreferences sp = ctx.getSharedPreferences(ALI_WALLET_TOKEN, Context.MODE_PRIVATE);
		token.setAliuid(sp.getString(KEY_ALIPAY_UID, ""));
		return token;
	}
	
	public static void onDestory() {
		mToken.setFromAliWallet(false);
		// The uid is saved before clear runs, since clearing first would write an empty string.
		// The fast-login data below follows the same save-then-clear order.
		AliWallet.saveAliWalletToken(Fenlera.getContext());
		mToken.clear();
		mToken = null;
		mAliFastLogin.save(Fenlera.getContext());
		mAliFastLogin.clear();
		mAliFastLogin = null;
	}
}
