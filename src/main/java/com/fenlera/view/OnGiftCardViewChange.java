/*
 * Callback through which a gift card screen requests a switch to another view, with the target
 * being one of the JUMP_TO constants numbered 1 to 5.
 */
package com.fenlera.view;

public interface OnGiftCardViewChange {
	public static final int JUMP_TO_PAYMENT_PSW=1;
	public static final int JUMP_TO_GIFTCARD_HISTORY=2;
	public static final int JUMP_TO_GIFTCARD_INPUT=3;
	public static final int JUMP_TO_BINDPHONE=4;
	public static final int JUMP_TO_BACK=5;
	
	public void onGiftCardViewChange(int target);
}
