/*
 * Stand-in for the Tencent open SDK (com.tencent.tauth.Tencent): QQ sign-in and the open API.
 * There is no QQ, so login(...) answers the listener on the main thread with onCancel(), unless a
 * test has called setTestAccount(...); then it hands back that account the way the SDK does:
 * onComplete with {"ret":0,"openid":..,"access_token":..,"expires_in":..}. requestAsync(...)
 * answers "user/get_info" for that account's openid and token with
 * {"ret":0,"msg":"ok","data":{"name":..,"nick":..,"sex":..}}; anything else gets a non-zero "ret".
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** Lifetime handed back with a test account's token: 90 days, in seconds. */
    private static final String TEST_EXPIRES_IN = "7776000";
    private static final String GRAPH_USER_INFO = "user/get_info";

    private static String sTestOpenId;
    private static String sTestToken;
    private static String sTestName;
    private static String sTestNick;
    private static int sTestSex;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mOpenId;
    private String mAccessToken;
    private long mExpireTime = 0;

    /**
     * Test hook: the QQ account sign-ins hand back, and its profile (sex as the open API gives it,
     * 1 male, 2 female). A null openId clears it (sign-ins are cancelled).
     */
    public static void setTestAccount(String openId, String accessToken, String name, String nick, int sex) {
        sTestOpenId = openId;
        sTestToken = accessToken;
        sTestName = name;
        sTestNick = nick;
        sTestSex = sex;
    }

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    /** expiresIn is the token's lifetime in seconds from now. */
    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
        mExpireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mAccessToken) && System.currentTimeMillis() < mExpireTime;
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        final String openId = sTestOpenId;
        final String token = sTestToken;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (openId == null) {
                    listener.onCancel();
                    return;
                }
                try {
                    JSONObject response = new JSONObject();
                    response.put("ret", 0);
                    response.put("openid", openId);
                    response.put("access_token", token);
                    response.put("expires_in", TEST_EXPIRES_IN);
                    listener.onComplete(response);
                } catch (JSONException e) {
                    listener.onError(new UiError());
                }
            }
        });
    }

    public void logout(Context context) {
        mOpenId = null;
        mAccessToken = null;
        mExpireTime = 0;
    }

    public void requestAsync(final String graphPath, Bundle params, String httpMethod, final IRequestListener listener,
            final Object state) {
        final boolean known = sTestOpenId != null && sTestOpenId.equals(mOpenId) && sTestToken != null
                && sTestToken.equals(mAccessToken) && isSessionValid();
        final String name = sTestName;
        final String nick = sTestNick;
        final int sex = sTestSex;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response = new JSONObject();
                    if (known && GRAPH_USER_INFO.equals(graphPath)) {
                        JSONObject data = new JSONObject();
                        data.put("name", name);
                        data.put("nick", nick);
                        data.put("sex", sex);
                        response.put("ret", 0);
                        response.put("msg", "ok");
                        response.put("data", data);
                    } else {
                        response.put("ret", 100016);
                        response.put("msg", "access token check failed");
                    }
                    listener.onComplete(response, state);
                } catch (JSONException e) {
                    listener.onJSONException(e, state);
                }
            }
        });
    }

    /** The answers are given by login() itself, so no activity result belongs to the stand-in. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
