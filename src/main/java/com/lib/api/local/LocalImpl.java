/*
 * Generic base for DAOs over a single SQLite table: subclasses set table and columns and supply
 * find, getContentValues and praseData, while this class builds the SQL, runs it and closes
 * cursors. Reads map each row to an E through praseData; writes take a D and act as an upsert
 * keyed on the id that find returns. Writes and clear are synchronized on the instance, reads are
 * not.
 */
package com.lib.api.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lib.api.APILocal;

import java.util.ArrayList;
import java.util.List;

/**
 * 对本地数据操作的抽象类
 *
 * @param <D>表的Bean
 */
public abstract class LocalImpl<E, D> implements APILocal.ILocal<E, D> {
    /**
     * Key column name used by get, delete, the update in insert and the default ordering of
     * getAll.
     */
    public final static String ID = "tabId";

    /** 数据库 **/
    protected SQLiteDatabase db;

    /** 表名 **/
    protected String table;

    /** 表所有(需要的)字段 **/
    protected String columns;

    /**
     * 有参构造方法.传入null时抛异常
     *
     * @param db 数据库
     */
    public LocalImpl(SQLiteDatabase db) {
        if (db == null) {
            throw new NullPointerException("the SQLiteDatabase is null.");
        }
        this.db = db;
    }

    @Override
    public synchronized void clear() {
        db.delete(table, null, null);
    }

    @Override
    public List<E> getAll() {
        // Highest tabId first.
        return getAll("order by " + ID + " desc");
    }

    /**
     * 通过ID和最大条数来查询显示列表
     *
     * @param condition 条件 sql形式("order by id desc limit 10")
     */
    public List<E> getAll(String condition) {
        // The condition is appended verbatim after the table name, so it may hold a where, order
        // or limit clause; for "limit 10" the query becomes "select <columns> from <table> limit
        // 10". Returns null, not an empty list, when no row matches or the query fails.
        condition = TextUtils.isEmpty(condition) ? "" : condition;
        String sql = "select " + columns + " from " + table + " " + condition;
        List<E> mList = null;
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c != null && c.getCount() > 0) {
                mList = new ArrayList<E>(c.getCount());
                while (c.moveToNext()) {
                    mList.add(praseData(c));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return mList;
    }

    @Override
    public E get(String id) {
        String sql = "select " + columns + " from " + table + " where " + ID + " = ?";
        E e = null;
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[]{id});
            // Only the first matching row is mapped; null when none matches or on error.
            if (c != null && c.moveToFirst()) {
                e = praseData(c);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return e;
    }

    @Override
    public synchronized void insert(D data) {
        if (data != null) {
            String id = find(data);
            ContentValues v = getContentValues(data);
            // A null id from find means no existing row, so a new one is inserted, with the column
            // name passed as the null-column hack SQLite needs when v is empty; otherwise every
            // row with that tabId is updated.
            if (id == null) {
                db.insert(table, "un_use_column", v);
            } else {
                db.update(table, v, ID + " = ?", new String[]{id});
            }

            v.clear();
        }
    }

    @Override
    public synchronized void delete(String id) {
        // a null id matches no row
        if (id != null) {
            db.delete(table, ID + "=?", new String[]{id});
        }
    }

    /**
     * 指定查找的字段等于的相应参数，并返回相应id
     *
     * @param data
     * @return id
     */
    protected abstract String find(D data);

    /**
     * 根据表字段返回相应的 ContentValues <br>
     * 例：new ContentValues().put(T_ID, data.getId())
     */
    protected abstract ContentValues getContentValues(D data);

    /**
     * 从Cursor中解析表数据，返回Bean数据<br>
     * Example : <br>
     * 	String id = c.getInt(c.getColumnIndex(ID)); <br>
     * 	E e = new E(); <br>
     * 	e.setId(id);
     *
     * @param c Cursor
     */
    protected abstract E praseData(Cursor c);

}
