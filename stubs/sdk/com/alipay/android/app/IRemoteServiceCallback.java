/*
 * Stand-in for the Alipay service callback (com.alipay.android.app.IRemoteServiceCallback, an AIDL
 * interface the app implements through Stub and registers with IAlixPay).
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {

    public void startActivity(String packageName, String className, int iCallingPid, Bundle bundle) throws RemoteException;

    public boolean isHideLoadingScreen() throws RemoteException;

    public void payEnd(boolean succeed, String result) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this has no onTransact, so calls arriving through the binder
     * never reach these methods.
     */
    public static abstract class Stub extends Binder implements IRemoteServiceCallback {
        private static final String DESCRIPTOR = "com.alipay.android.app.IRemoteServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
