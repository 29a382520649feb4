/*
 * Stand-in for the Sina Weibo SDK (com.weibo.sdk.android.net.RequestListener): how a Weibo API
 * request (api.StatusesAPI) ends.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {

    public void onComplete(String response);

    public void onIOException(IOException e);

    public void onError(WeiboException e);
}
