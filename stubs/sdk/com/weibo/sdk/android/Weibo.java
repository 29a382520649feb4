/*
 * Stand-in for the Sina Weibo SDK (com.weibo.sdk.android.Weibo): the app's handle on the Weibo
 * service, passed on to SsoHandler. The stand-in checks neither the app key nor the redirect URL.
 */
package com.weibo.sdk.android;

public class Weibo {
    private static Weibo sInstance;

    private Weibo() {
    }

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (sInstance == null) {
            sInstance = new Weibo();
        }
        return sInstance;
    }
}
