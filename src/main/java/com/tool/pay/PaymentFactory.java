package com.tool.pay;

import android.app.Activity;

/**
 * Creating payment factory 
 */
public final class PaymentFactory {
	
	/**
	 * Type codes accepted by createPayment.
	 */
	public static final int TYPE_UINPAY = 0x00000013;
	public static final int TYPE_ALIPAY = 0x00000014;
	public static final int TYPE_LAKALA = 0x00000015;
	public static final int TYPE_YIPAY = 0x00000018;
	
	/**
	 * To getting payment instance
	 * @param act,current context
	 * @param type
	 * 		 the payment type 
	 * @param param
	 * 		  the second param: the requestCode for YiPay, AliPay and LakalaPay;
	 * 		  for UintPay "0" selects server mode "00", any other value "01"
	 * @return payment {@link IPayment} instance
	 * @exception IllegalArgumentException if the type is unknown
	 */
	public static IPayment createPayment(Activity act,int type,int param){
		IPayment payment = null ;
		// param is passed unchanged as the second constructor argument of the chosen
		// implementation.
		switch (type) {
			case TYPE_UINPAY:
				payment = new UintPay(act,param);
				break;
			case TYPE_ALIPAY:
				payment = new AliPay(act,param);
				break;
			case TYPE_LAKALA:
				payment = new LakalaPay (act,param);
				break;
			case TYPE_YIPAY:
				payment = new YiPay(act,param);
				break;
	
			default:
				// Unknown types throw instead of returning null, so the result is never null.
				throw new  IllegalArgumentException("type must be one of PaymentFactory.TYPE_YIPAY,PaymentFactory.TYPE_UINPAY,PaymentFactory.TYPE_LAKALA");
			}
		return payment;
	}
	
	/**
	 *  Create aliwallet login instance
	 * @param act
	 * 		   the context
	 * @return {@link IAliLogin}
	 */
	public  static IAliLogin createAliLogin(Activity act)
	{
		// Login does not go through an activity result, so request code 0 is passed.
		return new AliPay(act,0);
	}

	/**
	 * Static factory only; cannot be instantiated.
	 */
	private PaymentFactory() {
		
	}
}
