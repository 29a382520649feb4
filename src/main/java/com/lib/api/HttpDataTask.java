package com.lib.api;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 以字节数组返回结果的任务(如验证码图片)，请求头和任务编号与HttpTask相同
 */
abstract class HttpDataTask extends HttpTask {

    public HttpDataTask(Context context, String url, String channel, boolean debug) {
        super(context, url, channel, debug);
    }

    /**
     * Get请求，返回200时的数据，其他情况返回null
     */
    protected byte[] doGet(String url, int timeout) {
        byte[] data = null;
        try {
            HttpGet get = new HttpGet(url);
            HttpParams params = createHttpParams(timeout);
            get.setParams(params);
            addHeader(get);
            HttpResponse response = getHttpClient(params, false).execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                data = EntityUtils.toByteArray(response.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}
