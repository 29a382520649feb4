/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): the calls the app makes,
 * recording nothing and sending nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }
}
