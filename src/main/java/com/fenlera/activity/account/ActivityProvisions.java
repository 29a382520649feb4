/*
 * Shows the terms screen: onCreate reads the raw provisions resource as UTF-8 into a TextView, and
 * the back button closes the screen. It records whether the wallet flag was set at start, and
 * onResume closes the screen if the flag has turned on since.
 */
package com.fenlera.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.aliwallet.AliWallet;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * @Description :条款
 */
public class ActivityProvisions extends Activity implements View.OnClickListener {
	
	/**
	 * Captured in onCreate so onResume can detect a change after this screen opened.
	 */
	private boolean isFromAliWallet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFromAliWallet = AliWallet.getAliWalletToken().isFromAliWallet();
		setContentView(R.layout.activity_provisions);
		View title = findViewById(R.id.title);
		((TextView)title.findViewById(R.id.tv_title_center)).setText(R.string.title_provisions);
		title.findViewById(R.id.bt_title_left).setOnClickListener(this);
		TextView tv =(TextView)findViewById(R.id.provision_doc);
		StringBuffer sb =new StringBuffer();
		InputStream is =getResources().openRawResource(R.raw.provisions);
		try {
			int size=0;
			// Loops until available() reports a non-zero size, which then sets the buffer size.
			while(size==0){
				size=is.available();
			}
			byte[] b =new byte[size];
			while(is.read(b)>0){
				sb.append(new String(b,"UTF-8"));
			}
			is.close();
			tv.setText(sb.toString());
		} catch (IOException e) {
			
		}
	}
	
	
	@Override
	protected void onResume() {
		// Only a flag that went from off to on closes the screen.
		if(!isFromAliWallet){
			if(AliWallet.getAliWalletToken().isFromAliWallet()){
				finish();
			}
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_left:
			finish();
			break;
		}
	}
}
