/*
 * Stand-in for the Alipay service interface (com.alipay.android.app.IAlixPay, an AIDL interface of
 * the Alipay client). No Alipay client exists here: Stub.asInterface(...) gives an IAlixPay only for
 * a binder that is one (a test's own IAlixPay.Stub bound in place of the service), and null for any
 * other binder or none, so the app's login through it ends unanswered (not logged in).
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAlixPay extends IInterface {

    public String Pay(String info) throws RemoteException;

    public void registerCallback(IRemoteServiceCallback callback) throws RemoteException;

    public void unregisterCallback(IRemoteServiceCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IAlixPay {
        private static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAlixPay asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAlixPay) {
                return (IAlixPay) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
