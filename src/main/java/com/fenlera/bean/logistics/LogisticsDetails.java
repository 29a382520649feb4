/*
 * Extends LogisticsBeans with a validity flag and a message; the empty constructor leaves vailde
 * false and msg null.
 */
package com.fenlera.bean.logistics;

public class LogisticsDetails extends LogisticsBeans{
	private static final long serialVersionUID = 1094459640154624808L;
	private boolean vailde;
	private String msg;



	public LogisticsDetails() {
	
	}
	
	public boolean isVailde() {
		return vailde;
	}



	public void setVailde(boolean vailde) {
		this.vailde = vailde;
	}



	public String getMsg() {
		return msg;
	}



	public void setMsg(String msg) {
		this.msg = msg;
	}



	

}
