/*
 * Describes an image by its URL, a key derived from that URL, its raw pixel width and height, and
 * a boolean flag. It is Serializable, so it can be stored or passed as a plain value object.
 */
package com.lib.api.bean;

import java.io.Serializable;
import java.net.URLEncoder;

public class ImageBean implements Serializable {
    private static final long serialVersionUID = 1L;
    /** URL**/
    private String url;
    private String key;

    private int w;
    private int h;
    private boolean code;

    public ImageBean() {
    }

    /**
     * The key is the URL-encoded form of the URL, so "a b/c" becomes "a+b%2Fc".
     */
    public ImageBean(String url) {
        this.url = url;
        this.key = URLEncoder.encode(url);
    }

    public ImageBean(String url, int width, int height) {
        this(url);
        this.w = width;
        h = height;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The key is not recomputed here, so it keeps the value set by the constructor or setKey.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getRawHeight() {
        return h;
    }

    public void setRawHeight(int rawHeight) {
        h = rawHeight;
    }

    public int getRawWidth() {
        return w;
    }

    public void setRawWidth(int rawWidth) {
        w = rawWidth;
    }

    public boolean isCode() {
        return code;
    }

    public void setCode(boolean code) {
        this.code = code;
    }
    
}
