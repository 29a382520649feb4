/*
 * Holds the invoice choices for an order. isEqual compares only the four values sent to the
 * server, so two invoices that differ just in typeDes or postType count as equal.
 */
package com.fenlera.bean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 发票信息
 */
public class Invoice implements Serializable {

	private static final long serialVersionUID = 1L;
	/** 发票抬头 */
	private String title;
	/** 发票内容 */
	private String content;
	/** 发票类型描述 */
	private String typeDes;
	/** 0寄到收货地址，1寄到其他地址 */
	private int postType;
	/** 是否开发票 */
	private int flag;
	/** 发票类型 */
	private int type;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTypeDes() {
		return typeDes;
	}

	public void setTypeDes(String typeDes) {
		this.typeDes = typeDes;
	}

	public int getPostType() {
		return postType;
	}

	public void setPostType(int postType) {
		this.postType = postType;
	}

	public int getFlag() {
		return flag;
	}

	public int getType() {
		return type;
	}

	/**
	 * 比较提交给服务器的内容：是否开发票、类型、抬头、内容
	 */
	public boolean isEqual(Invoice invoice) {
		// TextUtils.equals treats two nulls as equal, so an unset title matches another unset
		// title. postType and typeDes are not compared.
		return invoice != null && flag == invoice.flag && type == invoice.type
				&& TextUtils.equals(title, invoice.title)
				&& TextUtils.equals(content, invoice.content);
	}
}
