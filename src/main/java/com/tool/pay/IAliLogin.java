package com.tool.pay;

/**
 * Alipay Interface
 */
public interface IAliLogin {
	
	/**
	 * Minimum version codes for the fast-payment app and the wallet app, checked by AliPay before
	 * either is used.
	 */
	public static final int ALIFAST_PAYMENT_MIN_VERSION = 20;
	public static final int ALIWALLET_PAYMENT_MIN_VERSION = 37;
	
	/**
	 * Check the alipay is exists 
	 * @return
	 */
	boolean isAliLoginValide();
	
	/**
	 * Login with aliwallet
	 * @param listener - {@link OnAliLoginListener}
	 * @param data 
	 */
	void login(OnAliLoginListener listener,String... data);
	
	/**
	 * On activity destory
	 */
	void onDestory();

}
