/*
 * Parses one tracking record from a JSONObject into read-only place, desc and date strings.
 */
package com.fenlera.bean.logistics;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 一条物流跟踪记录：{"place":"","desc":"","date":""}
 */
public class LogisticsStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 地点 */
	private String place;
	/** 描述 */
	private String desc;
	/** 时间 */
	private String date;

	public String getPlace() {
		return place;
	}

	public String getDesc() {
		return desc;
	}

	public String getDate() {
		return date;
	}

	/**
	 * obj为null时返回null
	 */
	public static LogisticsStatus getFromJSONObject(JSONObject obj) {
		LogisticsStatus bean = null;
		if (obj != null) {
			bean = new LogisticsStatus();
			// optString gives an empty string for a missing key, so the fields of a parsed record
			// are never null.
			bean.place = obj.optString("place");
			bean.desc = obj.optString("desc");
			bean.date = obj.optString("date");
		}
		return bean;
	}
}
