/*
 * Stand-in for the Sina Weibo SDK (com.weibo.sdk.android.util.Utility): URL helpers for the sign-in
 * page and an alert dialog.
 */
package com.weibo.sdk.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.weibo.sdk.android.WeiboParameters;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Utility {

    /** "k1=v1&k2=v2", each key and value URL-encoded as UTF-8. */
    public static String encodeUrl(WeiboParameters parameters) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < parameters.size(); i++) {
                if (i > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(parameters.getKey(i), "UTF-8")).append('=')
                        .append(URLEncoder.encode(parameters.getValue(i), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** The parameters of the URL's query and of its fragment, decoded, in one Bundle. */
    public static Bundle parseUrl(String url) {
        Bundle values = new Bundle();
        String rest = url;
        String fragment = null;
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            fragment = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }
        int query = rest.indexOf('?');
        if (query >= 0) {
            decodeUrl(rest.substring(query + 1), values);
        }
        if (fragment != null) {
            decodeUrl(fragment, values);
        }
        return values;
    }

    private static void decodeUrl(String s, Bundle values) {
        try {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void showAlert(Context context, String title, String text) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(text).create().show();
    }
}
