/*
 * Stand-in for the Sina Weibo SDK (com.weibo.sdk.android.WeiboParameters): request parameters in the
 * order they were added, read back by util.Utility.encodeUrl.
 */
package com.weibo.sdk.android;

import java.util.ArrayList;
import java.util.List;

public class WeiboParameters {
    private final List<String> mKeys = new ArrayList<String>();
    private final List<String> mValues = new ArrayList<String>();

    public void add(String key, String value) {
        mKeys.add(key);
        mValues.add(value);
    }

    public int size() {
        return mKeys.size();
    }

    public String getKey(int location) {
        return mKeys.get(location);
    }

    public String getValue(int location) {
        return mValues.get(location);
    }
}
