/*
 * Extends the Weibo OAuth2 token with the user's id, name, nick and sex, and persists all of them
 * in the "sp_weibo_token" preferences file. readAccessToken and saveAccessToken map each field to
 * its own key, and clear wipes the file. setExpiresIn turns a lifetime in seconds into an absolute
 * expiry time.
 */
package com.lib.social.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.lib.social.ITokenBean;
import com.weibo.sdk.android.Oauth2AccessToken;

public class WeiboAccessToken extends Oauth2AccessToken implements ITokenBean {
	
	private static final String SP_WEIBO_TOKEN = "sp_weibo_token";
	private static final String SP_UID = "sp_uid";
	private static final String SP_NAME = "sp_name";
	private static final String SP_NICK = "sp_nick";
	private static final String SP_GENDER = "sp_gender";
	
	/**
	 * Unlike the profile keys, these two carry no "sp_" prefix.
	 */
	private static final String SP_TOKEN = "token";
	private static final String SP_EXPIRES_TIME = "expiresTime";
	
	private String uid, name, nick;
	private int sex;
	
	/**
	 * Always returns an object, never null. Missing keys give empty strings, expiry 0 and sex 1,
	 * whereas a freshly built token has sex 0.
	 */
	public static WeiboAccessToken readAccessToken(Context context) {
		WeiboAccessToken token = new WeiboAccessToken();
		
		SharedPreferences pref = context.getSharedPreferences(SP_WEIBO_TOKEN, Context.MODE_APPEND);
		token.setUId(pref.getString(SP_UID, ""));
		token.setToken(pref.getString(SP_TOKEN, ""));
		token.setExpiresTime(pref.getLong(SP_EXPIRES_TIME, 0));
		token.setName(pref.getString(SP_NAME, ""));
		token.setNick(pref.getString(SP_NICK, ""));
		token.setSex(pref.getInt(SP_GENDER, 1));
		
		return token;
	}
	
	/**
	 * commit writes synchronously; ActivityAuth calls this from its worker thread.
	 */
	public static void saveAccessToken(Context context, WeiboAccessToken accessToken) {
		SharedPreferences pref = context.getSharedPreferences(SP_WEIBO_TOKEN, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(SP_UID, accessToken.getUId());
		editor.putString(SP_TOKEN, accessToken.getToken());
		editor.putLong(SP_EXPIRES_TIME, accessToken.getExpiresTime());
		editor.putString(SP_NAME, accessToken.getName());
		editor.putString(SP_NICK, accessToken.getNick());
		editor.putInt(SP_GENDER, accessToken.getSex());
		
		editor.commit();
	}
	
	/**
	 * Removes every key, the profile fields included, so the next readAccessToken returns
	 * defaults.
	 */
	public static void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SP_WEIBO_TOKEN, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	
	public WeiboAccessToken() {}
	
	public WeiboAccessToken(String token, String expires_in) {
		super(token, expires_in);
	}
	
	@Override
	public void setExpiresIn(String expiresIn) {
		// A null or "0" lifetime leaves the expiry unchanged. For example, "7200" read at time T
		// gives T + 7,200,000 ms. A non-numeric value throws NumberFormatException.
		if (expiresIn != null && !expiresIn.equals("0")) {
            // expiresIn 为秒数，换算为过期时间点（毫秒）
            long date = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
            setExpiresTime(date);
        }
	}

	@Override
	public String getUId() {
		return this.uid;
	}

	@Override
	public void setUId(String uId) {
		this.uid = uId;
	}
	
	@Override
	public int getSex() {
		return this.sex;
	}
	
	@Override
	public void setSex(int sex) {
		this.sex = sex;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getNick() {
		return this.nick;
	}
	@Override
	public void setNick(String nick) {
		this.nick = nick;
	}
}
