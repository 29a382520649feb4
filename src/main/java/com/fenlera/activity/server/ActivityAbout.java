/*
 * Builds a static about screen: a title bar whose left button closes the page, a version line,
 * body text read from a raw resource, and four label/value rows filled from two parallel string
 * arrays. Tapping the item_0 row either reports that a stored Weibo token is still valid or starts
 * a Social.login flow. onActivityResult filters on the same value 10 that is passed to that login
 * call.
 */
package com.fenlera.activity.server;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.dao.Dao;
import com.lib.social.Social;
import com.lib.social.weibo.WeiboAccessToken;
import com.tool.util.DeviceInfoUtils;
import com.tool.util.UIUtils;

/**
 * 关于页面
 */
public class ActivityAbout extends BaseLoadingActivity implements OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		//TITLE
		View titleBar=findViewById(R.id.title_bar);
		((TextView)titleBar.findViewById(R.id.tv_title_center)).setText(R.string.title_about);
		titleBar.findViewById(R.id.bt_title_left).setOnClickListener(this);
		
		//VERSION
		TextView about_version=(TextView)findViewById(R.id.about_version);
		// The text is about_app followed by " V" and the version name, so a version name of 1.2
		// shows the about_app text followed by " V1.2".
		about_version.setText(new StringBuilder(getString(R.string.about_app)).append(" V").append(DeviceInfoUtils.getVersionName(ActivityAbout.this)).toString());
		TextView about_context=(TextView)findViewById(R.id.about_context);
		about_context.setText(Dao.readRawString(ActivityAbout.this, R.raw.about));
		// The about_left and about_right arrays are read in step with these four row ids, so each
		// array needs at least four entries or the loop throws ArrayIndexOutOfBoundsException.
		int[] ids={R.id.item_1,R.id.item_2,R.id.item_3,R.id.item_4};
		String[] lefts=getResources().getStringArray(R.array.about_left);
		String[] rights=getResources().getStringArray(R.array.about_right);
		int color=getResources().getColor(R.color.txt_about);
		for(int i=0;i<ids.length;i++){
			View view=findViewById(ids[i]);
			TextView left=(TextView)view.findViewById(R.id.txt_left);
			left.setText(lefts[i]);
			TextView right=(TextView)view.findViewById(R.id.txt_center);
			right.setTextColor(color);
			// Row index 1 gets an "@" prefix and no auto-link mask; rows 0, 2 and 3 turn web URLs
			// and phone numbers in their value into links.
			if(i==1)
				right.setText(new StringBuilder("@").append(rights[i]));
			else{
				// The mask is set before setText because TextView applies auto-linking when text
				// is set; setting it afterwards would leave the current text unlinked.
				right.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
				right.setText(rights[i]);	}
		}
		findViewById(R.id.item_0).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==10){
			switch (resultCode) {
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_left:
			finish();
			break;
		case R.id.item_0:
			// A valid stored token means no login is needed, so only a toast is shown; otherwise
			// login gets the first entry of the app key, secret key and redirect arrays.
			WeiboAccessToken token = WeiboAccessToken.readAccessToken(ActivityAbout.this);
        	if (token.isSessionValid()) {
        		UIUtils.displayToast(this, R.string.tip_weibo_has_attention);
        	} else {
        		Social.login(ActivityAbout.this,
        				0,
        				getResources().getStringArray(R.array.third_app_key)[0],
    					getResources().getStringArray(R.array.third_app_screct_key)[0],
    					getResources().getStringArray(R.array.third_app_redirect)[0],
    					10,
						1,
						2,
						R.drawable.bt_back);
        	}
			break;
		}
	}
}
