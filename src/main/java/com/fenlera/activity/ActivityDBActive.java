/*
 * Opens from a link URI whose first two path segments are an invite code and a screen title, and
 * shows an HTML description plus login and register button labels taken from the "desc",
 * "loginbtn" and "regbtn" query parameters. The "ch" channel and the "expire" time (parsed as
 * yyyyMMddHHmm) are handed to the API object and written to the "sp_config" preferences. Login and
 * register both start for result with request code 21. Only a result code of 16 sends the user on
 * to ActivityMain.
 */
package com.fenlera.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.account.ActivityRegister;
import com.tool.Log;
import com.tool.ui.view.ScrollTextView;

import java.util.List;

public class ActivityDBActive extends BaseLoadingActivity implements View.OnClickListener{

	private String inviteCode;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		// init reads path segment 1, so a URI with fewer than two segments closes the screen
		// instead of being shown.
		if (uri == null || uri.getPathSegments().size() < 2) {
			finish();
		} else {
			init(uri);
		}
	}
	
	/**
	 * Slides the view left by one full parent width over 500 ms, speeding up as it goes.
	 */
	protected Animation outToLeftAnimation() {
		TranslateAnimation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}
	
	private void init(Uri uri) {
		setContentView(R.layout.activity_db_active);
		View layout = findViewById(R.id.title);
		TextView tv = (TextView) layout.findViewById(R.id.tv_title_center);
		
		layout.findViewById(R.id.bt_title_left).setOnClickListener(this);
		
		// 路径第一段为邀请码，第二段为标题
		List<String> path = uri.getPathSegments();
		// Kept in a field because it is only used later, when the register button passes it on.
		inviteCode = path.get(0);
		String text = path.get(1);
		tv.setText(text);
		ScrollTextView stv = (ScrollTextView) findViewById(R.id.txt_db_active);
		String desc = uri.getQueryParameter("desc");
		// A missing desc parameter is shown as empty text.
		stv.setText(Html.fromHtml(desc == null ? "" : desc));
		
		Button bt = (Button) findViewById(R.id.bt_login);
		text = uri.getQueryParameter("loginbtn");
		bt.setText(text);
		bt.setOnClickListener(this);
		
		bt = (Button) findViewById(R.id.bt_register);
		text = uri.getQueryParameter("regbtn");
		bt.setText(text);
		bt.setOnClickListener(this);
		
		// Stays 0 when the expire parameter is absent or empty.
		long expire = 0;
		text = uri.getQueryParameter("expire");
		if(!TextUtils.isEmpty(text))expire = Fenlera.toDate(text, "yyyyMMddHHmm");
		
		text = uri.getQueryParameter("ch");
		if(!TextUtils.isEmpty(text)){
			Fenlera.getAPI().setChannel(text,expire);
		}

		// Runs whether or not "ch" was present, so the stored channel is whatever
		// getQueryParameter returned, together with the expire value.
		SharedPreferences.Editor editor = Fenlera.getContext().getSharedPreferences("sp_config", MODE_PRIVATE).edit();
		editor.putString("sp_db_channel", text);
		editor.putLong("sp_db_expries_in", expire);
		editor.commit();
		
		Log.d("txt", "expire = "+expire);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request or result code leaves this screen open.
		if(requestCode==21&&resultCode == 16){
			Intent i = new Intent(this,ActivityMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}
		
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_left:
			finish();
			break;
		case R.id.bt_login:
			Intent login = new Intent(this,ActivityLogin.class);
			startActivityForResult(login, 21);
			
			break;
		case R.id.bt_register:
			Intent register =new Intent(this,ActivityRegister.class);
			register.putExtra("data", inviteCode);
			startActivityForResult(register, 21);
			break;
		default:
			break;
		}
		
	}

}
