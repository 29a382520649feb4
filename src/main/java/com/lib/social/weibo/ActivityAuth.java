/*
 * Runs a Weibo OAuth2 sign-in and reports the outcome to the starting activity through the success
 * and failure result codes passed as intent extras. onCreate returns success at once if a stored
 * token is still valid. Otherwise it picks single sign-on through the installed Weibo app, or a
 * WebView login page whose redirect URL is parsed in handleRedirectUrl. onResume starts whichever
 * flow was chosen, and only once. Both flows report to mAuthListener. On completion, mSearchThread
 * fetches the user profile, copies it into the token, saves it and finishes.
 */
package com.lib.social.weibo;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.social.MyWebViewClient;
import com.lib.social.R;
import com.lib.social.Social;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.Utility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click handler for the cancel button and as the MyWebViewClient listener, so page
 * events from the login WebView arrive in the callbacks below.
 */
public class ActivityAuth extends Activity implements View.OnClickListener, MyWebViewClient.WebClientListener {
	/** Both paths follow the Weibo address that the string resource weiboService sets. */
	private static final String WEI_SERVICE = "2/users/show.json?access_token=%1$s&uid=%2$s";
	/** 微博开放平台access authorize接口*/
    public static String URL_OAUTH2_ACCESS_AUTHORIZE = "oauth2/authorize";
    
    /**
     * Filled only on the sign-in path. APP_REDRIECT is both sent as redirect_uri and used as the
     * prefix onPageStarted matches to spot the redirect.
     */
    protected String APP_KEY;
	protected String APP_SCRET;
	protected String APP_REDRIECT;
	
	private WeiboAuthListener mAuthListener;
	private ProgressDialog mProgressDialog;
	private WebView mWebView;
	private WeiboAccessToken mAccessToken;
	private Weibo mWeibo;
	private SsoHandler mSsoHandler;
	private HttpClient mHttpClient;

	/**
	 * Both codes default to -1 when the extra is absent. mFailedCode is read only on the sign-in
	 * path; otherwise it keeps the field default 0.
	 */
	private int mSucceedCode, mFailedCode;
	/**
	 * Built once in init and started from onComplete. A Thread can be started only once, so the
	 * flow relies on onComplete arriving at most once per activity.
	 */
	private Thread mSearchThread;

	private BroadcastReceiver mChangeUserBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isRunning keeps the broadcast from calling finish after onDestroy has begun.
			if(isRunning && "com.lib.social.CHANGE_USER".equals(action)) {
				finish();
			}
		}
	};
	private boolean isRunning = false;
	/**
	 * Stops onResume from restarting authorization each time the activity comes back to the front,
	 * for example after the Weibo app returns.
	 */
	private boolean authorizing = false;
	
	/**
	 * Decides which objects exist: mSsoHandler for single sign-on, or mWebView and mProgressDialog
	 * for the page flow.
	 */
	private boolean isAuthorizeSSO = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_layout);
		
		isRunning = true;
		// Registered before the token check so that onDestroy, which always unregisters, finds it
		// registered on both paths.
		registerReceiver(mChangeUserBroadcastReceiver, new IntentFilter("com.lib.social.CHANGE_USER"));
		
		Intent intent = getIntent();
		// Read before the token check because both branches may report success.
		mSucceedCode = intent.getIntExtra(Social.SOCIAL_SUCCEED_CODE, -1);
		
		// 从SharedPreferences中读取上次已保存好 AccessToken等信息，
		// 第一次启动本应用，AccessToken不可用
		mAccessToken = WeiboAccessToken.readAccessToken(this);
		
		if(mAccessToken == null || !mAccessToken.isSessionValid()) {
			APP_KEY = intent.getStringExtra(Social.SOCIAL_KEY);
			APP_SCRET = intent.getStringExtra(Social.SOCIAL_SCRECT_KEY);
			APP_REDRIECT = intent.getStringExtra(Social.SOCIAL_EXTRA);
			mFailedCode = intent.getIntExtra(Social.SOCIAL_FAILED_CODE, -1);
			
			// init must run here, before onResume, because it creates mAuthListener, which both
			// flows report to.
			mWeibo = Weibo.getInstance(APP_KEY, APP_REDRIECT);
			init();
			// Single sign-on needs the Weibo app to be installed and the class lookup to succeed.
			// Class.forName never returns null, so any exception falls back to the WebView flow.
			isAuthorizeSSO = Social.isApplicationInstalled(this, "com.sina.weibo");
			if(isAuthorizeSSO) {
				try {
					Class<?> cls = Class.forName("com.sina.weibo.remotessoservice");
					isAuthorizeSSO = cls != null;
				} catch (Exception e) {
					isAuthorizeSSO = false;
				}
			}
			if(isAuthorizeSSO) {
				mSsoHandler = new SsoHandler(this, mWeibo);
			} else {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mProgressDialog.setMessage("Loading...");
				// Back pressed while the dialog is showing goes to onBackPressed, which dismisses
				// the dialog and cancels. Returning false leaves the key to default handling.
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
							onBackPressed();
						}
						return false;
					}
				});
				
				findViewById(R.id.layout_auth_title).setVisibility(View.VISIBLE);
				TextView tv = (TextView) findViewById(R.id.txt_auth_title);
				tv.setText(R.string.title_auth_sina_weibo);
				
				// The back icon comes from an extra; 0 when absent.
				int backResId = intent.getIntExtra(Social.SOCIAL_BACK_RESUCE_ID, 0);
				ImageView cancelButton = (ImageView) findViewById(R.id.bt_cancel);
				cancelButton.setImageResource(backResId);
				cancelButton.setOnClickListener(this);
				
				mWebView = (WebView) findViewById(R.id.web_view);
				mWebView.setWebViewClient(new MyWebViewClient(this));
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				mWebView.setVerticalScrollBarEnabled(false); 
				mWebView.setHorizontalScrollBarEnabled(false);
				mWebView.getSettings().setJavaScriptEnabled(true);
			}
		} else {
			// 已有可用的 AccessToken，直接返回成功
			setResult(mSucceedCode);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		isRunning = false;
		unregisterReceiver(mChangeUserBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Only the WebView flow owns a dialog and a WebView to release before the activity closes
		// with the failure code.
		if(!isAuthorizeSSO) {
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if(mWebView != null) {
				mWebView.stopLoading();
				mWebView.destroy();
			}
		}
		showToast(R.string.tip_autho_canceled);
		setResult(mFailedCode);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		if(!authorizing) {
			authorizing = true;
			if(isAuthorizeSSO) {
				mSsoHandler.authorize(mAuthListener);
			} else {
				// response_type token asks for the token to come back directly in the redirect
				// URL, which handleRedirectUrl reads. forcelogin makes the page ask for
				// credentials.
				WeiboParameters parameters = new WeiboParameters();
		        parameters.add("forcelogin", String.valueOf(true));
		        parameters.add("client_id", APP_KEY);
		        parameters.add("response_type", "token");
		        parameters.add("redirect_uri", APP_REDRIECT);
		        parameters.add("display", "mobile");
		        
		        if (mAccessToken != null && mAccessToken.isSessionValid()) {
		            parameters.add("access_token", mAccessToken.getToken());
		        }
		        
				// The authorize URL is the weiboService base, then "oauth2/authorize?", then the
				// encoded parameters.
				String url = getString(R.string.weiboService) + URL_OAUTH2_ACCESS_AUTHORIZE + "?" + Utility.encodeUrl(parameters);
				if (checkCallingOrSelfPermission(Manifest.permission.INTERNET) !=
						PackageManager.PERMISSION_GRANTED) {
		           // Without the INTERNET permission only an alert is shown; nothing loads and the
		           // activity stays open.
		           Utility.showAlert(this, "Error", "Application requires permission to access the Internet");
		        } else {
		        	Log.d("auth", "url " + url);
		        	mWebView.loadUrl(url);
		        	// The dialog stays up until onPageFinished dismisses it.
		        	if(mProgressDialog != null && !mProgressDialog.isShowing()) {
		        		mProgressDialog.show();
		        	}
		        }
			}
		}
		super.onResume();
	}

	private void init() {
		mAuthListener = new WeiboAuthListener() {
			
			// Every failure branch shows a toast, sets mFailedCode and closes the activity.
			@Override
			public void onWeiboException(WeiboException e) {
				showToast(R.string.tip_autho_failed_to_try);
				e.printStackTrace();
				setResult(mFailedCode);
				finish();
			}
			
			@Override
			public void onError(WeiboDialogError e) {
				showToast(R.string.tip_autho_failed_to_try);
				e.printStackTrace();
				setResult(mFailedCode);
				finish();
			}
			
			@Override
			public void onComplete(Bundle values) {
				// The token, expiry and uid come from the redirect or SSO result. The profile
				// request then runs on mSearchThread, because Android disallows network calls on
				// the main thread.
				String token = values.getString("access_token");
				String expires_in = values.getString("expires_in");
				String uid = values.getString("uid");
				mAccessToken = new WeiboAccessToken(token, expires_in);
				mAccessToken.setUId(uid);
				
				mSearchThread.start();
			}
			
			@Override
			public void onCancel() {
				showToast(R.string.tip_autho_canceled);
				setResult(mFailedCode);
				finish();
			}
		};
		mHttpClient = Social.getHttpClient();
		mSearchThread = new Thread() {
			@Override
			public void run() {
				// For example, token "abc" and uid "123" give a path ending
				// "2/users/show.json?access_token=abc&uid=123".
				String path = String.format(getString(R.string.weiboService) + WEI_SERVICE, mAccessToken.getToken(), mAccessToken.getUId());
				String content = doGet(path, mHttpClient);
				// The token is saved only when the profile request returned a body; a null body
				// from doGet reports failure and nothing is stored.
				if (content != null) {
					praseUserInfo(content);
					WeiboAccessToken.saveAccessToken(ActivityAuth.this, mAccessToken);
					showToast(R.string.tip_autho_succeed);
					setResult(mSucceedCode);
				} else {
					showToast(R.string.tip_autho_failed_to_try);
					setResult(mFailedCode);
				}
				ActivityAuth.this.finish();
			}
		};
	}
	/**
	 * Posts the toast to the UI thread so mSearchThread can call it.
	 */
	private void showToast(final int msgResId) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActivityAuth.this, getString(msgResId), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Maps gender "m" to 1 and "f" to 2; any other value leaves sex unchanged. A parse error is
	 * only logged, and fields set before it stay set, so the caller still saves the token.
	 */
	private void praseUserInfo(String response) {
		try {
			JSONObject jObject = new JSONObject(response);
			if(jObject.has("gender")) {
				String sex = jObject.getString("gender");
				if(sex.equals("m")) {
					mAccessToken.setSex(1);
				} else if(sex.equals("f")) {
					mAccessToken.setSex(2);
				}
			}
			if(jObject.has("screen_name")) {
				mAccessToken.setNick(jObject.getString("screen_name"));
			}
			if(jObject.has("name")) {
				mAccessToken.setName(jObject.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the body only for status 200 with a 5000 ms socket timeout. A non-200 status or any
	 * exception yields null. abort in finally releases the request on every path.
	 */
	private String doGet(final String url, final HttpClient client) {
		String achievemen = null;
		HttpGet get = new HttpGet(url);
		get.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(5000));
		
		HttpResponse response;
		try {
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			achievemen = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			get.abort();
		}
		return achievemen;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the Weibo app's activity result to the SSO handler; on the WebView path there
		// is no handler and the result is ignored.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_cancel) {
			showToast(R.string.tip_autho_canceled);
			setResult(mFailedCode);
			finish();
		}
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Catching the redirect as it starts, then stopping the load, keeps the WebView from
		// trying to open the app's redirect address.
		if(url.startsWith(APP_REDRIECT)) {
			handleRedirectUrl(view, url);
        	view.stopLoading();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			// The dismiss is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
				}
			});
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = false;
		// sms: links open the messaging app with the number after "sms:". Returning true keeps the
		// WebView from loading them.
		if(url.startsWith("sms:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.putExtra("address", url.replace("sms:", ""));
	        intent.setType("vnd.android-dir/mms-sms");
	        startActivity(intent);
	        ret = true;
		}
		return ret;
	}

	@Override
	public boolean onLoadResource(WebView view, String url) {
		return false;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Any page load error ends the sign-in as a failure through onError.
		mAuthListener.onError(new WeiboDialogError(description, errorCode, failingUrl));
	}
	
	/**
	 * With neither error nor error_code, the values complete the sign-in. A redirect with
	 * error=access_denied counts as a user cancel. Other errors become a WeiboException, with code
	 * 0 when error_code is absent.
	 */
	private void handleRedirectUrl(WebView view, String url) {
        Bundle values = Utility.parseUrl(url);
        String error = values.getString("error");
        String error_code = values.getString("error_code");
        
        if (error == null && error_code == null) {
            mAuthListener.onComplete(values);
        } else if (error.equals("access_denied")) {
            //用户或授权服务器拒绝授予数据访问权限
            mAuthListener.onCancel();
        } else {
            if(error_code == null) {
                mAuthListener.onWeiboException(new WeiboException(error, 0));
            } else {
                // For example, error_code "21330" becomes code 21330.
                mAuthListener.onWeiboException(new WeiboException(error, Integer.parseInt(error_code)));
            }

        }
    }
}
