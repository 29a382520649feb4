/*
 * Stand-in for the Sina Weibo SDK (com.weibo.sdk.android.sso.SsoHandler): sign-in through the Weibo
 * client. There is no Weibo client, so authorize(...) answers the listener on the main thread with
 * onCancel(), unless a test has called setTestAccount(...); then it hands back that account's
 * token the way the SDK does: onComplete with "access_token", "expires_in" (seconds) and "uid".
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
    /** Lifetime handed back with a test account's token: 30 days, in seconds. */
    private static final String TEST_EXPIRES_IN = "2592000";
    private static String sTestUid;
    private static String sTestToken;

    /** Test hook: the Weibo account sign-ins hand back; a null uid clears it (sign-ins are cancelled). */
    public static void setTestAccount(String uid, String accessToken) {
        sTestUid = uid;
        sTestToken = accessToken;
    }

    public SsoHandler(Activity activity, Weibo weibo) {
    }

    public void authorize(final WeiboAuthListener listener) {
        final String uid = sTestUid;
        final String token = sTestToken;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (uid == null) {
                    listener.onCancel();
                } else {
                    Bundle values = new Bundle();
                    values.putString("access_token", token);
                    values.putString("expires_in", TEST_EXPIRES_IN);
                    values.putString("uid", uid);
                    listener.onComplete(values);
                }
            }
        });
    }

    /** The answer is given by authorize() itself, so no activity result belongs to the stand-in. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
