/*
 * Collects a suggestion and a contact from two text fields and, after local checks, submits them
 * through Fenlera.getAPI().feedBack with mHandler as the callback. feedback() validates the input,
 * shows the progress bar and fires the request. mHandler's onPostExecute cancels that progress bar
 * and clears both fields when the reply parses as a success. The handler is released in onDestroy
 * before the superclass teardown.
 */
package com.fenlera.activity.server;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.dao.Dao;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.Parser;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 【意见反馈】
 *
 */
@SuppressLint("HandlerLeak")
public class ActivityFeedBack extends BaseLoadingActivity implements
		OnClickListener {
	private EditText mSuggestion;
	private EditText mContact;
	private Button mCommit;
	/**
	 * Receives the request result; the "state" value in its message bundle decides between parsing
	 * the reply and showing the retry hint.
	 */
	private HttpHandler mHandler;
	/**
	 * suggestion and contant keep the values read by the latest feedback() call and are
	 * overwritten on each submit attempt.
	 */
	private String suggestion;
	private String contant;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);

		View title_bar = findViewById(R.id.title_bar);
		title_bar.setBackgroundColor(getResources().getColor(
				R.color.title_bar_bg));

		ImageView btn_left = (ImageView) title_bar.findViewById(R.id.icon_left);
		btn_left.setImageResource(R.drawable.bt_back);
		btn_left.setOnClickListener(this);

		ImageView btn_center = (ImageView) title_bar
				.findViewById(R.id.icon_center);
		btn_center.setVisibility(View.GONE);

		ImageView btn_right = (ImageView) title_bar
				.findViewById(R.id.icon_right);
		btn_right.setVisibility(View.GONE);

		TextView textView = (TextView) title_bar
				.findViewById(R.id.txt_center);
		textView.setTextColor(getResources().getColor(R.color.txt_white));
		textView.setText(R.string.title_feed_back);
		textView.setVisibility(View.VISIBLE);

		mSuggestion = (EditText) findViewById(R.id.feed_back_suggestion);
		mContact = (EditText) findViewById(R.id.feed_back_contact);
		mCommit = (Button) findViewById(R.id.commit_btn);
		mCommit.setOnClickListener(this);
		
		// Every state cancels the progress bar; state 0 alone parses the JSON reply, and any
		// other state shows the retry hint.
		mHandler = new HttpHandler(this) {
			@Override
			protected void onPostExecute(Message msg) {
				switch (msg.getData().getInt("state")) {
				case 0:
					Fenlera.cancelProgressbar();
					String json = msg.getData().getString("data");
					if (Parser.isSucceed(json)) {
						mContact.getEditableText().clear();
						mSuggestion.getEditableText().clear();
						UIUtils.displayToast(getContext(),R.string.feed_back_suggerstion_succeed);
					} else {
						UIUtils.displayToast(getContext(), ActivityFeedBack.this.getString(R.string.tip_click_screen_2_retry));
					}
					break;
				default:
					Fenlera.cancelProgressbar();
					UIUtils.displayToast(getContext(),R.string.tip_click_screen_2_retry);
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_left:
			finish();
			break;
		case R.id.commit_btn:
			Fenlera.keyborad(v, false);
			feedback();
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		if(mHandler!=null){
			mHandler.onDestory();
		}
		super.onDestroy();
	}
	
	private void feedback(){
		suggestion = mSuggestion.getText().toString();
		// TextUtils.isEmpty covers null and "", and the length check needs at least 10 characters:
		// a 9-character suggestion shows the too-short toast, and a 10-character one moves on to
		// the contact check.
		if (!TextUtils.isEmpty(suggestion) && suggestion.length()>=10) {
			contant = mContact.getText().toString();
			// An empty contact only shows a toast. A contact that fails UIUtils.isPhone shows a
			// toast and clears the contact field, while the suggestion text is kept.
			if (TextUtils.isEmpty(contant)) {
				UIUtils.displayToast(this,
						R.string.error_feed_back_contanct_is_empty);
			} else if (UIUtils.isPhone(contant)) {
				// The progress bar is shown before the request is sent, and every branch of
				// mHandler cancels it. The user id and name come from Dao.getUser(), and 45000 is
				// passed to feedBack as given.
				Fenlera.showProgressbar(this, getString(R.string.tip_processing));
				Fenlera.getAPI().feedBack(mHandler, 45000, Dao.getUser().getId(), Dao.getUser().getName(), suggestion, contant);
				// The log record and the analytics event fire when the request is sent, before any
				// reply, so they also count submissions that later fail.
				Fenlera.getLogAPI().recordLog(
						"submit_feedbac");
				MobclickAgent.onEvent(getContext(), "YiJianFanKui_TiJiao");
			} else {
				UIUtils.displayToast(this,
						R.string.error_feed_back_contanct_is_invailde);
				mContact.getEditableText().clear();
			}
		} else {
			UIUtils.displayToast(this,
					R.string.error_feed_back_suggestion_is_short);
		}
	}
}
