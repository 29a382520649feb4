/*
 * Keeps an Alipay user id and auth code in memory and persists both in the "sp_config" preferences
 * file. read loads them and derives authed, save writes them back with a synchronous commit, and
 * clear empties the code and flag in memory while keeping the user id.
 */
package com.fenlera.aliwallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AliFastLogin
{
	private String aliPayUserId;
	private String authCode;
	private boolean authed;

	protected void read(Context ctx)
	{
		SharedPreferences sp = ctx.getSharedPreferences("sp_config", Context.MODE_APPEND);
		aliPayUserId = sp.getString("sp_alipay_user_id", "");
		authCode = sp.getString("sp_alipay_auth_code", "");
		// Authed depends on the stored code alone: any non-empty code counts as authed, and an
		// empty or missing one gives false.
		authed = !TextUtils.isEmpty(authCode);
	}

	public String getAliPayUserId()
	{
		return aliPayUserId;
	}

	public void setAliPayUserId(String aliPayUserId)
	{
		this.aliPayUserId = aliPayUserId;
	}

	public String getAuthCode()
	{
		return authCode;
	}

	public void setAuthCode(String authCode)
	{
		this.authCode = authCode;
	}

	public boolean isAuthed()
	{
		return authed;
	}

	public void setAuthed(boolean v)
	{
		authed = v;
	}

	public void save(Context ctx)
	{
		SharedPreferences.Editor sp = ctx.getSharedPreferences("sp_config", Context.MODE_APPEND).edit();
		sp.putString("sp_alipay_user_id", aliPayUserId);
		sp.putString("sp_alipay_auth_code", authCode);
		sp.commit();
	}

	public void clear()
	{
		setAuthCode("");
		setAuthed(false);
	}
}
