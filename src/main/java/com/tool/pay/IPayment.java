package com.tool.pay;

/**
 * 
 * Payment interface
 */
public interface IPayment {
	
	/**
	 *  Use installed payment to pay
	 * @param data - The order data
	 */
	public void pay(String... data);
	
	/**
	 *  Check current payment is invalide or not
	 * @param minVersionCode
	 * @return
	 */
	public boolean isPaymentVailde(int minVersionCode);
	
	/**
	 * Install the payment
	 * @param cancelAction  - @see Runnable
	 */
	public void installPayment(Runnable cancelAction);
	
	/**
	 *  On activity destory 
	 */
	public void onDestory();

}
