/*
 * Runs the QQ login through the Tencent SDK and reports the outcome to the caller with the result
 * codes passed in its Intent. onCreate reuses a stored token when the SDK accepts the session and
 * finishes at once; otherwise it starts the SDK login, whose reply reaches the one-argument
 * onComplete. That method stores openid, expiry and access token, then requests user/get_info,
 * whose reply or failure reaches the two-argument onComplete or one of the exception callbacks.
 * Login cancel, login error or the back key return the failed code, while a failed profile request
 * still returns the succeed code with a toast. The isRunning flag, cleared by onDestroy or an
 * ACTION_CHANGE_USER broadcast, stops saving the login and requesting the profile.
 */
package com.lib.social.qq;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lib.social.R;
import com.lib.social.Social;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAuthQQ extends Activity implements IUiListener, IRequestListener {
    /**
     * JSON field names read from the login reply in onComplete.
     */
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_OPEN_ID = "openid";
    /**
     * Permission scope requested from QQ at login.
     */
    private static final String SCOPE = "all";
    private Tencent mTencent;
    private TencentAccessToken mToken;
    /**
     * Result codes read from the Intent; each is -1 when the caller left it out.
     */
    private int mSucceedCode, mFailedCode;
    /**
     * APP_KEY is the app id handed to Tencent.createInstance.
     */
    private String APP_KEY;
    protected String APP_SCRET;
    protected String APP_REDRIECT;
    /**
     * Graph path requested by onGetUserInfo.
     */
    private final String GRAPH_USER_INFO = "user/get_info";

    /**
     * Clears isRunning when ACTION_CHANGE_USER arrives while this screen is active, so a login
     * reply that comes later is neither saved nor followed by a profile request.
     */
    private BroadcastReceiver mChangeUserBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isRunning && Social.ACTION_CHANGE_USER.equals(action)) {
                isRunning = false;
            }
        }
    };

    private boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        // Registered here and unregistered in onDestroy; the two calls must stay paired, or
        // Android reports a leaked receiver.
        registerReceiver(mChangeUserBroadcastReceiver, new IntentFilter(Social.ACTION_CHANGE_USER));
        Intent data = getIntent();
        APP_KEY = data.getStringExtra(Social.SOCIAL_KEY);
        APP_SCRET = data.getStringExtra(Social.SOCIAL_SCRECT_KEY);
        APP_REDRIECT = data.getStringExtra(Social.SOCIAL_EXTRA);
        mSucceedCode = data.getIntExtra(Social.SOCIAL_SUCCEED_CODE, -1);
        mFailedCode = data.getIntExtra(Social.SOCIAL_FAILED_CODE, -1);
        // A non-empty uid in the stored token is treated as an earlier login to restore.
        mToken = TencentAccessToken.readAccessToken(this, Social.SOCIAL_ACCOUNT_QQ);
        mTencent = Tencent.createInstance(APP_KEY, this);
        if (!TextUtils.isEmpty(mToken.getUId())) {
            mTencent.setOpenId(mToken.getUId());
            String expiresIn = mToken.getExpiresIn();
            if (!TextUtils.isEmpty(expiresIn)) {
                // The stored value is an absolute time in milliseconds; the SDK expects seconds from now.
                expiresIn = String.valueOf((Long.parseLong(expiresIn) - System.currentTimeMillis()) / 1000);
            }
            mTencent.setAccessToken(mToken.getToken(), expiresIn);
            // When the restored session is valid, the caller gets the succeed code with no UI and
            // no profile refresh.
            if (mTencent.isSessionValid()) {
                setResult(mSucceedCode);
                finish();
            } else {
                onLogin();
            }
        } else {
            onLogin();
        }
    }

    /**
     * Starts the SDK login when there is no valid session, otherwise logs out; any exception is
     * only printed.
     */
    private void onLogin() {
        try {
            if (!mTencent.isSessionValid()) {
                mTencent.login(this, SCOPE, this);
            } else {
                mTencent.logout(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an asynchronous GET for the user profile only when the session is ready and isRunning
     * is still set; the null state object reaches the callbacks as arg1.
     */
    private void onGetUserInfo() {
        if (isReady() && isRunning) {
            mTencent.requestAsync(GRAPH_USER_INFO, null, "GET", this, null);
        }
    }

    private boolean isReady() {
        // Needs both a valid session and an open id; otherwise the user sees a toast and nothing
        // is requested.
        boolean isReady = mTencent.isSessionValid() && mTencent.getOpenId() != null;
        if (!isReady) {
            Toast.makeText(this, "login and get openId first, please!", Toast.LENGTH_SHORT).show();
        }
        return isReady;
    }

    @Override
    protected void onDestroy() {
        // Clearing isRunning first makes late login replies do nothing.
        isRunning = false;
        unregisterReceiver(mChangeUserBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onCancel() {
        showToast(R.string.tip_autho_canceled);
        setResult(mFailedCode);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(mFailedCode);
        super.onBackPressed();
    }

    /**
     * Handles the login reply. expires_in arrives in seconds and is stored as an absolute time in
     * milliseconds, e.g. "7200" with a clock of 1,000,000 ms stores "8200000". The token is saved
     * before the profile request, so a later launch can restore the login even if that request
     * fails.
     */
    @Override
    public void onComplete(JSONObject obj) {
        if (isRunning) {
            try {
                mToken.setUId(obj.optString(KEY_OPEN_ID));
                String expiresIn = obj.optString(KEY_EXPIRES_IN);
                if (!TextUtils.isEmpty(expiresIn)) {
                    // A non-numeric expires_in throws here, and the catch below skips the token
                    // update, the save and the profile request.
                    long expiresTime = System.currentTimeMillis() + Long.valueOf(expiresIn) * 1000;
                    mToken.setExpiresIn(String.valueOf(expiresTime));
                }
                mToken.setToken(obj.optString(KEY_ACCESS_TOKEN));
                mTencent.setOpenId(mToken.getUId());
                mTencent.setAccessToken(mToken.getToken(), mToken.getExpiresIn());
                TencentAccessToken.saveAccessToken(mToken, getApplicationContext(), Social.SOCIAL_ACCOUNT_QQ);
                onGetUserInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(UiError e) {
        showToast(R.string.tip_autho_failed_to_try);
        setResult(mFailedCode);
        finish();
    }

    /**
     * Passes every activity result to the Tencent instance before the default handling; mTencent
     * is null only before onCreate has created it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mTencent != null) {
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the toast to the UI thread so SDK callbacks can call it from any thread.
     */
    private void showToast(final int msgResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityAuthQQ.this, getString(msgResId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Handles the user/get_info reply. A ret of 0 copies sex, nick and name from data into the
     * token and saves it again, while any other ret leaves the profile fields alone. Both paths
     * return the succeed code, because the login was already stored.
     */
    @Override
    public void onComplete(JSONObject obj, Object state) {
        try {
            int ret = obj.optInt("ret");
            if (ret != 0) {
                setResult(mSucceedCode);
            } else {
                JSONObject data = obj.optJSONObject("data");
                mToken.setSex(data.optInt("sex"));
                mToken.setNick(data.optString("nick"));
                mToken.setName(data.optString("name"));
                TencentAccessToken.saveAccessToken(mToken, getApplicationContext(), Social.SOCIAL_ACCOUNT_QQ);
                setResult(mSucceedCode);
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every failure of the profile request here and below ends the same way: a toast and the
     * succeed code, because onComplete had already saved the login token.
     */
    @Override
    public void onConnectTimeoutException(ConnectTimeoutException exception, Object arg1) {
        showToast(R.string.tip_get_user_info_failed);
        setResult(mSucceedCode);
        finish();
    }

    @Override
    public void onHttpStatusException(HttpStatusException exception, Object arg1) {
        showToast(R.string.tip_get_user_info_failed);
        setResult(mSucceedCode);
        finish();
    }

    @Override
    public void onIOException(IOException exception, Object arg1) {
        showToast(R.string.tip_get_user_info_failed);
        setResult(mSucceedCode);
        finish();
    }

    @Override
    public void onJSONException(JSONException exception, Object arg1) {
        showToast(R.string.tip_get_user_info_failed);
        setResult(mSucceedCode);
        finish();
    }

    @Override
    public void onMalformedURLException(MalformedURLException exception, Object arg1) {
        showToast(R.string.tip_get_user_info_failed);
        setResult(mSucceedCode);
        finish();
    }

    @Override
    public void onNetworkUnavailableException(NetworkUnavailableException exception, Object arg1) {
        showToast(R.string.tip_get_user_info_failed);
        setResult(mSucceedCode);
        finish();
    }

    @Override
    public void onSocketTimeoutException(SocketTimeoutException exception, Object arg1) {
        showToast(R.string.tip_get_user_info_failed);
        setResult(mSucceedCode);
        finish();
    }

    @Override
    public void onUnknowException(Exception exception, Object arg1) {
        showToast(R.string.tip_get_user_info_failed);
        setResult(mSucceedCode);
        finish();
    }
}
