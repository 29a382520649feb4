/*
 * Holds one Alipay wallet login result: user id, auth code, access and refresh tokens with their
 * lifetimes, a flag for whether it came from the wallet, and a source label. Lifetimes are stored
 * in milliseconds. Setting the access lifetime also stamps the current time, which isTokenVailde
 * adds to that lifetime to decide expiry.
 */
package com.fenlera.aliwallet;

import android.text.TextUtils;

public class AliWalletToken {

	private String aliuid;
	private String authCode;
	private String accessToken;
	private String refreshToken;
	private long accessExpiresIn;
	private long refreshExpitesIn;
	
	/** 用来记录保存token的系统时间 */
	private long systemTime;
	
	private boolean fromAliWallet = false;
	
	/**
	 * Defaults to "login"; neither clear nor clearToken resets it.
	 */
	private String source = "login";
	
	/**
	 * 清除token、用户id、授权码数据
	 */
	public void clear() {
		fromAliWallet = false;
		aliuid = "";
		authCode = "";
		accessToken = "";
		refreshToken = "";
		accessExpiresIn = 0;
		refreshExpitesIn = 0;
	    systemTime = 0;
	}
	
	/**
	 * 仅清除token数据
	 */
	public void clearToken() {
		// Leaves aliuid, authCode and fromAliWallet untouched, so the identity survives while
		// isTokenVailde turns false because accessToken is empty.
		accessToken = "";
		refreshToken = "";
		accessExpiresIn = 0;
		refreshExpitesIn = 0;
	    systemTime = 0;
	}
	
	public String getAliuid() {
		return aliuid;
	}
	public void setAliuid(String aliuid) {
		this.aliuid = aliuid;
	}
	public String getAuthCode() {
		return authCode;
	}
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getRefreshToken() {
		return refreshToken;
	}
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	public long getAccessExpiresIn() {
		return accessExpiresIn;
	}
	public void setAccessExpiresIn(long accessExpiresIn) {
		// Converts seconds to milliseconds and records the current time, so call this when the
		// token arrives: 7200 becomes 7200000, which means valid for two hours from this call.
		this.accessExpiresIn = accessExpiresIn * 1000;
	    this.systemTime = System.currentTimeMillis();
	}
	public long getRefreshExpitesIn() {
		return refreshExpitesIn;
	}
	public void setRefreshExpitesIn(long refreshExpitesIn) {
		// Also converted from seconds to milliseconds, but unlike the access lifetime it records
		// no time.
		this.refreshExpitesIn = refreshExpitesIn * 1000;
	}
	public boolean isFromAliWallet() {
		return fromAliWallet;
	}
	public void setFromAliWallet(boolean fromAliWallet) {
		this.fromAliWallet = fromAliWallet;
	}
	
	/**
	 * 判断token是否有效，token有效条件：
	 * 1、是来自支付宝钱包提供的API接口；2、token不为空；3、token在有效期内
	 */
	public boolean isTokenVailde() {
		boolean val = fromAliWallet && !TextUtils.isEmpty(accessToken);
		
		// With systemTime 1000000 and accessExpiresIn 7200000, the token stays valid while the
		// current time in ms is below 8200000.
		val = val && (System.currentTimeMillis() < (systemTime + accessExpiresIn));
		return val;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
}
