/*
 * Wraps one SharedPreferences file, "sp_config", in static getters and setters. The public typed
 * accessors and the named per-feature accessors all pass through the private overloaded
 * setPreferences methods and the get*Preferences readers, and these open the same file on each
 * call through getDefaultSharedPreferences. Each write calls commit(), so it reaches storage
 * before the method returns. Readers that take no default fall back to "" for strings, false for
 * booleans and -1 for int, long and float. clearAll wipes the whole file, while clearUsers removes
 * only a fixed set of user keys.
 */
package com.fenlera.global;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesTool {

    /**
     * The stored flag lives under this exact string, so changing it makes earlier values
     * unreadable and getGuideHasLaunched returns false again on every install.
     */
    private final static String PREFERENCE_KEY_GUIDE_HAS_LAUNCHED = "guide_launched_4.0";

    private final static String PREFERENCE_KEY_DIRECT_MAIN = "directMainIsOpen";
    private final static String PREFERENCE_KEY_DIRECT_PROEUCT_LIST = "directProductListIsOpen";
    private final static String PREFERENCE_KEY_DIRECT_PROEUCT_DETAIL = "directProductdetailIsOpen";
    private final static String PREFERENCE_KEY_DIRECT_SALE_ON_REMINDER = "directSaleOnReminderIsOpen";

    /**
     * Kept as a single string; this class never splits or parses it.
     */
    private final static String PREFERENCE_KEY_LOT_AND_LAT = "LongitudeAndLatitude";
    private final static String PREFERENCE_KEY_APP_CHANNEL = "fenlera_channel";
    private final static String PREFERENCE_KEY_APP_NAVIGATION = "fenlera_navigation";

    /**
     * A prefix, not a full key: setRefreshTime and getRefreshTime append the caller's key, so a
     * key of "list" is stored as "refresh_time_list" and each caller gets its own entry.
     */
    private final static String PREFERENCE_KEY_REFRESH_TIME = "refresh_time_";

    private final static String PREFERENCE_KEY_DIFFERENCE_TIME = "difference_time";
    private final static String PREFERENCE_KEY_LIST_UPDATE_TIME = "list_update_time";

    /**
     * Removes every key in "sp_config", including those written through the generic setters with
     * caller-chosen names, not only the keys declared in this class.
     */
    public static void clearAll(Context context) {
        SharedPreferences.Editor localEditor = getDefaultSharedPreferences(context).edit();
        localEditor.clear();
        localEditor.commit();
    }

    /**
     * All removals go into one editor and are written by a single commit; a key that is not
     * present is simply skipped, and flags, channel and times stay untouched.
     */
    public static void clearUsers(Context context) {
        SharedPreferences.Editor localEditor = getDefaultSharedPreferences(context).edit();
        localEditor.remove("sp_user_token");
        localEditor.remove("sp_user_json");
        localEditor.remove("sp_user_type");
        localEditor.remove("sp_giftcard_status_json");
        localEditor.remove("sp_user_wait_count");
        localEditor.remove("sp_user_wait_confirm");
        localEditor.remove("sp_user_prapare_count");
        localEditor.remove("sp_user_cart_count");
        localEditor.remove("sp_user_buy_info_changed");
        localEditor.remove("sp_user_buy_check_time");
        localEditor.remove("sp_user_prapare_count");
        localEditor.commit();
    }

    /**
     * Overload resolution on the boolean argument routes this to setPreferences(Context, String,
     * boolean), and the same pattern holds for the other typed setters.
     */
    public static void setBoolean(Context context, String key, boolean value) {
        setPreferences(context, key, value);
    }

    /**
     * The default is returned only when the key is absent; if the key holds a value of another
     * type, SharedPreferences.getBoolean throws ClassCastException instead.
     */
    public static boolean getBoolean(Context context, String key, boolean defualt) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getBoolean(key, defualt);
    }

    /**
     * Falls back to false through getBooleanPreferences when the key is absent.
     */
    public static boolean getBoolean(Context context, String key) {
        return getBooleanPreferences(context, key);
    }

    public static int getInt(Context context, String key, int defualt) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getInt(key, defualt);
    }

    public static void setInt(Context context, String key, int value) {
        setPreferences(context, key, value);
    }

    /**
     * Returns -1 for an absent key, which cannot be told apart from a stored -1.
     */
    public static int getInt(Context context, String key) {
        return getIntPreferences(context, key);
    }

    public static void setString(Context context, String key, String value) {
        setPreferences(context, key, value);
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getString(key, defaultValue);
    }

    /**
     * An absent key gives "" rather than null, so callers can test with isEmpty.
     */
    public static String getString(Context context, String key) {
        return getStringPreferences(context, key);
    }

    /**
     * Absent keys read as -1.
     */
    public static long getLong(Context context, String key) {
        return getLongPreferences(context, key);
    }

    public static long getLong(Context context, String key, long defvalue) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        return sp.getLong(key, defvalue);
    }

    public static void setLong(Context context, String key, long value) {
        setPreferences(context, key, value);
    }

    /**
     * Absent keys read as -1f.
     */
    public static float getFloat(Context context, String key) {
        return getFloatPreferences(context, key);
    }

    public static void setFloat(Context context, String key, float value) {
        setPreferences(context, key, value);
    }

    /**
     * 4.0版本加载引导页面
     */
    public static void setGuideHasLaunched(Context context, boolean hasLaunched) {
        setPreferences(context, PREFERENCE_KEY_GUIDE_HAS_LAUNCHED, hasLaunched);
    }

    /**
     * Reads false until setGuideHasLaunched(context, true) has been committed, for example on a
     * first run.
     */
    public static boolean getGuideHasLaunched(Context context) {
        return getBooleanPreferences(context, PREFERENCE_KEY_GUIDE_HAS_LAUNCHED);
    }

    /**
     * 首页是否直接打开手机直购界面
     */
    public static void setDirectMainIsOpen(Context context, boolean isOpened) {
        setPreferences(context, PREFERENCE_KEY_DIRECT_MAIN, isOpened);
    }

    /**
     * The same false-when-absent default applies to each of the direct-open flags below.
     */
    public static boolean getDirectMainIsOpen(Context context) {
        return getBooleanPreferences(context, PREFERENCE_KEY_DIRECT_MAIN);
    }

    public static void setDirectProductListIsOpen(Context context, boolean isOpened) {
        setPreferences(context, PREFERENCE_KEY_DIRECT_PROEUCT_LIST, isOpened);
    }

    public static boolean getDirectProductListIsOpen(Context context) {
        return getBooleanPreferences(context, PREFERENCE_KEY_DIRECT_PROEUCT_LIST);
    }

    public static void setDirectProductDetailIsOpen(Context context, boolean isOpened) {
        setPreferences(context, PREFERENCE_KEY_DIRECT_PROEUCT_DETAIL, isOpened);
    }

    public static boolean getDirectProductDetailIsOpen(Context context) {
        return getBooleanPreferences(context, PREFERENCE_KEY_DIRECT_PROEUCT_DETAIL);
    }

    public static void setDirectSaleOnReminderIsOpen(Context context, boolean isOpen) {
        setPreferences(context, PREFERENCE_KEY_DIRECT_SALE_ON_REMINDER, isOpen);
    }

    public static boolean getDirectSaleOnReminderIsOpen(Context context) {
        return getBooleanPreferences(context, PREFERENCE_KEY_DIRECT_SALE_ON_REMINDER);
    }

    public static void setLotAndLat(Context context, String lotAndLat) {
        setPreferences(context, PREFERENCE_KEY_LOT_AND_LAT, lotAndLat);
    }

    /**
     * Returns "" when nothing has been stored yet.
     */
    public static String getLotAndLat(Context context) {
        return getStringPreferences(context, PREFERENCE_KEY_LOT_AND_LAT);
    }

    public static void setAppChannel(Context context, String appChannel) {
        setPreferences(context, PREFERENCE_KEY_APP_CHANNEL, appChannel);
    }

    public static String getAppChannel(Context context) {
        return getStringPreferences(context, PREFERENCE_KEY_APP_CHANNEL);
    }

    public static void setAppNavigation(Context context, String appNavigation) {
        setPreferences(context, PREFERENCE_KEY_APP_NAVIGATION, appNavigation);
    }

    public static String getAppNavigation(Context context) {
        return getStringPreferences(context, PREFERENCE_KEY_APP_NAVIGATION);
    }

    /**
     * The stored key is the prefix plus the caller's key; getRefreshTime must be given the same
     * key to read it back.
     */
    public static void setRefreshTime(Context context, String key, String time) {
        setPreferences(context, PREFERENCE_KEY_REFRESH_TIME + key, time);
    }

    public static String getRefreshTime(Context context, String key) {
        return getStringPreferences(context, PREFERENCE_KEY_REFRESH_TIME + key);
    }

    /**
     * 时间差
     */
    public static void setDifferenceTime(Context context, long time) {
        // Stored as a long; getDifferenceTime reads -1 when nothing was stored, the same as a
        // stored difference of -1.
        setPreferences(context, PREFERENCE_KEY_DIFFERENCE_TIME, time);
    }

    public static long getDifferenceTime(Context context) {
        return getLongPreferences(context, PREFERENCE_KEY_DIFFERENCE_TIME);
    }

    /**
     * 列表数据更新时间
     */
    public static void setListDataUpdateTime(Context context, long time) {
        setPreferences(context, PREFERENCE_KEY_LIST_UPDATE_TIME, time);
    }

    /**
     * Reads -1 until setListDataUpdateTime has been called once.
     */
    public static long getListDataUpdateTime(Context context) {
        return getLongPreferences(context, PREFERENCE_KEY_LIST_UPDATE_TIME);
    }


    /**
     * In Android's editor a null value for putString acts as a remove, so a later read returns the
     * "" default.
     */
    private static void setPreferences(Context context, String key, String value) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private static String getStringPreferences(Context context, String key) {
        return getDefaultSharedPreferences(context).getString(key, "");
    }

    private static void setPreferences(Context context, String key, boolean value) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * The fixed default of false here is what every two-argument boolean getter returns for an
     * unset key.
     */
    private static boolean getBooleanPreferences(Context context, String key) {
        return getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    private static void setPreferences(Context context, String key, int value) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * The int, long and float readers share -1 as their absent-key value.
     */
    private static int getIntPreferences(Context context, String key) {
        return getDefaultSharedPreferences(context).getInt(key, -1);
    }

    private static void setPreferences(Context context, String key, long value) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private static long getLongPreferences(Context context, String key) {
        return getDefaultSharedPreferences(context).getLong(key, -1);
    }

    private static void setPreferences(Context context, String key, float value) {
        SharedPreferences sp = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    private static float getFloatPreferences(Context context, String key) {
        return getDefaultSharedPreferences(context).getFloat(key, -1);
    }

    /**
     * Context returns one shared SharedPreferences instance per file name, so these repeated
     * lookups all read and write the same in-memory copy.
     */
    private static final SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences("sp_config", Context.MODE_APPEND);
    }
}
