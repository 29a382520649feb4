/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXMediaMessage): a shared message around a
 * web page.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(WXWebpageObject object) {
        mediaObject = object;
    }
}
