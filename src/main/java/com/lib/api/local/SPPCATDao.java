/*
 * Read-only lookup of a province, city, area and town hierarchy from a SQLite file shipped as a
 * raw resource. The constructor copies that resource into the app's database directory when needed
 * and opens it. Every query reopens the database if it was closed, keeps only rows whose DataFlag
 * is 0 and maps each row into a small inner bean. A SharedPreferences entry remembers which
 * DB_VERSION was copied, so raising the constant makes the next open replace the file.
 */
package com.lib.api.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lib.api.APILocal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 省市县镇地址：
 * 只查询数据，DataFlag字段为0表示有效数据
 */
public final class SPPCATDao implements APILocal.IAddress {
    private static final String TABLE_PROVINCE = "Province";
    private static final String PROVINCE_ID = "ProvinceId";
    private static final String PROVINCE_NAME = "ProvinceName";

    private static final String TABLE_CITY = "City";
    private static final String CITY_ID = "CityId";
    private static final String CITY_NAME = "CityName";

    private static final String TABLE_TOWN = "Town";
    private static final String TOWN_ID = "TownID";
    private static final String TOWN_NAME = "TownName";

    private static final String TABLE_AREA = "Area";
    private static final String AREA_ID = "AreaId";
    private static final String AREA_NAME = "AreaName";

    private static final String POST_CODE = "PostCode";
    private static final String DATA_FLAG = "DataFlag";

    /**
     * Stays null if openDatabase fails; queries then hit their catch and return null, and each
     * query retries the open first.
     */
    private SQLiteDatabase db;
    private Context context;

    private static final String DB_NAME = "area";
    /**
     * Compared with the version stored under SP_DB_VERSION; a mismatch triggers a fresh copy of
     * the raw database.
     */
    private static final int DB_VERSION = 2;

    private static final String SP_APP_CONFIG = "sp_config";
    private static final String SP_DB_VERSION = "sp_db_version";

    /**
     * Raw resource id of the bundled database file that openDatabase copies.
     */
    private final int rawId;
    private final String PACKAGE_NAME;
    private final String DB_PATH;// 数据库在手机里的路径


    public SPPCATDao(Context context, int rawId){
    	this.rawId = rawId;
		PACKAGE_NAME = context.getApplicationContext().getPackageName();
		// The directory openOrCreateDatabase uses for DB_NAME, so the copy is the file it opens.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent();
        this.context = context;
        openDatabase(context);
    }

    @SuppressWarnings("resource")
    @Override
    public List<Province> getProvinces() {
        List<Province> addressList = null;
        Cursor cursor = null;
        try {
            checkDatabaseIsOpened();
            // The DataFlag = 0 selection drops rows not marked valid; ids are read as integers and
            // stored as strings.
            cursor = db.query(TABLE_PROVINCE,
                    new String[]{PROVINCE_ID, PROVINCE_NAME}, DATA_FLAG + " = 0", null,
                    null, null, "");
            if (cursor != null && cursor.getCount() > 0) {
                addressList = new ArrayList<Province>(cursor.getCount());
                while (cursor.moveToNext()) {
                    Province address = new ProvinceImpl();
                    int id = cursor.getInt(cursor.getColumnIndex(PROVINCE_ID));
                    address.setId(String.valueOf(id));
                    address.setName(cursor.getString(cursor.getColumnIndex(PROVINCE_NAME)));
                    addressList.add(address);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return addressList;
    }

    @Override
    public List<DACAddress> getCitys(String provinceId) {
        String[] cloumn = {CITY_ID, CITY_NAME, POST_CODE};
        return queryCAAddress(TABLE_CITY, cloumn, PROVINCE_ID, provinceId);
    }

    @Override
    public List<DACAddress> getAreas(String cityId) {
        String[] cloumn = {AREA_ID, AREA_NAME, POST_CODE};
        return queryCAAddress(TABLE_AREA, cloumn, CITY_ID, cityId);
    }

    @Override
    public List<DACAddress> getTowns(String areaId) {
        String[] cloumn = {TOWN_ID, TOWN_NAME, POST_CODE};
        return queryCAAddress(TABLE_TOWN, cloumn, AREA_ID, areaId);
    }

    /**
     * The column array must list the id, name and post code columns in that order, since they are
     * read by position; returns null when nothing matches or the query fails.
     */
    @SuppressWarnings("resource")
    private List<DACAddress> queryCAAddress(String table,
                                            String[] cloum, String select, String key) {
        List<DACAddress> addressList = null;
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            // Builds a selection such as "CityId = ? AND (DataFlag = 0)", with the parent id bound
            // as an argument rather than concatenated.
            sb.append(select).append(" = ?").append(" AND ")
                    .append("(").append(DATA_FLAG).append(" = 0").append(")");
            checkDatabaseIsOpened();
            cursor = db.query(table, cloum, sb.toString(), new String[]{key}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                addressList = new ArrayList<DACAddress>(cursor.getCount());
                while (cursor.moveToNext()) {
                    DACAddress address = new DACAddressImpl();
                    int id = cursor.getInt(cursor.getColumnIndex(cloum[0]));
                    address.setId(String.valueOf(id));
                    address.setName(cursor.getString(cursor.getColumnIndex(cloum[1])));
                    address.setPostCode(cursor.getString(cursor.getColumnIndex(cloum[2])));
                    addressList.add(address);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return addressList;
    }

    @Override
    public void onDestory() {
        // Only closes; checkDatabaseIsOpened reopens it on the next query.
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Called inside each query's try block, so a failed reopen surfaces as a caught exception and
     * a null result.
     */
    private void checkDatabaseIsOpened() {
        if (db == null || !db.isOpen()) {
            openDatabase(context);
        }
    }

    /**
     * 首次使用或版本不一致时，从raw资源复制数据库文件后打开
     */
    @SuppressWarnings("deprecation")
	private void openDatabase(Context context) {
        InputStream is;
        FileOutputStream os;
        byte[] buffer;
        int count;

        String path = DB_PATH;
        String name = DB_NAME;
        try {
            File fileDir = new File(path);
            // Makes sure the target directory exists before the copy writes into it.
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            File file = new File(path + "/" + name);
            boolean isNeedReplaceDB = false;

            SharedPreferences sp = context.getSharedPreferences(SP_APP_CONFIG, Context.MODE_WORLD_READABLE);

            // First run: forces the bundled file to be copied.
            if(!sp.contains(SP_DB_VERSION)) {
            	sp.edit().clear();
            	isNeedReplaceDB = true;
            } else {
            	// A stored version different from DB_VERSION, such as 1 while the constant is 2,
            	// also forces a replacement.
            	int verion = sp.getInt(SP_DB_VERSION, DB_VERSION);
                if (DB_VERSION != verion) {
                	isNeedReplaceDB = true;
                }
            }
            if (isNeedReplaceDB) {

                if(true == isNeedReplaceDB) {
	                // The old file is deleted first so the resource content fully replaces it.
	                if (file.exists()) {
	                    file.delete();
	                }
                }
                is = context.getResources().openRawResource(rawId);
                try {
                    os = new FileOutputStream(path + "/"  + name);
                    try {
                        // Copies in 200 KB chunks until read returns no more bytes; the nested
                        // finally blocks close the output and then the input even if a write
                        // fails.
                        buffer = new byte[1024 * 200];
                        while ((count = is.read(buffer)) > 0) {
                            os.write(buffer, 0, count);
                        }
                        os.flush();
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }
                // The version is stored only after a complete copy, so a failure during the copy
                // leaves it unset or outdated and the next open repeats the copy.
                sp.edit().putInt(SP_DB_VERSION, DB_VERSION).commit();
            }
            // Any exception in this method is caught and printed, leaving db as it was, so callers
            // learn of a failure only through null query results.
            db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain id and name holder returned by getProvinces.
     */
    private class ProvinceImpl implements Province {
        private static final long serialVersionUID = 8142357794577769815L;

        private String id;
        private String name;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * Adds the post code for the city, area and town entries built by queryCAAddress.
     */
    private class DACAddressImpl extends ProvinceImpl implements DACAddress {
        private static final long serialVersionUID = 1436815131022668515L;

        private String postCode;

        @Override
        public String getPostCode() {
            return postCode;
        }

        @Override
        public void setPostCode(String postCode) {
            this.postCode = postCode;
        }
    }
}
