/*
 * Runs a Tencent Weibo OAuth 2 authorization-code login in a WebView and ends the activity with a
 * result code. onCreate reads the app key, secret, redirect URI and result codes from the
 * launching Intent, then loads the authorize page. URLs passed to shouldOverrideUrlLoading are
 * scanned for openid, openkey and code, which go into a shared TencentAccessToken. Once a redirect
 * is parsed, a background thread trades the code for an access token, fetches user info with it,
 * saves everything to SharedPreferences and finishes with the success code. Failures and the
 * cancel button finish with the failure code. The flags isRedriect, isAccessToken and isRunning
 * are written from both the UI thread and the worker, and they decide which stage runs next.
 */
package com.lib.social.qq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.social.MyWebViewClient;
import com.lib.social.R;
import com.lib.social.Social;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAuthTWeibo extends Activity implements MyWebViewClient.WebClientListener, View.OnClickListener {

	private static final String OAUTH_V2_SERVICE = "https://open.t.qq.com/cgi-bin/oauth2/";
	private static final String MOTHED_OAUTH = "authorize";
	private static final String MOTHED_ACCESS_TOKEN = "access_token";
	
	private static final String API_V2_SERVICE = "https://open.t.qq.com/api/";
	/**
	 * Format template filled by getUserInfoURL: %1 is the client IP, %2 the app key, %3 the openid
	 * and %4 the access token.
	 */
	private static final String MOTHED_USER_INFO = "user/info?format=json&clientip=%1$s&oauth_consumer_key=%2$s&openid=%3$s&access_token=%4$s&oauth_version=2.a&scope=all";
	
	public static final int RESULT_CODE = 1;
	
	private WebView mWebView;
	private String APP_KEY;
	private String APP_SCRET;
	private String APP_REDRIECT;
	/**
	 * Both default to -1 when the Intent lacks the extra; they are passed straight to setResult.
	 */
	private int mSucceedCode, mFailedCode;
	/**
	 * Set once a redirect URL carries openid, openkey or code. The worker resets it when the token
	 * request returns null, so a later redirect is parsed again.
	 */
	private boolean isRedriect = false;
	
	private HttpClient mHttpClient;

	private TencentAccessToken oAuth;

	/**
	 * Kept so onLoadResource can recognise the authorize page itself.
	 */
	private String mAuthURL;

	/**
	 * True as soon as the token response contains either access_token or expires_in, even if only
	 * one of them appears.
	 */
	private boolean isAccessToken = false;
	/**
	 * Never reset, so accessToken starts its worker at most once per activity instance.
	 */
	private boolean isRunning = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_layout);
		init();
		// init must run first, because auth reads APP_KEY, APP_REDRIECT and mWebView.
		auth();
	}
	
	/**
	 * Init data
	 */
	private void init(){
		Intent i = getIntent();
		APP_KEY = i.getStringExtra(Social.SOCIAL_KEY);
		APP_SCRET = i.getStringExtra(Social.SOCIAL_SCRECT_KEY);
		APP_REDRIECT = i.getStringExtra(Social.SOCIAL_EXTRA);
		mSucceedCode = i.getIntExtra(Social.SOCIAL_SUCCEED_CODE, -1);
		mFailedCode = i.getIntExtra(Social.SOCIAL_FAILED_CODE, -1);
		oAuth = new TencentAccessToken();
		
		findViewById(R.id.layout_auth_title).setVisibility(View.VISIBLE);
		// Falls back to resource id 0 when the caller supplies no icon.
		int resuId = i.getIntExtra(Social.SOCIAL_BACK_RESUCE_ID, 0);
		ImageView v = (ImageView) findViewById(R.id.bt_cancel);
		v.setImageResource(resuId);
		v.setOnClickListener(this);
		
		TextView tv = (TextView) findViewById(R.id.txt_auth_title);
		tv.setText(R.string.title_auth_tencent_weibo);
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("User-Agent");
		mWebView.setWebViewClient(new MyWebViewClient(this));
		
		mHttpClient = Social.getHttpClient();
	}
	
	/**
	 * Process the redirection url
	 * @param url
	 */
	protected void onRedirection(String url){
		// Only URLs that start with the redirect URI are parsed; for example,
		// "R?code=abc&openid=123&openkey=xyz" stores code abc, uid 123 and user key xyz.
		if(url.startsWith(APP_REDRIECT)){
			String[] params = url.substring(url.indexOf("?") + 1).split("&");
			for(String s : params){
				if(s.startsWith("openid")){
					oAuth.setUId(s.substring(s.indexOf("=") + 1));
					isRedriect = true;
				}else if(s.startsWith("openkey")){
					oAuth.setUserKey(s.substring(s.indexOf("=") + 1));
					isRedriect = true;
				}else if(s.startsWith("code")){
					oAuth.setCode(s.substring(s.indexOf("=") + 1));
					isRedriect = true;
				}
			}
		}
	}
	
	/**
	 * Request the access token and then the user info in a background thread
	 */
	private void accessToken(){
		if(!isRunning){
			isRunning = true;
			Thread t = new Thread(){
				@Override
				public void run() {
					// Two passes. A pass requests the token while isAccessToken is false and
					// otherwise requests user info, so a successful first pass lets the second
					// fetch the profile. A failed first pass makes the second pass retry the
					// token.
					for(int i = 0; i < 2; i++){
						String data = null;
						if(!isAccessToken){
							data = doGet(getAccessTokenURL());
							// doGet returns null on a non-200 status or an exception.
							if(data == null)
								isRedriect = false;
							else
								parseAccessToken(data);
						}else{
							data = doGet(getUserInfoURL());
							if(data == null){
								showToast(R.string.tip_autho_failed_to_try);
								setResult(mFailedCode);
								finish();
							}else{
								parseUserInfo(data);
								onAuthoSucceed();
							}
						}
					}
					// Reached with no token when both token attempts failed or the responses
					// contained neither key.
					if(!isAccessToken){
						showToast(R.string.tip_autho_failed_to_try);
						setResult(mFailedCode);
						finish();
					}
				}
			};
			t.start();
		}
	}
	
	/**
	 * Show toast
	 * @param msgResId the string resuce id
	 */
	private void showToast(final int msgResId){
		// The worker thread calls this, and Toasts must be created on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActivityAuthTWeibo.this, getString(msgResId), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Get user info URL
	 * @return url
	 */
	protected String getUserInfoURL(){
		String api = API_V2_SERVICE;
		// getLoaclIP yields "" when no non-loopback address is found, so clientip is then sent
		// empty.
		String method = String.format(MOTHED_USER_INFO, getLoaclIP(), APP_KEY, oAuth.getUId(), oAuth.getToken());
		String url = api + method;
		return url;
	}
	
	/**
	 * Get user access token URL
	 * @return url
	 */
	private String getAccessTokenURL(){
		// For example, this builds
		// ".../oauth2/access_token?client_id=K&client_secret=S&redirect_uri=R&grant_type=authorization_code&code=C",
		// with the values inserted unencoded.
		String api = OAUTH_V2_SERVICE + MOTHED_ACCESS_TOKEN;
		String client_id = "client_id=" + APP_KEY;
		client_id += ("&client_secret=" + APP_SCRET);
		client_id += ("&redirect_uri=" + APP_REDRIECT);
		client_id += ("&grant_type=authorization_code&code=" + oAuth.getCode());
		
		return (api + "?" + client_id);
	}
	
	/**
	 * Auth succeed
	 */
	private void onAuthoSucceed(){
		// Type 2 selects the weibo preferences file, since only 1 maps to QQ.
		TencentAccessToken.saveAccessToken(oAuth, getApplicationContext(), 2);
		showToast(R.string.tip_autho_succeed);
		setResult(mSucceedCode);
		finish();
	}
	
	/**
	 * Parse user access token
	 * @param data
	 */
	private void parseAccessToken(String data){
		// Reads the body as key=value pairs; for example, "access_token=T&expires_in=604800" sets
		// the token to T and expiresIn to "604800".
		String[] params = data.split("&");
		for(String s : params){
			if(s.startsWith("access_token")){
				oAuth.setToken(s.substring(s.indexOf("=") + 1));
				isAccessToken = true;
			}else if(s.startsWith("expires_in")){
				oAuth.setExpiresIn(s.substring(s.indexOf("=") + 1));
				isAccessToken = true;
			}
		}
	}
	
	/**
	 * Parse user info
	 * @param json
	 */
	private void parseUserInfo(String json){
		try {
			// Fields are read from the nested "data" object, and absent fields keep their
			// defaults. A JSONException is only logged, so the caller still reports success.
			JSONObject obj = new JSONObject(json).getJSONObject("data");
			if(obj.has("sex")) oAuth.setSex(obj.getInt("sex"));
			if(obj.has("nick")) oAuth.setNick(obj.getString("nick"));
			if(obj.has("name")) oAuth.setName(obj.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Build the auth URL and load it in the web view
	 */
	private void auth(){
		String service = OAUTH_V2_SERVICE;
		String methods = MOTHED_OAUTH;
		// For example, this yields
		// ".../oauth2/authorize?client_id=K&response_type=code&redirect_uri=R".
		String url = service + methods + "?";
		String params = "client_id=" + APP_KEY + "&response_type=code" +
				"&redirect_uri=" + APP_REDRIECT;
		mAuthURL = url + params;
		try{
			mWebView.loadUrl(mAuthURL);
		}catch(Exception ex){
			mWebView.clearView();
		}
	}

	/**
	 * GET the given url
	 * @param url 
	 * @return the response body, or null on failure
	 */
	private String doGet(String url){
		String data = null;
		HttpGet httpGet = new HttpGet(url);
		// Limits waits on the socket to 5000 ms.
		httpGet.getParams().setParameter("http.socket.timeout", new Integer(5000));
		try{
			HttpResponse response = mHttpClient.execute(httpGet);
			if(response.getStatusLine().getStatusCode() == 200){
				data = EntityUtils.toString(response.getEntity());
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// Runs on every path, including success, so the request is released after the body has
			// been read.
			httpGet.abort();
		}
		return data;
	}
	
	/**
	 * Get the local IP address
	 * @return the local IP address
	 */
	private String getLoaclIP(){
		String ip = "";
        try {
            Enumeration<NetworkInterface> mEnumeration = NetworkInterface.getNetworkInterfaces();
            while(mEnumeration.hasMoreElements()){
                NetworkInterface intf = mEnumeration.nextElement();
                for (Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses();enumIPAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIPAddr.nextElement();
                    // Returns the first non-loopback address in enumeration order, which may be
                    // IPv6. It returns "" if there is none or if a SocketException occurs.
                    if (!inetAddress.isLoopbackAddress()){
                    	ip = inetAddress.getHostAddress().toString();
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
		return ip;
	}
	
	/* (non-Javadoc)
     * @see com.lib.social.MyWebViewClient.WebClientListener#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	
	}

	/* (non-Javadoc)
     * @see com.lib.social.MyWebViewClient.WebClientListener#onPageFinished(android.webkit.WebView, java.lang.String)
     */
	@Override
	public void onPageFinished(WebView view, String url) {
		
	}

	/* (non-Javadoc)
     * @see com.lib.social.MyWebViewClient.WebClientListener#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
     */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Redirects are parsed only until one yields a parameter, and the token exchange starts
		// only while no token is held. Every URL returns true.
		if(!isRedriect) onRedirection(url);
		if(isRedriect && !isAccessToken) accessToken();
		return true;
	}

	/* (non-Javadoc)
     * @see com.lib.social.MyWebViewClient.WebClientListener#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
     */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		
	}

	/* (non-Javadoc)
     * @see com.lib.social.MyWebViewClient.WebClientListener#onLoadResource(android.webkit.WebView, java.lang.String)
     */
	@Override
	public boolean onLoadResource(WebView view, String url) {
		// True only for the exact authorize URL built in auth.
		return mAuthURL.equals(url);
	}

	/* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
	@Override
	public void onClick(View v) {
		// The cancel image is the only view registered with this listener.
		if(v.getId() == R.id.bt_cancel){
			showToast(R.string.tip_autho_canceled);
			setResult(mFailedCode);
			finish();
		}
	}

}
