/*
 * Drives the login screen. The user types an account and password, or a third-party sign-in is
 * chosen. Each request goes out through the one shared mHandler, and replies come back to
 * onPostExecute, which either stores the user and finishes with result 16 or shows an error. The
 * field mType selects the login path, and load() and handleUserLogin read it, so it must be set
 * before they run. Two text watchers keep the login button enabled only while both fields are
 * non-empty. The account watcher also posts a delayed message through the same handler to show
 * formatted suggestions after an "@" is typed.
 */
package com.fenlera.activity.account;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.adapter.AdapterPropose;
import com.fenlera.aliwallet.AliFastLogin;
import com.fenlera.aliwallet.AliWallet;
import com.fenlera.dao.Dao;
import com.fenlera.global.DialogUtils;
import com.lib.api.bean.User;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.lib.api.http.Parser;
import com.lib.social.ITokenBean;
import com.lib.social.Social;
import com.lib.social.qq.TencentAccessToken;
import com.lib.social.weibo.WeiboAccessToken;
import com.tool.cfg.Config;
import com.tool.pay.IAliLogin;
import com.tool.pay.OnAliLoginListener;
import com.tool.pay.PaymentFactory;
import com.tool.util.NetworkUtils;
import com.tool.util.StringUtils;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * Acts as its own click listener, as the receiver of the fast-login callback and as the HTTP
 * callback for mHandler, so every network reply and every delayed UI message lands in
 * onPostExecute.
 */
public class ActivityLogin extends BaseLoadingActivity implements View.OnClickListener, OnAliLoginListener, OnHttpCallbackListener {

	private AutoCompleteTextView	mAccount;
	private AutoCompleteTextView	mPassword;
	private View					mLoginButton;
	private HttpHandler				mHandler;
	private String					account;
	private String					password;
	/**
	 * Track whether each field is non-empty; checkEnableLoginButton enables the button only when
	 * both are true.
	 */
	private boolean					mIsAccountInput;
	private boolean					mIsPasswordInput;
	private IAliLogin				mAliLogin;
	private View					mAccountClear;
	private ImageView				mPasswordClear;
	/**
	 * Tags stored on the two right-hand icons, which share the id ic_right, so onClearViewClicked
	 * can tell them apart.
	 */
	private final String			CLEAR_ACCOUNT	= "account";
	private final String			CLEAR_PASSWORD	= "password";
	/**
	 * Format templates from resources, and a same-length array that is refilled from them each
	 * time an "@" is typed; the adapter is given the second array.
	 */
	private String[]				mRawSuggestion;
	private String[]				mSuggestuin;
	private AdapterPropose			mAdapter;
	/**
	 * Set when the account field is clicked and cleared when a suggestion is picked, so the
	 * setText from a pick does not start another suggestion pass.
	 */
	private boolean					mableSuggestion	= false;

	/**
	 * Login path: 0 is password login, 1 and 2 are the two social logins and 4 is the fast-login
	 * query; handleUserLogin also copies it into the stored user.
	 */
	private int						mType			= 0;
	/**
	 * onPostExecute treats this message code as a UI request rather than an HTTP reply; it is sent
	 * after a 50 ms delay.
	 */
	public static final int			ACTION_SHOW_SUGGESTION = 200;
	public static final int			DELAY_SHOW_SUGGESION        = 50;

	private void initView() {
		setContentView(R.layout.activity_login);
		View title = findViewById(R.id.title);
		((TextView) title.findViewById(R.id.tv_title_center)).setText(R.string.title_login);
		title.findViewById(R.id.bt_title_left).setOnClickListener(this);

		mAliLogin = PaymentFactory.createAliLogin(this);

		// 账号
		title = findViewById(R.id.layout_account);
		((TextView) title.findViewById(R.id.txt_left)).setText(R.string.account);
		mAccount = ((AutoCompleteTextView) title.findViewById(R.id.edit_center));
		mAccount.setHint(R.string.account_hint);
		mAccount.setOnClickListener(this);
		// Must run after mAccount is found, because it attaches the adapter and the account
		// watcher to it.
		initAccountAssociation();
		mAccountClear = (ImageView) title.findViewById(R.id.ic_right);
		mAccountClear.setTag(CLEAR_ACCOUNT);
		mAccountClear.setOnClickListener(this);

		// 密码
		title = findViewById(R.id.layout_password);
		((TextView) title.findViewById(R.id.txt_left)).setText(R.string.login_password);
		mPassword = ((AutoCompleteTextView) title.findViewById(R.id.edit_center));
		mPassword.setHint(R.string.password_hint);
		mPassword.addTextChangedListener(mPasswordTextWatcher);
		mPasswordClear = (ImageView) title.findViewById(R.id.ic_right);
		// The password icon starts as a help button; the password watcher swaps it to a clear
		// button while text is present.
		mPasswordClear.setImageResource(R.drawable.new_account_problem_button);
		mPasswordClear.setTag(CLEAR_PASSWORD);
		mPasswordClear.setOnClickListener(this);

		// 用户名
		String name = Dao.getUser().getAccount();
		// A stored account pre-fills the field and moves focus to the password. Because the
		// watcher is already attached, setText also updates the flags and calls
		// checkEnableLoginButton before the button exists.
		mIsAccountInput = !TextUtils.isEmpty(name);
		if (mIsAccountInput) {
			mAccount.setText(name);
			mPassword.requestFocus();
			mAccountClear.setVisibility(View.VISIBLE);
		} else {
			mAccount.requestFocus();
			mAccountClear.setVisibility(View.INVISIBLE);
		}

		TextView txt = (TextView) findViewById(R.id.register);
		txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		txt.getPaint().setAntiAlias(true);
		txt.setOnClickListener(this);

		mLoginButton = findViewById(R.id.login);
		mLoginButton.setOnClickListener(this);
		findViewById(R.id.login_weibo).setOnClickListener(this);
		findViewById(R.id.login_qq).setOnClickListener(this);
		// The fast-login button is hidden, so here type 4 is reached through the launching
		// intent's extra rather than this button.
		findViewById(R.id.login_zhifubao).setVisibility(View.GONE);
		mHandler = new HttpHandler(this, this);
		// The password starts empty, so this call leaves the button disabled.
		mIsPasswordInput = false;
		checkEnableLoginButton();
	}

	private void initAccountAssociation() {
		mRawSuggestion = getResources().getStringArray(R.array.account_propose);
		mSuggestuin = new String[mRawSuggestion.length];
		mAdapter = new AdapterPropose(this);
		mAccount.setAdapter(mAdapter);
		mAccount.setOnClickListener(this);
		mAccount.addTextChangedListener(mAccountTextWatcher);
		mAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores positions outside the adapter's current list.
				if (position > -1 && position < parent.getCount()) {
					// Cleared before setText so the watcher fired by setText does not rebuild the
					// suggestions.
					mableSuggestion = false;
					mAccount.setText(mAdapter.getItem(position));
					mPassword.requestFocus();
				}
			}
		});
	}

	/**
	 * Types 1 and 2 pass index-matched key and secret entries from the resource arrays to
	 * Social.login. onActivityResult then handles request 10 with result 1 by calling load(),
	 * which reads the saved token for the current mType.
	 */
	private void loginThirdAccount() {
		switch (mType) {
			case 1:
				String[] keyArray = getResources().getStringArray(R.array.third_app_key);
				String[] screctArray = getResources().getStringArray(R.array.third_app_screct_key);
				String[] reUrlArray = getResources().getStringArray(R.array.third_app_redirect);
				Social.login(this, 0, keyArray[0], screctArray[0], reUrlArray[0], 10, 1, 2,
								R.drawable.ic_back_clicked);
				Fenlera.getLogAPI().recordLog("third_sign_in");
				MobclickAgent.onEvent(this, "Sign_In_Sina");
				break;
			case 2:
				keyArray = getResources().getStringArray(R.array.third_app_key);
				screctArray = getResources().getStringArray(R.array.third_app_screct_key);
				reUrlArray = getResources().getStringArray(R.array.third_app_redirect);
				Social.login(this, 1, keyArray[1], screctArray[1], reUrlArray[0], 10, 1, 2,
								R.drawable.ic_back_clicked);
				Fenlera.getLogAPI().recordLog("third_sign_in");
				MobclickAgent.onEvent(this, "Sign_In_QQ");
				break;
			// The tag set on mHandler comes back with the reply, and onPostExecute checks it for 4
			// to route the reply through getAliLogData.
			case 4:
				DialogUtils.getInstance().showProgressBar(this, getString(R.string.tip_processing));
				mHandler.setTage(mType);
				Fenlera.getAPI().queryAlipayLogindata(mHandler, 45000, AliWallet.getAliFastLoginData().getAliPayUserId());
				break;
			default:
				break;
		}

	}

	/**
	 * Result 17 marks a back exit; 16 marks success and hands the launching intent back to the
	 * caller.
	 */
	private void onFinish(boolean isBack) {
		if (isBack)
			setResult(17);
		else
			setResult(16, this.getIntent());
		finish();
	}

	/**
	 * Exceptions thrown while sending the request are only logged.
	 */
	private void thirdLogin(String type, String id, int gender, String fullName, String nailName) {
		try {
			Fenlera.getAPI().loginThirdAccount(mHandler, 45000, type, id, gender, fullName, nailName, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private void startAliFastLogin(String content){
		// If the fast-login client is unavailable, only a toast is shown.
		if(mAliLogin.isAliLoginValide()){
			mAliLogin.login(this, content);
			MobclickAgent.onEvent(this, "Sign_In_Zhifubao");
		}else{
			UIUtils.displayToast(this, R.string.lib_tip_alipay_login_uninstalled);
		}
	}
	
	/**
	 * Encrypts "account|password" into the session token, clears cached purchase info, then writes
	 * the token to the user record, the API client and preferences under sp_user_token. It must
	 * run after Dao.setUser so the token lands on the newly stored user.
	 */
	private void saveToken() {

		String token = null;
		try {
			token = Dao.encrypt(account + "|" + password);
			Dao.getUserBuyInfo().clear();
			Dao.getUser().setToken(token);
			Dao.saveUser(this);
			Fenlera.getAPI().setToken(token);
			Config.setString(this, "sp_user_token", token);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The null check matters because the account watcher can fire inside initView before
	 * mLoginButton is assigned.
	 */
	private void checkEnableLoginButton() {
		if (mLoginButton != null) {
			boolean enabled = mIsAccountInput && mIsPasswordInput;
			mLoginButton.setEnabled(enabled);
			mLoginButton.setSelected(enabled);
		}
	}

	/**
	 * The account icon clears a non-empty account. The password icon clears a non-empty password,
	 * but on an empty one opens the find-password screen, passing the typed account as "data" when
	 * there is one.
	 */
	private void onClearViewClicked(Object tage) {
		String ac = mAccount.getText().toString();
		if (CLEAR_ACCOUNT.equals(tage.toString())) {
			if (!TextUtils.isEmpty(ac)) {
				mAccount.setText("");
				mAccountClear.setVisibility(View.INVISIBLE);
			}
		} else if (CLEAR_PASSWORD.equals(tage.toString())) {
			String ps = mPassword.getText().toString();
			if (TextUtils.isEmpty(ps)) {
				Intent data = new Intent(this, ActivityFindPassword.class);
				if (!TextUtils.isEmpty(ac)){
					data.putExtra("data", ac);
				}
				startActivity(data);
			} else {
				mPassword.setText("");
			}
		}
	}
	
	/**
	 * 登录
	 */
	protected void login() {
		// Checks run in order: network, empty account, email-or-phone format, empty password,
		// length of at least 6. The first failure shows its toast and stops; for example, a valid
		// email with a 5-character password stops at the length check.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			setNetwork();
			return;
		}
		account = mAccount.getText().toString();
		password = mPassword.getText().toString();
		if (TextUtils.isEmpty(account)) {
			UIUtils.displayToast(this, R.string.error_login_account_is_empty);
			return;
		}
		if (!StringUtils.isEmail(account) && !StringUtils.isPhoneNumber(account)) {
			UIUtils.displayToast(this, R.string.error_login_account_is_invalide);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			UIUtils.displayToast(this, R.string.error_login_password_is_empty);
			return;
		}
		if (password.length() < 6) {
			UIUtils.displayToast(this, R.string.error_login_password_is_invalide);
			return;
		}
		// Recorded before the request; on success handleUserLogin replaces the whole user.
		Dao.getUser().setAccount(account);
		DialogUtils.getInstance().showProgressBar(this, getString(R.string.tip_processing));
		// Reset to 0 so load() and handleUserLogin take the password path even after an earlier
		// social attempt.
		mType = 0;
		load();
		MobclickAgent.onEvent(this, "Sign_In");
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		Intent data = getIntent();
		// Launched with flag "third_login", the screen starts the requested third-party flow at
		// once, with type 1 as the default.
		if (data.hasExtra("flag") && data.getStringExtra("flag").equals("third_login")) {
			mType = data.getIntExtra("type", 1);
			loginThirdAccount();
		}
		Fenlera.getLogAPI().recordLog("sign_in");
	}

	@Override
	protected boolean onBackKeyClicked() {
		onFinish(true);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 10:
			// Result 1 on request 10 means the social flow finished; load() then sends the
			// third-party login for the current mType.
			if (resultCode == 1) {
				if (!NetworkUtils.isNetworkAvailable(this)) {
					setNetwork();
				} else {
					load();
				}
			}
			break;
		case 21:
			// A 16 result from request 21 is passed on as this screen's own success result.
			if (resultCode == 16) {
				setResult(16);
				onFinish(false);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Both helpers are created in initView, so after a normal onCreate both are released here.
		if (mHandler != null) {
			mHandler.onDestory();
		}
		if(mAliLogin != null){
			mAliLogin.onDestory();
		}
		super.onDestroy();
	}

	/**
	 * A valid user is tagged with mType, stored, given a new token and saved, and then the screen
	 * finishes with 16. On failure the password is cleared and the server's message, or a generic
	 * one, is shown.
	 */
	protected void handleUserLogin(String result) {
		User ads = User.getFromJSONString(result);
		if (ads.isValide()) {
			Fenlera.queryUserBuyInfo();
			ads.setType(mType);
			Dao.setUser(ads);
			saveToken();
			Dao.storageUser(result);
			onFinish(false);
		} else {
			mPassword.setText("");
			String error = ads.getMsg();
			error = TextUtils.isEmpty(error) ? getString(R.string.error_login_failed) : error;
			UIUtils.displayToast(getContext(), error);
		}
	}

	@Override
	public void load() {
		int sex;
		ITokenBean bean = null;

		switch (mType) {
			case 0:
				Fenlera.getAPI().login(mHandler, 45000, account, password);
				break;
			case 1:
				bean = WeiboAccessToken.readAccessToken(this);
				// Sex 1 maps to 1; any other value maps to 0.
				sex = bean.getSex() == 1 ? 1 : 0;
				thirdLogin("weibo", bean.getUId(), sex, bean.getName(), bean.getNick());
				break;
			case 2:
				bean = TencentAccessToken.readAccessToken(this, 1);
				sex = bean.getSex() == 1 ? 1 : 0;
				thirdLogin("qq", bean.getUId(), sex, bean.getName(), bean.getNick());
				break;
			// Type 4 sends nothing here; its requests come from loginThirdAccount and onAliLogin.
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.login:
				Fenlera.keyborad(v, false);
				/* 调用登录接口 */
				login();
				break;
			case R.id.bt_title_left:
				this.finish();
				break;
			// Opens registration and closes this screen without setting a result code.
			case R.id.register:
				startActivity(new Intent(this, ActivityRegister.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).putExtra("extra",
								true));
				finish();
				break;
			case R.id.login_weibo:
				mType = 1;
				Fenlera.keyborad(v, false);
				loginThirdAccount();
				break;
			case R.id.login_qq:
				mType = 2;
				Fenlera.keyborad(v, false);
				loginThirdAccount();
				break;
			case R.id.login_zhifubao:
				mType = 4;
				Fenlera.keyborad(v, false);
				loginThirdAccount();
				break;
			// Both fields use the id edit_center, but only mAccount registers this listener, so
			// only an account click enables suggestions.
			case R.id.edit_center:
				mableSuggestion = true;
				break;
			// Both clear icons share this id; their tags decide the action.
			case R.id.ic_right:
				Object tage = v.getTag();
				if (tage != null) {
					onClearViewClicked(tage);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onAliLogin(boolean isSuccess, String data) {
		if(isSuccess){
			//支付宝登录
			String tmp = data.replaceAll("=", ":").replaceAll("&", ",");
			try {
				JSONObject json = new JSONObject(tmp);
				AliFastLogin fastLogin = AliWallet.getAliFastLoginData();
				String temotr = json.getString("auth_code");
				fastLogin.setAuthCode(temotr);
				temotr = json.getString("alipay_user_id");
				fastLogin.setAliPayUserId(temotr);
				fastLogin.setAuthed(true);
				fastLogin.save(this);
				DialogUtils.getInstance().showProgressBar(this, getString(R.string.tip_processing));
				// Tag 0 makes onPostExecute hand the reply to handleUserLogin.
				mHandler.setTage(0);
				Fenlera.getAPI().loginThirdAccount(mHandler, 45000, "zhifubao",fastLogin.getAliPayUserId(), 1, "", "", "login");
			} catch (Exception e) {
				e.printStackTrace();
				DialogUtils.getInstance().cancelProgressBar();
				UIUtils.displayToast(this, R.string.error_login_failed);
			}
			
		}else{
			UIUtils.displayToast(this, R.string.error_login_failed);
		}
	}

	private TextWatcher mAccountTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String value = s.toString();
			boolean valide = TextUtils.isEmpty(value);
			mIsAccountInput = !valide;
			checkEnableLoginButton();
			mAccountClear.setVisibility(valide ? View.INVISIBLE : View.VISIBLE);
			// Suggestions are built only after a click enabled them and when the text ends with
			// "@". The part before the first "@" is passed to String.format with each template, so
			// "bob@" fills every template with "bob".
			if (mableSuggestion && !valide && value.endsWith("@")) {
				value = value.substring(0, value.indexOf("@"));
				for (int i = 0; i < mRawSuggestion.length; i++) {
					mSuggestuin[i] = String.format(mRawSuggestion[i], value);
				}
				// Delayed through mHandler; onPostExecute shows the dropdown and loads the list.
				mHandler.sendEmptyMessageDelayed(ACTION_SHOW_SUGGESTION, DELAY_SHOW_SUGGESION);
			}
		}
	};

	private TextWatcher mPasswordTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String value = s.toString();
			mIsPasswordInput = !TextUtils.isEmpty(value);
			checkEnableLoginButton();
			// Shows the clear icon while a password is present and the help icon when it is empty,
			// matching onClearViewClicked.
			if (mIsPasswordInput) {
				mPasswordClear.setImageResource(R.drawable.new_account_close_button);
			} else {
				mPasswordClear.setImageResource(R.drawable.new_account_problem_button);
			}
		}
	};

	@Override
	public void doInBackground(Message msg) {}

	@Override
	public void onPostExecute(Message msg) {
		// Skipped if a pick cleared mableSuggestion during the delay; otherwise opens the dropdown
		// if it is closed and loads the rebuilt list.
		if(msg.what == ACTION_SHOW_SUGGESTION){
			if (mableSuggestion) {
				if(!mAccount.isPopupShowing()){
					mAccount.showDropDown();
				}
				mAdapter.updateDataSet(mSuggestuin);
			}
		}else{
			// HTTP replies carry "data"; the progress dialog is closed before the reply is routed.
			if(msg.getData().containsKey("data")){
				DialogUtils.getInstance().cancelProgressBar();
				String data = msg.getData().getString("data");
				// A type 4 query reply, when not from the wallet, should hold content.data. A
				// non-empty value starts fast login, and an empty one shows the server message or
				// a generic error; every other reply goes to handleUserLogin.
				if(msg.getData().getInt("tage")==4 && !AliWallet.getAliWalletToken().isFromAliWallet()){
					String error = getAliLogData(data);
					if(TextUtils.isEmpty(error)){
						error = Parser.getMessage(data);
						error = TextUtils.isEmpty(error)?getString(R.string.tip_request_data_failed):error;
						UIUtils.displayToast(getContext(), error);
					}else{
						startAliFastLogin(error);
					}
				}else{
					handleUserLogin(data);
				}
			}
		}
	}
	
	/**
	 * Returns content.data from the reply, or empty text when the JSON fails to parse or either
	 * key is missing.
	 */
	private String getAliLogData(String json){
		String data = "";
		JSONObject obj = null;
		try {
			obj = new JSONObject(json).optJSONObject("content");
			if (obj != null) {
				data = obj.optString("data");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
}
