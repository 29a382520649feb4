/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.IWXAPI): the app's handle on the WeChat
 * client, made by WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    public boolean registerApp(String appId);

    public boolean isWXAppInstalled();

    public int getWXAppSupportAPI();

    public boolean sendReq(SendMessageToWX.Req req);
}
