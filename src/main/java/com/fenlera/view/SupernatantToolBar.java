/*
 * Floating toolbar with three buttons, each opening an activity; by default these are the user
 * center, favorites and cart. One click listener handles all three: it applies the optional login
 * requirement, logs an analytics event with the button's caller string and starts a cached Intent
 * for that button. Setters change targets, icons, visibility and login checks. updateForAction_3
 * refreshes the cart count badge from Dao.
 */
package com.fenlera.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.ActivityFavorite;
import com.fenlera.activity.ActivityUserCenter;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.trade.ActivityCars;
import com.fenlera.dao.Dao;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("HandlerLeak")
public class SupernatantToolBar extends LinearLayout {

	private RelativeLayout action_1;
	private ImageView action_1_icon;
	private RelativeLayout action_2;
	private ImageView action_2_icon;
	private TextView action_2_num;
	private LinearLayout action_3;
	private ImageView action_3_icon;
	private TextView action_3_num;
	@SuppressWarnings("unused")
	private TextView action_3_time;
	private ImageView line_1;
	private ImageView line_2;
	/**
	 * Default targets, set in init and read only while the matching intent is still null at click
	 * time.
	 */
	private Class<?> class1;
	private Class<?> class2;
	private Class<?> class3;
	private String mCaller1, mCaller2, mCaller3;
	/**
	 * Each intent is built on the first click and then reused, or supplied through setIntentN;
	 * once it is non-null, a class given to setForwardForAction_N is no longer read.
	 */
	private Intent intent1 = null;
	private Intent intent2 = null;
	private Intent intent3 = null;
	/**
	 * When true, a click by a logged-out user opens ActivityLogin instead and skips both the event
	 * and the target.
	 */
	private boolean checkLogin1 = false;
	private boolean checkLogin2 = false;
	private boolean checkLogin3 = false;

	private Context ctx;
	private ViewGroup layout;

	public SupernatantToolBar(Context context) {

		super(context);
		ctx = context;
		init();
	}

	public SupernatantToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		init();
	}

	public void setCaller1(String caller) {
		mCaller1 = caller;
	}

	public void setCaller2(String caller) {
		mCaller2 = caller;
	}

	public void setCaller3(String caller) {
		mCaller3 = caller;
	}

	private void init() {

		class1 = ActivityUserCenter.class;
		class2 = ActivityFavorite.class;
		class3 = ActivityCars.class;

		layout = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.supernatant_tool_bar, null);
		// 绑定控件
		action_1 = (RelativeLayout) layout.findViewById(R.id.action_1);
		action_2 = (RelativeLayout) layout.findViewById(R.id.action_2);
		action_3 = (LinearLayout) layout.findViewById(R.id.action_3);
		line_1 = (ImageView) layout.findViewById(R.id.line_1);
		line_2 = (ImageView) layout.findViewById(R.id.line_2);
		// clickListener is a field initializer, which runs before the constructor body, so it is
		// already set when init attaches it.
		action_1.setOnClickListener(clickListener);
		action_2.setOnClickListener(clickListener);
		action_3.setOnClickListener(clickListener);

		action_1_icon = (ImageView) layout.findViewById(R.id.action_1_icon);
		action_2_icon = (ImageView) layout.findViewById(R.id.action_2_icon);
		action_3_icon = (ImageView) layout.findViewById(R.id.action_3_icon);
		action_2_num = (TextView) layout.findViewById(R.id.action_2_num);
		action_3_num = (TextView) layout.findViewById(R.id.action_3_num);
		action_3_time = (TextView) layout.findViewById(R.id.action_3_time);
		// Reads the cart count during construction; call it again after the cart changes to
		// refresh the badge.
		updateForAction_3();
		addView(layout);
	}

	// 点击事件监听器
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons are told apart by view id, and all three branches follow the same order:
			// login check, analytics event, then target.
			switch (v.getId()) {
			case R.id.action_1:
				if (checkLogin1 && !Dao.getUser().isLogin()) {
					ctx.startActivity(new Intent(ctx, ActivityLogin.class));
					return;
				}
				MobclickAgent.onEvent(getContext(), mCaller1);
				if (intent1 == null)
					intent1 = new Intent(ctx, class1);
				ctx.startActivity(intent1);
				break;
			case R.id.action_2:
				if (checkLogin2 && !Dao.getUser().isLogin()) {
					ctx.startActivity(new Intent(ctx, ActivityLogin.class));
					return;
				}
				MobclickAgent.onEvent(getContext(), mCaller2);
				if (intent2 == null)
					intent2 = new Intent(ctx, class2);
				ctx.startActivity(intent2);
				break;
			case R.id.action_3:
				if (checkLogin3 && !Dao.getUser().isLogin()) {
					ctx.startActivity(new Intent(ctx, ActivityLogin.class));
					return;
				}
				MobclickAgent.onEvent(getContext(), mCaller3);
				if (intent3 == null)
					intent3 = new Intent(ctx, class3);
				ctx.startActivity(intent3);
				break;
			}
		}
	};

	public void updateForAction_3() {
		int count = Dao.getUserBuyInfo().getCartCount();
		action_3_num.setText(count + "");
		// Counts below 1 hide the badge: 0 gives GONE, while 3 shows "3".
		action_3_num.setVisibility(1 > count ? View.GONE : View.VISIBLE);
	}

	/**
	 * line_1 follows action 1's visibility in both directions.
	 */
	public void setVisibilityForAction_1(int visibility) {
		action_1.setVisibility(visibility);
		line_1.setVisibility(visibility);

	}

	public void setVisibilityForAction_2(int visibility) {
		action_2.setVisibility(visibility);
		// line_2 is shared with action 3 and is changed here only for GONE, so showing action 2
		// again leaves the divider as it was.
		if (View.GONE == visibility) {
			line_2.setVisibility(visibility);
		}
	}

	public void setVisibilityForAction_3(int visibility) {
		action_3.setVisibility(visibility);
		// Sets line_2 for any visibility, so this call can show a divider that
		// setVisibilityForAction_2 hid.
		line_2.setVisibility(visibility);

	}

	public void setForwardForAction_1(Class<?> cls) {
		this.class1 = cls;
	}

	public void setForwardForAction_2(Class<?> cls) {
		this.class2 = cls;
	}

	public void setForwardForAction_3(Class<?> cls) {
		this.class3 = cls;
	}

	public void setBackgroundForAction_1(int icon) {
		action_1_icon.setImageResource(icon);

	}

	public void setBackgroundForAction_2(int icon) {
		action_2_icon.setImageResource(icon);

	}

	public void setBackgroundForAction_3(int icon) {
		action_3_icon.setImageResource(icon);

	}

	/**
	 * 设置Intent,当指定了Intent时，则ToolBar的跳转无效
	 * 
	 * @param intent1
	 */
	public void setIntent1(Intent intent1) {
		this.intent1 = intent1;
	}

	public void setIntent2(Intent intent2) {
		this.intent2 = intent2;
	}

	public void setIntent3(Intent intent3) {
		this.intent3 = intent3;
	}

	/**
	 * 设置第一个按钮是否需要先登录
	 * 
	 * @param checkLogin1
	 */
	public void setCheckLogin1(boolean checkLogin1) {
		this.checkLogin1 = checkLogin1;
	}

	public void setCheckLogin2(boolean checkLogin2) {
		this.checkLogin2 = checkLogin2;
	}

	public void setCheckLogin3(boolean checkLogin3) {
		this.checkLogin3 = checkLogin3;
	}

}
