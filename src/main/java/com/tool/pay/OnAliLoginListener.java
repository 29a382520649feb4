package com.tool.pay;

/**
 * Alipay login listener
 *
 */
public interface OnAliLoginListener {
	
	/**
	 * callback of {@link IAliLogin#login(OnAliLoginListener,String...)}
	 * @param succeed -Login result is true or false
	 * @param data - The order data 
	 */
	void onAliLogin(boolean succeed,String data);
}
