package com.lib.social.qq;

import android.content.Context;
import android.content.SharedPreferences;

import com.lib.social.ITokenBean;

import java.io.Serializable;

/**
 * Token and profile data for Tencent logins. Social type 1 stores to the QQ preference file; any
 * other value stores to the Weibo file. Both files use the same keys.
 */
public class TencentAccessToken implements ITokenBean, Serializable{
	
	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 814058496948125953L;
	
	/**
	 * User Id
	 */
	private String uid;
	
	/**
	 * User key of the user
	 */
	private String uKey;
	
	/**
	 * Authorization code
	 */
	private String code;
	
	/**
	 * User access token
	 */
	private String token;
	
	/**
	 * The access token expires value
	 */
	private String expiresIn;
	
	/**
	 * User name
	 */
	private String name;
	
	/**
	 * User nickname
	 */
	private String nick;
	
	/**
	 * Gender
	 */
	private int sex;
	
	/**
	 * The SharedPreferences file names and keys for TencentAccessToken
	 */
	private static final String SP_WEIBO_TOKEN = "sp_tencent_token";
	private static final String SP_QQ_TOKEN = "sp_qq_token";
	private static final String SP_UID = "sp_uid";
	private static final String SP_UKEY = "sp_ukey";
	private static final String SP_CODE = "sp_code";
	private static final String SP_TOKEN = "sp_token";
	/**
	 * Holds the raw expires_in string as received, not a computed time.
	 */
	private static final String SP_EXPIRES_TIME = "sp_expiresTime";
	private static final String SP_NAME = "sp_name";
	private static final String SP_NICK = "sp_nick";
	private static final String SP_GENDER = "sp_gender";
	
	/**
	 * Get user's Id
	 * @return user's Id
	 */
	@Override
	public String getUId(){
		return uid;
	}
	
	/**
	 * Set user ID
	 * @param uid
	 */
	@Override
	public void setUId(String uid){
		this.uid = uid;
	}
	
	/**
	 * Set the user key of the user
	 * @param uKey
	 */
	public void setUserKey(String uKey){
		this.uKey = uKey;
	}
	
	/**
	 * Get the user key of the user
	 * @return the user key
	 */
	public String getUserKey(){
		return uKey;
	}
	
	/**
	 * Get the access token
	 * @return the access token
	 */
	public String getToken(){
		return token;
	}
	
	/**
	 * Set the access token
	 * @param token
	 */
	public void setToken(String token){
		this.token = token;
	}
	
	/**
	 * Get the access token expires value
	 * @return expiresIn
	 */
	public String getExpiresIn(){
		return expiresIn;
	}
	
	/**
	 * Set the access token expires value
	 * @param expiresIn
	 */
	public void setExpiresIn(String expiresIn){
		this.expiresIn = expiresIn;
	}
	
	/**
	 * Get authorization code
	 * @return the code
	 */
	public String getCode(){
		return code;
	}
	
	/**
	 * Set authorization code
	 * @param code the code
	 */
	public void setCode(String code){
		this.code = code;
	}
	
	/**
	 * User name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * User name
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gender
	 */
	@Override
	public int getSex() {
		return sex;
	}

	/**
	 * Gender
	 */
	@Override
	public void setSex(int sex) {
		this.sex = sex;
	}

	/**
	 * User nickname
	 */
	@Override
	public String getNick() {
		return nick;
	}

	/**
	 * User nickname
	 */
	@Override
	public void setNick(String nick) {
		this.nick = nick;
	}
	
	/**
	 * Save access token data
	 * @param token the access token data
	 * @param context the Context for getting SharedPreferences object
	 * @param socialType 1 : for qq, otherwise tencent weibo
	 */
	public static void saveAccessToken(TencentAccessToken token, Context context, int socialType){
		String name = (socialType == 1) ? SP_QQ_TOKEN : SP_WEIBO_TOKEN;
		SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// Putting a null string removes the key, so reading it back yields the "" default.
		editor.putString(SP_UID, token.getUId());
		editor.putString(SP_UKEY, token.getUserKey());
		editor.putString(SP_TOKEN, token.getToken());
		editor.putString(SP_CODE, token.getCode());
		editor.putString(SP_EXPIRES_TIME, token.getExpiresIn());
		editor.putString(SP_NAME, token.getName());
		editor.putString(SP_NICK, token.getNick());
		editor.putInt(SP_GENDER, token.getSex());
		// commit() writes synchronously and its success flag is ignored. In the auth flow this
		// runs on the worker thread.
		editor.commit();
	}
	
	/**
	 * Read the local access token data
	 * @param context the Context for getting SharedPreferences object
	 * @param socialType 1 : for qq, otherwise tencent weibo
	 * @return the TencentAccessToken data
	 */
	public static TencentAccessToken readAccessToken(Context context, int socialType){
		String name = (socialType == 1) ? SP_QQ_TOKEN : SP_WEIBO_TOKEN;
		SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_APPEND);
		TencentAccessToken token = new TencentAccessToken();
		// Missing strings come back as "", never null, so callers test for empty rather than null.
		token.setUId(pref.getString(SP_UID, ""));
		token.setUserKey(pref.getString(SP_UKEY, ""));
		token.setToken(pref.getString(SP_TOKEN, ""));
		token.setExpiresIn(pref.getString(SP_EXPIRES_TIME, ""));
		token.setCode(pref.getString(SP_CODE, ""));
		token.setName(pref.getString(SP_NAME, ""));
		token.setNick(pref.getString(SP_NICK, ""));
		// A missing gender reads as 1, while a fresh unsaved instance holds 0.
		token.setSex(pref.getInt(SP_GENDER, 1));
		return token;
	}
	
	/**
	 * <p>清理数据
	 * @param context
	 * @param socialType 1 : for qq, otherwise tencent weibo
	 */
	public static void clear(Context context, int socialType){
		// Clears every key in the selected file only; the other social type's data is kept.
		String name = (socialType == 1) ? SP_QQ_TOKEN : SP_WEIBO_TOKEN;
		SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
}
