/*
 * Stand-in for the Tencent open SDK (com.tencent.tauth.IUiListener): how the QQ sign-in UI ends.
 * onComplete's object holds "openid", "access_token" and "expires_in" (seconds).
 */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

    public void onComplete(JSONObject response);

    public void onError(UiError e);

    public void onCancel();
}
