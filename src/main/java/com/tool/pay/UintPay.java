/*
 * Wraps the UnionPay plugin. The constructor picks server mode "00" for type 0 and "01" for any
 * other value. When setProxyable reports a proxied mobile connection, it also sets process-wide
 * HTTP proxy system properties. pay passes only the first data string to UPPayAssistEx.startPay
 * along with that mode. installPayment copies the plugin APK out of the assets and asks the user
 * whether to install it. isPaymentVailde checks the installed package against the given version.
 */
package com.tool.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import com.tool.R;
import com.tool.util.AppAlert;
import com.tool.util.UIUtils;
import com.unionpay.UPPayAssistEx;

import java.util.Properties;

/**
 * UnitPay ,{@link IPayment}
 *
 */
public class UintPay implements IPayment{
	private Activity mActivity;
	private String serverMode;
	private static final String PACKAGE_NAME = "com.unionpay.uppay";
	private static final String UUINTPAY_PLUGIN_NAME = "UPPayPlugin.apk";
	protected static final int versionCode = 33;
	
	public UintPay(Activity act,int type)
	{
		mActivity = act;
		// For example, type 0 gives "00", and type 1 or -5 gives "01".
		serverMode = (type == 0 ? "00" : "01");
		if(setProxyable())
	    {// 设置系统代理
	        // http.proxyHost and http.proxyPort are JVM-wide, so every later java.net HTTP
	        // connection in the process uses this proxy, not just UnionPay's.
	        Properties prop=System.getProperties();        
	        prop.put("http.proxyHost", Proxy.getDefaultHost());  
	        prop.put("http.proxyPort", String.valueOf(Proxy.getDefaultPort()));
	    }
	}

	@Override
	public boolean isPaymentVailde(int versionCode) {
		 boolean vailde = AppAlert.isApplicationInstalled(mActivity, PACKAGE_NAME,versionCode);
		 return vailde;
	}

	@Override
	public void pay(String... data) {
		// Null data shows a toast and returns; otherwise data[0] alone is sent and any further
		// strings are ignored.
		if (data == null) {
			UIUtils.displayToast(mActivity, "data is empty");
			return;
		}
		UPPayAssistEx.startPay(mActivity, null, null, data[0],serverMode);
	}

	@Override
	public void installPayment(Runnable cancelAction) {
		// An empty path ends the method without showing the dialog.
		String path = AppAlert.retrieveApkFromAssets(mActivity,UUINTPAY_PLUGIN_NAME);
		if(TextUtils.isEmpty(path)) return;
		// The dialog's install button installs the copied APK; its cancel button runs
		// cancelAction.
		AppAlert.showAlertDialog(mActivity, mActivity.getString(R.string.lib_tip_title)
				, String.format(mActivity.getString(R.string.lib_error_pay_thrid_payment_invalide),mActivity.getString(R.string.lib_pay_uuint)),
				mActivity.getString(R.string.lib_install), new Runnable()
		{
			@Override
			public void run() {
				AppAlert.installAPK(mActivity, path);
			}

		} , mActivity.getString(R.string.lib_cancel),cancelAction);
	}

	@SuppressLint("DefaultLocale")
	private boolean setProxyable()
    {
		// True only for an active non-WiFi network that is either CDMA with a default proxy host
		// and port, or non-CDMA with "wap" in its extra info and a default proxy host. No active
		// network gives false.
		boolean proxyable = true;
        ConnectivityManager connectivityManager =(ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager.getActiveNetworkInfo();
        if(mobNetInfo != null && ! "WIFI".equalsIgnoreCase(mobNetInfo.getTypeName()))
        { // 判断网络不是wifi
                if(mobNetInfo.getSubtypeName().toLowerCase().contains("cdma"))
                { // 判断网络是CDMA
                        if(Proxy.getDefaultHost() == null || Proxy.getDefaultPort() == -1)
                        {
                            proxyable =  false;
                        }
                }
                else if(mobNetInfo.getExtraInfo() == null || !mobNetInfo.getExtraInfo().contains("wap") || Proxy.getDefaultHost() == null)
                { // 判断网络不是CDMA, ExtraInfo不是wap，得到的APN，不是wap的，就可以不设置代理了
                    proxyable = false;
                }
        }else proxyable = false;
        
        return proxyable;
    }
	
	@Override
	public void onDestory()
	{
		// Methods that use mActivity cannot be called after this, so a new instance is needed.
		mActivity = null;
	}

}
