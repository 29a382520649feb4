/*
 * Android Handler that carries one request's results between threads. doInBackground hands a
 * message to an optional OnHttpCallbackListener on whatever thread calls it, while messages sent
 * to the handler reach handleMessage on its looper thread. There they go to the listener and then
 * to the overridable onPostExecute hook. A single valide flag gates both paths, and onDestory
 * clears it along with the context and listener.
 */
package com.lib.api.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 封装所有对http数据进行处理的Handler, 包括处理到后台执行任务,并回调UI
 * 需要在Activity 的onDestory方法中调用{@link #onDestory()}
 */
public class HttpHandler extends Handler {
    public final static String HTTP_STATE = "state";
    public final static String HTTP_TAGE = "tage";
    public final static String HTTP_DATA = "data";

    public final static int STATUS_CANCEL_TASK = -10;
    public final static int STATUS_SUCCEED = 0;
    public final static int STATUS_FAILED = 1;

    /**外部添加的HttpHandler回调*/
    private OnHttpCallbackListener mCallback;

    /**标记，在执行当前请求时缺剩多一个标记 */
    private int mTage = 0;

    /**辅助参数，用于存放非HttpRequest的对象 */
    private Object obj;

    /**
     * 如果此工作任务超出解析范围，包括后台和UI线程，则置为false
     */
    private boolean valide;

    private Context mContext;

    /**
     * 统一封装所有对http线程与UI线程进行出来的Handler <br>
     * 需要在Activity 的onDestory方法中调用{@link #onDestory()}
     *
     * @param context
     *            上下文
     * @param listener
     *            外部添加的HttpHandler回调
     */
    public HttpHandler(Context context, OnHttpCallbackListener listener) {
        this.mContext = context;
        this.mCallback = listener;
        this.valide = true;
    }

    public HttpHandler(Context context) {
        this(context, null);
    }

    public void setOnHttpCallbackListener(OnHttpCallbackListener listener) {
        this.mCallback = listener;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isValide() {
        return valide;
    }

    public int getTage() {
        return mTage;
    }

    public void setTage(int tage) {
        this.mTage = tage;
    }

    public Object getObject() {
        return obj;
    }

    public void setObject(Object o) {
        this.obj = o;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Checked first so that after onDestory neither the listener nor the subclass hook runs;
        // when both run, the listener goes before onPostExecute.
        if (valide) {
            if (null != mCallback) {
                mCallback.onPostExecute(msg);
            }
            onPostExecute(msg);
        }
    }

    /**
     * 执行在doInbackground后面，用于对数据留(缓存)的一点空间，在实现类(子类)中进行重写
     */
    protected void onPostExecute(Message msg) {
        // for subclass method
    }

    /**
     * 执行在HttpTask后线程，一般为解析数据
     */
    public void doInBackground(Message msg) {
        // Reads the listener into a local once, so onDestory nulling the field from another thread
        // between the check and the call cannot leave a null to be invoked.
        OnHttpCallbackListener callback = mCallback;
        if (valide && null != callback) {
            callback.doInBackground(msg);
        }
    }

    /**
     * 删除每一个独立请求相关的任务 *
     */
    public void onDestory() {
        // Clearing the flag turns handleMessage and doInBackground into no-ops for any message
        // still queued; getContext returns null afterwards.
        valide = false;
        mContext = null;
        mCallback = null;
    }
}
