/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationClient): a device that has no fix.
 * requestLocation() on a started client answers every registered listener on the main thread with
 * a location whose coordinates are Double.MIN_VALUE (no fix).
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private boolean mStarted = false;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    /** Returns 0 when the request is taken, 1 when the client is not started. */
    public int requestLocation() {
        if (!mStarted) {
            return 1;
        }
        final BDLocation fix = new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A client stopped before the answer arrives reports nothing.
                if (mStarted) {
                    for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                        listener.onReceiveLocation(fix);
                    }
                }
            }
        });
        return 0;
    }
}
