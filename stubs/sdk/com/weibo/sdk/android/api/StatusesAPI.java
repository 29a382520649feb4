/*
 * Stand-in for the Sina Weibo SDK (com.weibo.sdk.android.api.StatusesAPI): posting a status, with or
 * without a picture. The stand-in service takes a post made with a valid session and answers
 * onComplete with the new status as JSON ({"id":..,"text":..}); a token that is empty or expired
 * gets onError, as the service answers it. Answers arrive on the main thread.
 */
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI {
    private final Oauth2AccessToken mAccessToken;

    public StatusesAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public void update(String content, String lat, String lon, RequestListener listener) {
        post(content, listener);
    }

    public void upload(String content, String file, String lat, String lon, RequestListener listener) {
        post(content, listener);
    }

    private void post(final String content, final RequestListener listener) {
        final boolean valid = mAccessToken != null && mAccessToken.isSessionValid();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!valid) {
                    listener.onError(new WeiboException("expired_token", 21327));
                    return;
                }
                try {
                    JSONObject status = new JSONObject();
                    status.put("id", System.currentTimeMillis());
                    status.put("text", content);
                    listener.onComplete(status.toString());
                } catch (JSONException e) {
                    listener.onError(new WeiboException(e.getMessage(), 0));
                }
            }
        });
    }
}
