/*
 * Caches product detail JSON in an SQLite table keyed by tabId. It gives its LocalImpl base the
 * table name and columns, plus find, getContentValues and praseData. These locate an existing row,
 * turn a JSONBean into a row stamped with state 0 and the current time, and parse a cursor back
 * into a ProductDetailBean. clearCache deletes rows by age.
 */
package com.fenlera.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fenlera.bean.JSONBean;
import com.fenlera.bean.product.ProductDetailBean;
import com.fenlera.http.Paraser;
import com.lib.api.local.LocalImpl;

/**
 * 商品DAO
 */
class ProductDao extends LocalImpl<ProductDetailBean, JSONBean> {

	final private static String JSON = "context_json";
	final private static String STATE = "state";
	final private static String TIME = "create_time";
	protected final static String createTableSql = " CREATE TABLE goods_detail ( tabId STRING, context_json STRING, state INTEGER, create_time INTEGER);";

	ProductDao(SQLiteDatabase db) {
		super(db);
		table = "goods_detail";
		columns = "tabId," + JSON + "," + TIME + "," + STATE;
	}

	public void clearCache(long time) {
		// Turns an age into a cutoff: at time T with age 259200000, rows with create_time below T
		// − 259200000 are deleted. Errors are swallowed.
		time = System.currentTimeMillis() - time;
		try {
			db.delete(table, TIME + " < " + time, null);
		} catch (Exception e) {
			System.gc();
		}
	}

	@Override
	protected String find(JSONBean data) {
		String id = null;
		// The lookup runs when the id is null or non-empty, so only an empty id skips it and
		// returns null. A null id is queried as the string "null".
		if (data.id == null || !TextUtils.isEmpty(data.id)) {
			Cursor c = null;
			String sql = "select tabId from " + table + " where tabId = ?";
			try {
				c = db.rawQuery(sql, new String[] { String.valueOf(data.id) });
				if (c != null && c.moveToFirst()) {
					id = c.getString(c.getColumnIndex("tabId"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		return id;
	}

	@Override
	protected ContentValues getContentValues(JSONBean data) {
		ContentValues cv = new ContentValues();
		cv.put("tabId", data.id);
		cv.put(JSON, data.json);
		// Each row built here gets state 0 and the current time, so the stored time is that of the
		// latest write.
		cv.put(STATE, Integer.valueOf(0));
		cv.put(TIME, Long.valueOf(System.currentTimeMillis()));
		return cv;
	}

	@Override
	protected ProductDetailBean praseData(Cursor c) {
		int jsonIndex = c.getColumnIndex(JSON);
		ProductDetailBean bean = Paraser.parseProductDetails(c.getString(jsonIndex));
		// The ID column name comes from LocalImpl.
		bean.setId(c.getString(c.getColumnIndex(ID)));
		return bean;
	}

}
