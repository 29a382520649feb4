/*
 * Lets the user turn pushes on or off and pick one of three push categories, and stores both
 * choices in preferences. onResume reads the saved switch (default true) and type (default 2),
 * then redraws the selection icons. Clicks change the fields and redraw, and onDestroy writes both
 * back, so the stored values change only when the activity is destroyed. The ids array ties rows
 * to state: the first two rows form the switch and the last three choose the type.
 */
package com.fenlera.activity.server;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.global.PreferencesTool;
import com.umeng.analytics.MobclickAgent;

/**
 * 推送设置-[通用布局]
 */
public class ActivitySettingPush extends BaseLoadingActivity implements OnClickListener{
	/**
	 * The initial 0 is replaced in onResume by the stored type, or by 2 if none is stored.
	 */
	private int mPushType=0;//0:女装 ; 1:男装 ; 2:全部
	private boolean mPushOn=true;
	/**
	 * Order matters: indexes 0 and 1 are the switch rows, and indexes 2 to 4 are the type rows
	 * matched as mPushType+2. The settings_push array needs one label per id, in the same order.
	 */
	private final int[] ids={
			R.id.push_off,
			R.id.push_on,
			R.id.push_fmale,
			R.id.push_male,
			R.id.push_all
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		mPushOn=PreferencesTool.getBoolean(this, "sp_setting_push", true);
		mPushType=PreferencesTool.getInt(this, "sp_setting_push_type", 2);
		onPushSwitchChanged();
	}
	@Override
	protected void onDestroy() {
		PreferencesTool.setBoolean(this, "sp_setting_push", mPushOn);
		PreferencesTool.setInt(this, "sp_setting_push_type", mPushType);
		super.onDestroy();
	}
	
	private void initView(){
		setContentView(R.layout.activity_setting_push);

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
		textView.setText(R.string.title_setting_push);
		textView.setVisibility(View.VISIBLE);
		
		View view;
		TextView text;
		String[] arrays=getResources().getStringArray(R.array.settings_push);
		for(int i=0;i<ids.length;i++){
			view=findViewById(ids[i]);
			text=(TextView)view.findViewById(R.id.txt_left);
			text.setText(arrays[i]);
			view.setOnClickListener(this);
			view.setBackgroundColor(Color.WHITE);
			((ImageView)view.findViewById(R.id.icon_right)).setImageResource(R.drawable.new_background_select_button);
		}
		
	}
	private void onPushSwitchChanged(){
		//push 开关
		findViewById(ids[0]).findViewById(R.id.icon_right).setSelected(mPushOn);
		findViewById(ids[1]).findViewById(R.id.icon_right).setSelected(!mPushOn);
		//推送类型
		onPushTypeChanged();
	}
	private void onPushTypeChanged(){
		View view;
		boolean selected;
		for(int i=2;i<ids.length;i++){
			view=findViewById(ids[i]);
			// Maps the type to a row: type 1 gives index 3, the push_male row. When pushes are
			// off, no type row is selected and all type rows are disabled, so they deliver no
			// clicks.
			selected= (i==(mPushType+2)) && mPushOn;//开关为关闭时，一律设置为false
			view.findViewById(R.id.icon_right).setSelected(selected);
			view.setEnabled(mPushOn);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.push_off:
			// Clicking the first row sets mPushOn to true, which matches that row's selected state
			// in onPushSwitchChanged. Both switch clicks also redraw the type rows.
			mPushOn=true;
			onPushSwitchChanged();
			MobclickAgent.onEvent(ActivitySettingPush.this, "Bag_Settlement");
			Fenlera.getLogAPI().recordLog("Push_Off");
			break;
		case R.id.push_on:
			mPushOn=false;
			onPushSwitchChanged();
			MobclickAgent.onEvent(ActivitySettingPush.this, "Push_On");
			Fenlera.getLogAPI().recordLog("push_open");
			break;
		case R.id.push_fmale:
			// Type clicks redraw only the type rows and leave the switch state unchanged.
			mPushType=0;
			onPushTypeChanged();
			break;
		case R.id.push_male:
			mPushType=1;
			onPushTypeChanged();
			break;
		case R.id.push_all:
			mPushType=2;
			onPushTypeChanged();
			break;
		case R.id.icon_left:
			finish();
			break;
		}
	}
}
