/*
 * Stand-in for the Sina Weibo SDK (com.weibo.sdk.android.WeiboDialogError): a page of the sign-in
 * dialog failed to load.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public WeiboDialogError(String message, int errorCode, String failingUrl) {
        super(message);
    }
}
