/*
 * Finishes registration. It takes the phone number and SMS code from the "data" and "extra" intent
 * extras, collects a password and a sex choice, and sends them to the register API. onCreate
 * builds the screen only when both extras are present. When the reply parses to a valid User, the
 * user is stored and a token built from the account and password is saved in several places. The
 * activity then finishes with result 32, the success code ActivityRegister also checks for.
 */
package com.fenlera.activity.account;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.giftcard.ActivityResetPassword;
import com.fenlera.dao.Dao;
import com.fenlera.global.DialogUtils;
import com.lib.api.bean.User;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.cfg.Config;
import com.tool.util.UIUtils;

public class ActivityRegisterComplete extends BaseLoadingActivity implements View.OnClickListener, OnHttpCallbackListener {

	private String mAccount;
	private String mSmsCode;
    /**
     * Holds the password last sent to register, so saveToken can use it once the reply arrives.
     */
    private String mPswd;
    private EditText mPassword;
    private View mPasswordClear, mNextButton;
    private HttpHandler mHandler;
    private boolean mIsPasswordInput;
	/**
	 * 1 for male and 0 for female, as set by the radio group. It stays 0 if neither button is
	 * checked.
	 */
	private int mSex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAccount = getIntent().getStringExtra("data");
		mSmsCode = getIntent().getStringExtra("extra");
		// The register call needs both extras. If either is missing, only a debug log is written
		// and no layout is set.
		if (TextUtils.isEmpty(mAccount) || TextUtils.isEmpty(mSmsCode)) {
			Log.d("demoapp", "account must be not empty or null!");
		} else {
			setContentView(R.layout.activity_register_compelete);

			View title = findViewById(R.id.title);
			((TextView) title.findViewById(R.id.tv_title_center)).setText(R.string.title_register_compelete);
			title.findViewById(R.id.bt_title_left).setOnClickListener(this);

			initPassword(findViewById(R.id.layout_password));

			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.layout_sex);
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
						case R.id.sex_male:
							mSex = 1;
							break;
						case R.id.sex_female:
							mSex = 0;
							break;
						default:
							break;
					}
				}
			});
			// Switches the field between masked and plain text as the box is toggled. Until the
			// first toggle, the field keeps the input type the layout gives it.
			CheckBox showCb = (CheckBox) findViewById(R.id.show_password);
			showCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else {
						mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					}
				}
			});

			mNextButton = findViewById(R.id.complete_reigster);
			mNextButton.setOnClickListener(this);
			mSex = 0;
			mHandler = new HttpHandler(this, this);
			mIsPasswordInput = false;
			checkEnableNextButton();
		}
	}

	@Override
	protected void onDestroy() {
		if (mHandler != null) {
			mHandler.onDestory();
		}
		super.onDestroy();
	}

	/**
	 * Sets up the password row: at most 20 characters, a clear icon shown only while there is
	 * text, and a watcher that updates the button on each change.
	 */
	private void initPassword(View v) {
		TextView tv = (TextView) v.findViewById(R.id.txt_left);
		tv.setText(R.string.set_password);

		mPassword = (EditText) v.findViewById(R.id.edit_center);
		InputFilter[] filters = { new InputFilter.LengthFilter(20) };
		mPassword.setFilters(filters);
		mPassword.setHint(R.string.hint_reset_password);

		mPasswordClear = v.findViewById(R.id.ic_right);
		mPasswordClear.setOnClickListener(this);
		mPasswordClear.setVisibility(View.INVISIBLE);
		mPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// s already holds the new text in onTextChanged, so checking it here gives the
				// same result as checking it after the change.
				String password = s.toString();
				mIsPasswordInput = !TextUtils.isEmpty(password);
				mPasswordClear.setVisibility(mIsPasswordInput ? View.VISIBLE : View.INVISIBLE);
				checkEnableNextButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Checks in order that the password is non-empty, has at least 6 characters, and passes
	 * ActivityResetPassword.isPasswrodValide. Each failure shows its own toast and stops. Only a
	 * passing password is kept in mPswd and sent with the account, sex and SMS code.
	 */
	private void checkAndRegister() {
        String pswd = mPassword.getText().toString();
		if (TextUtils.isEmpty(pswd)) {
			UIUtils.displayToast(this, R.string.tip_input_password_frist);
		} else if (pswd.length() < 6) {
			UIUtils.displayToast(this, R.string.error_login_password_is_invalide);
		} else if (!ActivityResetPassword.isPasswrodValide(pswd)) {
			UIUtils.displayToast(this, R.string.error_login_password_is_not_valide);
		} else {
			mPswd = pswd;
			DialogUtils.getInstance().showProgressBar(this, R.string.tip_data_is_loading);
			Fenlera.getAPI().register(mHandler, 45000, mAccount, pswd, mSex, mSmsCode, 1);
		}
	}

	/**
	 * Encrypts "account|password" with Dao.encrypt into a token, for example from "user|pass". It
	 * then clears the buy info and stores the token on the user, in the API client and under
	 * "sp_user_token". An exception at any step is only printed, and the steps after it are
	 * skipped.
	 */
	private void saveToken() {
        String token = null;
        try {
            token = Dao.encrypt(mAccount + "|" + mPswd);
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
     * The button is enabled and selected only while the password field has text. The null check
     * covers calls made before mNextButton is assigned.
     */
    private void checkEnableNextButton() {
		if (mNextButton != null) {
			mNextButton.setEnabled(mIsPasswordInput);
			mNextButton.setSelected(mIsPasswordInput);
		}
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_title_left:
            finish();
            break;
        // Only the password clear icon uses this id on this screen.
        case R.id.ic_right:
            String pwdText = mPassword.getText().toString();
            if (!TextUtils.isEmpty(pwdText)) {
                mPassword.setText("");
                mPasswordClear.setVisibility(View.INVISIBLE);
            }
            break;
        case R.id.complete_reigster:
            checkAndRegister();
            break;
        default:
            break;
        }
    }

	@Override
	public void doInBackground(Message msg) {
	}

	/**
	 * Register is the only request here, so every reply is parsed as a User from the "data"
	 * string.
	 */
	@Override
	public void onPostExecute(Message msg) {
		Bundle bundle = msg.getData();
		if (bundle != null) {
			DialogUtils.getInstance().cancelProgressBar();
			String data = bundle.getString("data");
			User user = User.getFromJSONString(data);
			if (user.isValide()) {
				user.setType(0); // 用户登录类型
				// setUser must come before saveToken, because saveToken writes the token onto
				// Dao.getUser().
				Dao.setUser(user);
                saveToken();
				Dao.storageUser(data); // 缓存用户信息
				this.setResult(32);
				finish();
			} else {
				// Prefers the server's message and falls back to the generic login-failed text.
				// The screen stays open so the user can try again.
				String text = user.getMsg();
				if (TextUtils.isEmpty(text)) {
					text = getString(R.string.error_login_failed);
				}
				UIUtils.displayToast(getContext(), text);
			}
		}
	}
}
