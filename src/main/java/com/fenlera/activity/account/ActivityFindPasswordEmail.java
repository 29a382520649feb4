/*
 * Sends a password-reset e-mail to the address passed in the "data" extra as soon as the screen
 * opens. If the extra is empty or not an e-mail address, the screen finishes at once without a
 * layout. onPostExecute records whether the send succeeded. The Next button then opens a mail site
 * built from the address's domain, or else shows a toast and sends again.
 */
package com.fenlera.activity.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.http.Paraser;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.util.StringUtils;
import com.tool.util.UIUtils;

public class ActivityFindPasswordEmail extends BaseLoadingActivity implements View.OnClickListener, OnHttpCallbackListener {
	private String mEmail;
	private HttpHandler mHandler;
	/**
	 * Set from every server reply, so the most recent reply decides what Next does.
	 */
	private boolean mSendSucceed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEmail = getIntent().getStringExtra("data");
		if (TextUtils.isEmpty(mEmail) || !StringUtils.isEmail(mEmail)) {
			Log.d("sampleshop", "e-mail must be not null or empty!");
			finish();
		} else {
			mSendSucceed = false;
			setContentView(R.layout.activity_find_password_by_email);
			View layout = findViewById(R.id.title);
			((TextView) layout.findViewById(R.id.tv_title_center)).setText(R.string.title_find_password);
			layout.findViewById(R.id.bt_title_left).setOnClickListener(this);
			findViewById(R.id.next_step).setOnClickListener(this);
			mHandler = new HttpHandler(this, this);
			sendRestPasswordEmail();
		}
	}

	@Override
	protected void onDestroy() {
		if (mHandler != null)
			mHandler.onDestory();
		super.onDestroy();
	}

	private void sendRestPasswordEmail() {
		Fenlera.getAPI().findPasswordByEmail(mHandler, 45000, mEmail);
	}

	private void checkAndJumpEmail() {
		if (mSendSucceed) {
			String url = "http://mail." + mEmail.substring(mEmail.indexOf("@") + 1) + "/";
			startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
			// Result code 32 is set before finishing. That is the same value ActivityFindPassword
			// checks for alongside request 52.
			setResult(32);
			finish();
		} else {
			UIUtils.displayToast(this, R.string.tip_send_email_is_proccess);
			sendRestPasswordEmail();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step:
			checkAndJumpEmail();
			break;
		case R.id.bt_title_left:
			finish();
			break;
		}
	}

	@Override
	public void doInBackground(Message msg) {
	}

	@Override
	public void onPostExecute(Message msg) {
		Bundle data = msg.getData();
		if (null != data) {
			String json = data.getString("data");
			mSendSucceed = Paraser.isSucceed(json);
			if (!mSendSucceed) {
				// If the server sends no message, the local failure string is shown.
				String error = Paraser.getMessage(json);
				if(TextUtils.isEmpty(error))
					error = getString(R.string.tip_send_email_failed);
				UIUtils.displayToast(this, error);
			}
		}
	}
}
