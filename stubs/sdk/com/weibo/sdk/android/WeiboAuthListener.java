/*
 * Stand-in for the Sina Weibo SDK (com.weibo.sdk.android.WeiboAuthListener): how a Weibo sign-in
 * ends. onComplete's Bundle holds "access_token", "expires_in" (seconds) and "uid".
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

    public void onComplete(Bundle values);

    public void onWeiboException(WeiboException e);

    public void onError(WeiboDialogError e);

    public void onCancel();
}
