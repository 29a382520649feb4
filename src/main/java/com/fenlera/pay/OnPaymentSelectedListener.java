/*
 * Callback that receives the payment type a user has chosen.
 */
package com.fenlera.pay;

import com.fenlera.bean.pay.PayType;

public interface OnPaymentSelectedListener {

	public void onPaymentSelected(PayType type);
}
