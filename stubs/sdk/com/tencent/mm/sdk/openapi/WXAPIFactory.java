/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): makes the IWXAPI handle.
 * WeChat is not installed unless a test has called setTestInstalled(true): then the handle reports
 * it installed, with a version that supports sharing to the timeline, and sendReq(...) takes the
 * request (kept for getLastReq()) and returns true. Otherwise sendReq(...) returns false and keeps
 * nothing.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    /** A WeChat version that supports sharing to the timeline (newer than 0x21020001). */
    private static final int TEST_SUPPORT_API = 0x21020002;
    private static boolean sInstalled = false;
    private static SendMessageToWX.Req sLastReq;

    /** Test hook: whether WeChat is installed. Also forgets the last request. */
    public static void setTestInstalled(boolean installed) {
        sInstalled = installed;
        sLastReq = null;
    }

    /** Test hook: the last request WeChat took, or null. */
    public static SendMessageToWX.Req getLastReq() {
        return sLastReq;
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return sInstalled;
            }

            @Override
            public boolean isWXAppInstalled() {
                return sInstalled;
            }

            @Override
            public int getWXAppSupportAPI() {
                return sInstalled ? TEST_SUPPORT_API : 0;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                if (!sInstalled) {
                    return false;
                }
                sLastReq = req;
                return true;
            }
        };
    }
}
