/*
 * Callbacks that report a payment's outcome: success with a result snapshot, failure with a
 * reason, or a payment type found unavailable.
 */
package com.fenlera.pay;

import com.fenlera.bean.pay.OrderPayResult;
import com.fenlera.bean.pay.OrderPayResultSnap;

public interface OnPaymentCompleteListener {

	public void onPaySucceed(OrderPayResultSnap snap);

	public void onPayFailed(OrderPayResult result, String reason);

	public void onPaymentUnvailde(int payment);
}
