/*
 * Static helpers for toasts, date strings, remaining-time text, screen size, dip conversion and
 * raw resource text. Most of them forward to Fenlera, UIUtils, DeviceInfoUtils or Dao.
 */
package com.fenlera.global;

import android.app.Activity;
import android.content.Context;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.dao.Dao;
import com.tool.util.DeviceInfoUtils;
import com.tool.util.UIUtils;

/**
 * 首页、收藏和开售提醒共用的工具
 */
public class GlobalUtils {

    public static void showToast(Context context, int resId) {
        UIUtils.displayToast(context, resId);
    }

    /**
     * 当前时间，用于"上次刷新时间"
     */
    public static String getDate() {
        return Fenlera.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
    }

    /**
     * 时间(毫秒)格式化成字符串
     */
    public static String getTime(long millTime) {
        return Fenlera.formatDate(millTime, "yyyy-MM-dd HH:mm");
    }

    /**
     * 剩余时间：大于一天显示天，大于一小时显示小时，否则显示分钟
     */
    public static String getRemainingTime(Context context, long time) {
        // Uses strict greater-than, so exactly one day shows as 24 hours and exactly one hour as
        // 60 minutes. Division truncates: 90000000 ms (25 h) gives 1 day, 119000 ms gives 1
        // minute, and anything under a minute gives 0.
        if (time > 24 * 3600 * 1000) {
            return time / (24 * 3600 * 1000) + context.getString(R.string.day);
        } else if (time > 3600 * 1000) {
            return time / (3600 * 1000) + context.getString(R.string.hour);
        } else {
            return time / (60 * 1000) + context.getString(R.string.minute);
        }
    }

    /**
     * 屏幕的宽和高(像素)
     */
    public static int[] getDisplayMetrics(Activity activity) {
        return new int[] { DeviceInfoUtils.getScreenWidth(activity), DeviceInfoUtils.getScreenHeight(activity) };
    }

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 3 dip at density 1.5 is 4.5 and becomes 5, where a plain cast would give 4.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 读取raw资源文件中的字符串
     */
    public static String getLocalDataFromRaw(Context context, int rawId) {
        return Dao.readRawString(context, rawId);
    }
}
