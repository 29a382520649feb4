/*
 * Reads an app-update check response into a download URL, prompt text, a forced-update flag and a
 * version string. getFromJSONString is the only way to fill an instance from the server, and it
 * returns null whenever there is nothing usable.
 */
package com.lib.api.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBean implements Serializable {

    private static final long serialVersionUID = 1L;
    /** 版本下载地址**/
    private String url;
    /** 更新提示**/
    private String prompt;
    /** 是否强制更新**/
    private boolean isForce;
    /** 更新版本号**/
    private String version;

    public UpdateBean() {

    }

    public String getDownloadUrl() {
        return url;
    }

    public void setDownloadUrl(String url) {
        this.url = url;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public boolean isForce() {
        return isForce;
    }

    public void setForce(boolean isForce) {
        this.isForce = isForce;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns null for empty input, for a "code" other than "0", and for malformed JSON. A bean is
     * created only after the code check passes.
     */
    public static UpdateBean getFromJSONString(String json) {
        UpdateBean update = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject result = new JSONObject(json);
                if ("0".equals(result.optString("code"))) {
                    JSONObject data = result.optJSONObject("content");
                    update = new UpdateBean();
                    // Only isforce equal to 1 makes the update forced, so 0, 2 or a missing key
                    // all mean optional.
                    update.setForce(data.optInt("isforce") == 1);
                    update.setDownloadUrl(data.optString("downurl"));
                    update.setPrompt(data.optString("prompt"));
                    update.setVersion(data.optString("ver"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Keeps the rule that a parse failure gives the caller null and never a partly
                // filled bean.
                update = null;
            }
        }
        return update;
    }

}
