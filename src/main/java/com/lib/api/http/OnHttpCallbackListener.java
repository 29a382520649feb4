package com.lib.api.http;

import android.os.Message;

/**
 * 对外提供的一个回调接口
 */
public interface OnHttpCallbackListener {
    /**
     * 对进行后台数据解析的时候，回调(在子线程执行) *
     */
    void doInBackground(Message msg);

    /**
     * 对进行后台数据解析完成后，回调(在UI线程中执行) *
     */
    void onPostExecute(Message msg);
}
