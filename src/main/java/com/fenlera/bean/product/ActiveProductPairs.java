/*
 * Holds one row of up to two products. getActiveProductArray always fills the left item first, and
 * the right item stays null for an odd last row.
 */
package com.fenlera.bean.product;

public class ActiveProductPairs {

	private ActiveProduct left;
	private ActiveProduct right;

	public ActiveProduct getLeftItem() {
		return left;
	}

	public void setLeftItem(ActiveProduct left) {
		this.left = left;
	}

	public ActiveProduct getRightItem() {
		return right;
	}

	public void setRightItem(ActiveProduct right) {
		this.right = right;
	}

}
