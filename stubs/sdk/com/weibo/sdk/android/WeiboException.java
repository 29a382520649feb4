/*
 * Stand-in for the Sina Weibo SDK (com.weibo.sdk.android.WeiboException): an error answered by the
 * Weibo service, with its error code.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
    private static final long serialVersionUID = 1L;

    public WeiboException(String message, int statusCode) {
        super(message);
    }
}
