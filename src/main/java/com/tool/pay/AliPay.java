/*
 * Serves two roles. pay starts an activity in this app's own package to take an order. login binds
 * to an Alipay remote service, calls its Pay method on a Worker thread, and hands the parsed
 * result back to the listener. The binding thread and the Worker meet on lock: the
 * ServiceConnection stores mAlixPay and notifies, and the Worker waits on it for a bounded time.
 * The fast-payment package is preferred when it is installed at its minimum version; otherwise the
 * wallet package is used. onDestory drops the activity, connection, service and listener
 * references.
 */
package com.tool.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.tool.util.AppAlert;

class AliPay implements IPayment ,IAliLogin {
	/**
	 * The monitor that onServiceConnected notifies and Worker.run waits on.
	 */
	private Byte lock = 0;
	private Activity activity;
	private int requestCode;
	private OnAliLoginListener loginListener;
	/**
	 * Set only while run is working, so a Worker started during that time returns at once and
	 * never reports a result.
	 */
	private boolean isLogining = false;
	private ServiceConnection mAlixPayConnection = null;
	private IAlixPay mAlixPay = null;
	final String ALIFAST_PAYMENT_PACKAGE_NAME = "com.alipay.android.app";
	final String ALIWALLET_PACKAGE_NAME = "com.eg.android.AlipayGphone";
	
	public AliPay(Activity activity, int requestCode) {
		super();
		this.activity = activity;
		this.requestCode = requestCode;
	}

	@Override
	public void pay(String... param) {
		Intent intent = new Intent();
		// The intent targets this app's package, so the activity that handles the action must
		// belong to this app.
		intent.setPackage(activity.getPackageName());
		intent.setAction("com.alipay.mobilepay.android");
		intent.putExtra("order_info", param[0]);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean isPaymentVailde(int minVersionCode) {
		//Use system installed payment
		return true;
	}

	@Override
	public void installPayment(Runnable cancelAction) {
		//Do nothing	
	}
	
	@Override
	public void onDestory()
	{
		activity = null;
		mAlixPayConnection = null;
		mAlixPay = null;
		loginListener = null;
	}


	@Override
	public boolean isAliLoginValide() {
		//Judge these alipay versioncode
		boolean valide = AppAlert.isApplicationInstalled(activity, ALIFAST_PAYMENT_PACKAGE_NAME, ALIFAST_PAYMENT_MIN_VERSION);
		// Falls back to the wallet package when the fast-payment package is missing or older than
		// its minimum version.
		if(!valide)
			valide = AppAlert.isApplicationInstalled(activity, ALIWALLET_PACKAGE_NAME, ALIWALLET_PAYMENT_MIN_VERSION);
		return valide;
	}
	
	
	@Override
	public void login(OnAliLoginListener listener, String... data) {
		loginListener = listener;
		// The Worker constructor runs on the caller's thread: it binds the service and creates a
		// Handler there. That Handler uses the caller's Looper, so the listener is called back on
		// that thread.
		Worker w = new Worker(data[0]);
		w.start();
	}
	
	 class Worker extends Thread
	 {
		private final int PAY_RESULT_MESSAGE = 100;
		private Handler callback ;
		private String aliLoginData;
		Worker(String ordInfo)
		{
			aliLoginData = ordInfo;
			// The service action is the chosen package name plus ".IAlixPay".
			String serviceAction = AppAlert.isApplicationInstalled(activity, ALIFAST_PAYMENT_PACKAGE_NAME, ALIFAST_PAYMENT_MIN_VERSION) ?
							ALIFAST_PAYMENT_PACKAGE_NAME + ".IAlixPay" : ALIWALLET_PACKAGE_NAME + ".IAlixPay";
			mAlixPayConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					synchronized (lock) {
						mAlixPay = IAlixPay.Stub.asInterface(service);
						lock.notify();
					  }
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					mAlixPay = null;
				}
			};
			//Hold a service
			activity.getApplicationContext().bindService( new Intent(serviceAction), mAlixPayConnection, Context.BIND_AUTO_CREATE );		
		
			callback = new Handler()
				 {

						@Override
						public void handleMessage(Message msg) {
							if(msg.what == PAY_RESULT_MESSAGE)
							{
								 if(loginListener != null)
								 {
									 boolean login =false;
									 String rawData = null;
									 if(msg.obj != null)
									 {
										//Parse the alipay result
										String[] results = msg.obj.toString().split(";");
										// Each ";"-separated item is checked. For
										// "resultStatus={9000};memo={};result={abc}", the first
										// item sets login to true, and rawData ends as
										// "result={abc}" because the last item starting with
										// "result" wins.
										for(String item:results)
										{
											if(item.endsWith("{9000}")) login = true;
											if(item.startsWith("result")) rawData = item;
										}
										if(login && !TextUtils.isEmpty(rawData))
										{
											// Only on success is the text up to the first "="
											// removed, giving "{abc}"; on failure the listener
											// receives null or the whole item.
											rawData = rawData.substring(rawData.indexOf("=")+1);
										}
									 }
									 loginListener.onAliLogin(login, rawData);
								 }
								 
								// After one delivery the handler drops its own reference.
								callback = null;
							}
						}
					 
				 };
		}

		@Override
		public void run() {
			if (isLogining)
				 return;
			String result = "";
			isLogining = true;
			try {
				synchronized (lock) {
					// If the connection has not arrived within 1500 ms, Pay is skipped, result
					// stays "", and the listener gets false with null data.
					if (mAlixPay == null)
								lock.wait(1500);
				}
				if(mAlixPay != null)
				{
					mAlixPay.registerCallback(mCallback);
					result = mAlixPay.Pay(aliLoginData);
					mAlixPay.unregisterCallback(mCallback);
				}
			}catch(Exception e)
			{
					e.printStackTrace();
			}finally {
					isLogining = false;
					// Runs after success or an exception, so the binding made in the constructor
					// is always released.
					activity.getApplicationContext().unbindService(mAlixPayConnection);
			}
			// The message is posted even when Pay was not called or threw, so the listener is
			// called once for every run that got past the isLogining check.
			Message msg = callback.obtainMessage();
			msg.what = PAY_RESULT_MESSAGE;
			msg.obj = result;
			callback.sendMessage(msg);
			if(result != null)
				Log.d("alipay",result);
		}
		/**
		 * Registered around Pay, this callback lets the remote service start a component in its
		 * own package through this activity, adding the caller pid "CallingPid" to the extras.
		 */
		private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {

			@Override
			public void startActivity(String packageName, String className, int iCallingPid, Bundle bundle) throws RemoteException {
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				if (bundle == null) 	bundle = new Bundle();
				try {
						bundle.putInt("CallingPid", iCallingPid);
						intent.putExtras(bundle);
				} catch (Exception e)
					{
						e.printStackTrace();
					}
				intent.setClassName(packageName, className);
				AliPay.this.activity.startActivity(intent);
			}
			@Override
			public boolean isHideLoadingScreen() throws RemoteException {
				return false;
			}
			@Override
			public void payEnd(boolean succeed, String result)	throws RemoteException {
				
			}
		};
	}

}
