/*
 * Lets the user pick a coupon for an order and returns the choice to the caller with result code
 * 16. The coupon can come from a list, which grows when a coupon number is activated, or be a
 * typed coupon code. The incoming Intent supplies the applied coupon, the list and a required id,
 * and that same Intent is reused as the result. Activation goes through mHandler: doInBackground
 * parses the reply into mCouponList, and onPostExecute, which must run after it, shows the new
 * list or an error. Type 2 marks an entered code, and every other type is treated as a list
 * coupon.
 */
package com.fenlera.activity.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.adapter.AdapterUseCoupon;
import com.fenlera.dao.Dao;
import com.fenlera.http.Paraser;
import com.lib.api.bean.Coupon;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.util.StringUtils;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ActivityUseCopons extends BaseLoadingActivity implements View.OnClickListener,
		AdapterUseCoupon.OnCouponSelectedListener, OnHttpCallbackListener {
	
	/**
	 * Tag set on mHandler before the activation request and read back from the reply Bundle under
	 * "tage", so both callbacks know which request answered.
	 */
	private static final int TAGE_ACTIVE_COUPON_TICKET = 10;
	
	private ListView mLayoutCouponTicket;
	private EditText mCouponTicket;
	private View mCode;
	private View mTicket;
	private View mLayoutCouponCode;
	/**
	 * True while the coupon list tab is shown and false on the code tab; the shared confirm button
	 * reads it to choose between activating and using a code.
	 */
	private boolean mIsCouponTicket = true;
	private EditText mCouponCode;
	/**
	 * Coupon already applied to the order, taken from the "data" extra; it may be null. Its type
	 * and selected flag decide how the code tab starts and whether confirm cancels it.
	 */
	private Coupon mCoupon;
	
	private AdapterUseCoupon adapter;
	/** 激活券后解析出的券列表 */
	private List<Coupon> mCouponList;
	private HttpHandler mHandler;
	/** 商品编号 */
	private String mShopDetailIds;
	private Button mCouponCodeButton;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The caller's Intent doubles as the result Intent, so later setResult calls add their
		// extras to it.
		Intent date = getIntent();
		List<Coupon> coupons = null;
		if (date.hasExtra("data"))
			mCoupon = (Coupon) date.getSerializableExtra("data");
		
		if (date.hasExtra("extra")) {
			coupons = (List<Coupon>) date.getSerializableExtra("extra");
		}
		mShopDetailIds = date.getStringExtra("id");
		// Without an id the activity closes before any view or mHandler exists, which is why
		// onDestroy checks mHandler for null.
		if (TextUtils.isEmpty(mShopDetailIds)) {
			finish();
		}
		else {
			initView(coupons);
			if (mCoupon != null) {
				mIsCouponTicket = mCoupon.getType() != 2;
			}
			else {
				mIsCouponTicket = true;
			}
			if (mIsCouponTicket == false) {
				onCouponTypeChanaged(mIsCouponTicket);
			}
			mHandler = new HttpHandler(this, this);
			// Marks only the list entry whose id equals the applied coupon's id. For example,
			// applied id "A" over ids "A" and "B" selects "A" and clears "B". This is skipped when
			// the applied coupon is an entered code.
			if (coupons != null && mCoupon != null && mCoupon.getType() != 2) {
				for (Coupon cp : coupons) {
					cp.setSelected(cp.getId().equals(mCoupon.getId()));

				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mHandler != null) {
			mHandler.onDestory();
		}
		super.onDestroy();
	}
	
	@Override
	protected boolean onBackKeyClicked() {
		// If an entered code is applied, it is written to the result before the base class handles
		// back.
		checkUnuseCouponCode();
		return super.onBackKeyClicked();
	}
	
	private void initView(List<Coupon> coupons) {
		setContentView(R.layout.activity_use_coupons);
		View title = findViewById(R.id.title);
		((TextView) title.findViewById(R.id.tv_title_center)).setText(R.string.coupon_choose);
		
		title.findViewById(R.id.bt_title_left).setOnClickListener(this);
		mTicket = findViewById(R.id.tab_coupon_ticket);
		mTicket.setOnClickListener(this);
		mTicket.setSelected(true);
		
		mLayoutCouponCode = findViewById(R.id.layout_coupon_codet_root);
		mCode = findViewById(R.id.tab_coupon_code);
		mCode.setOnClickListener(this);
		
		// 初始化最上面的列表控件
		ListView list = (ListView) findViewById(R.id.list_view);
		// The input row and its confirm button sit in a list header, so they scroll with the
		// coupons and hide together with the list tab.
		View content = LayoutInflater.from(this).inflate(R.layout.layout_input_coupon_ticket_and_code, null);
		content.findViewById(R.id.comfirm).setOnClickListener(this);
		mCouponTicket = (EditText) content.findViewById(R.id.input_coupon);
		mCouponTicket.setHint(R.string.tip_input_coupon_ticket_frist);
		list.addHeaderView(content);
		mLayoutCouponTicket = list;
		
		TextView tv = new TextView(this);
		ListView.LayoutParams param = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
				ListView.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(param);
		tv.setTextColor(getResources().getColor(R.color.new_text_normal));
		tv.setTextSize(12);
		tv.setText(R.string.tip_use_coupon_ticket_code);
		list.addFooterView(tv);
		
		adapter = new AdapterUseCoupon(this, true);
		adapter.setOnCouponSelectedListener(this);
		adapter.setDataSet(coupons);
		list.setAdapter(adapter);
		
		// 输入券码使用的界面
		View layout_coupon_code = findViewById(R.id.layout_coupon_code);
		mCouponCode = (EditText) layout_coupon_code.findViewById(R.id.input_coupon);
		mCouponCode.setHint(R.string.tip_input_coupon_code_frist);
		mCouponCodeButton = (Button) layout_coupon_code.findViewById(R.id.comfirm);
		mCouponCodeButton.setOnClickListener(this);
		// An applied type-2 coupon opens on the code tab with its name shown read-only and the
		// button offering to cancel it. Otherwise the code field is editable and the list tab is
		// shown.
		if (mCoupon != null && mCoupon.getType() == 2) {
			mCouponCode.setText(mCoupon.getName());
			mCouponCodeButton.setText(R.string.useless);
			mCouponCode.setEnabled(false);
			onCouponTypeChanaged(false);
		}
		else {
			mCouponCodeButton.setText(R.string.use);
			mCouponCode.setEnabled(true);
			onCouponTypeChanaged(true);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
			// 券
			case R.id.tab_coupon_ticket :
				onCouponTypeChanaged(true);
				break;
			// 券码
			case R.id.tab_coupon_code :
				onCouponTypeChanaged(false);
				break;
			// Both confirm buttons share this id. An applied, selected code is cancelled first;
			// otherwise the visible tab decides whether the input is activated or used as a code.
			case R.id.comfirm :
				if (mCoupon != null && mCoupon.isSelected() && mCoupon.getType() == 2) {
					// Cancelling clears the selected flag and reopens the field. The deselected
					// coupon is then put into the result so the caller receives the change.
					mCoupon.setSelected(false);
					mCouponCode.setText("");
					mCouponCodeButton.setText(R.string.use);
					mCouponCode.setEnabled(true);
					checkUnuseCouponCode();
				}
				else if (mIsCouponTicket) {
					activeCouponTicket();
				}
				else {
					useCouponCode();
				}
				break;
			case R.id.bt_title_left :
				finish();
				break;
		}
	}
	
	/**
	 * 检测是否可以取消使用券码
	 */
	private void checkUnuseCouponCode() {
		// Only applied codes are written to the result; for list coupons the result is left as it
		// was.
		if (mCoupon != null && mCoupon.getType() == 2) {
			Intent intent = getIntent();
			intent.putExtra("data", mCoupon);
			setResult(16, intent);
		}
	}
	
	/**
	 * 切换券和券码的标签及界面
	 */
	private void onCouponTypeChanaged(boolean isCouponTicket) {
		mIsCouponTicket = isCouponTicket;
		mTicket.setSelected(isCouponTicket);
		mCode.setSelected(!isCouponTicket);
		mLayoutCouponTicket.setVisibility(isCouponTicket ? View.VISIBLE : View.GONE);
		mLayoutCouponCode.setVisibility(isCouponTicket ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * 激活用户输入的券
	 */
	private void activeCouponTicket() {
		String couponId = mCouponTicket.getText().toString();
		if (TextUtils.isEmpty(couponId)) {
			UIUtils.displayToast(this, R.string.tip_input_coupon_ticket_frist);
		}
		else if (StringUtils.isNumberOrEnglish(couponId)) {
			// 显示进度条
			Fenlera.showProgressbar(this, getString(R.string.tip_data_is_loading));
			// The tag must be set before the request so that the reply carries
			// TAGE_ACTIVE_COUPON_TICKET.
			mHandler.setTage(TAGE_ACTIVE_COUPON_TICKET);
			Fenlera.getAPI().activateCoupon(mHandler, 45000, Dao.getUser().getId(),
					Dao.getUser().getSessionId(), couponId, 0);
			MobclickAgent.onEvent(this, "Submit_Order_YouHuiQuan_JiHuo");
		}
		else {
			// Input that fails StringUtils.isNumberOrEnglish is cleared so the user types it
			// again.
			UIUtils.displayToast(this, R.string.tip_coupon_ticket_unvalide);
			mCouponTicket.setText("");
		}
	}
	
	/**
	 * 使用用户输入的券码
	 */
	private void useCouponCode() {
		String couponNo = mCouponCode.getText().toString();
		if (TextUtils.isEmpty(couponNo)) {
			UIUtils.displayToast(this, R.string.tip_input_coupon_code_frist);
		}
		else if (!StringUtils.isNumberOrEnglish(couponNo)) {
			UIUtils.displayToast(this, R.string.tip_input_correct_coupon_code);
		}
		else {
			Intent intent = getIntent();
			
			// An entered code is returned as a new, selected coupon of type 2 whose id is the
			// typed text; for example, "AB12" gives id "AB12". The list is added only when the
			// adapter holds entries.
			Coupon temp = new Coupon();
			temp.setSelected(true);
			temp.setType(2);
			temp.setId(couponNo);
			
			intent.putExtra("data", temp);
			if (!adapter.isEmpty()) {
				intent.putExtra("extra", adapter.getDataSet());
			}
			setResult(16, intent);
			
			MobclickAgent.onEvent(this, "Submit_Order_YouHuiMa");
			
			finish();
		}
	}
	
	/**
	 * 选择券的回调
	 * @see com.fenlera.adapter.AdapterUseCoupon.OnCouponSelectedListener#onCouponSelected(com.lib.api.bean.Coupon, int)
	 */
	@Override
	public void onCouponSelected(Coupon data, int position) {
		// Picking a list coupon returns it together with the full list and closes at once. Type 1
		// logs one analytics event and every other type logs another.
		Intent intent = getIntent();
		intent.putExtra("data", data);
		intent.putExtra("extra", adapter.getDataSet());
		setResult(16, intent);
		
		if (data.getType() == 1) {
			MobclickAgent.onEvent(this, "Submit_Order_XianJin");
		}
		else {
			MobclickAgent.onEvent(this, "Submit_Order_YouHuiQuan");
		}
		finish();
	}
	
	/**
	 * 
	 * @see com.lib.api.http.OnHttpCallbackListener#doInBackground(android.os.Message)
	 */
	@Override
	public void doInBackground(Message msg) {
		// -2 ends the activity. Any other reply is parsed here and handed to onPostExecute through
		// mCouponList.
		if (msg.what == -2) {
			finish();
		}
		else {
			Bundle data = msg.getData();
			if (data.containsKey("data")) {
				int tage = data.getInt("tage");
				String json = data.getString("data");
				switch ( tage ) {
					case TAGE_ACTIVE_COUPON_TICKET : // 激活券
						// A failed parse leaves mCouponList null, which onPostExecute reads as an
						// activation error. If a list coupon is applied and selected, its id is
						// marked again in the new list so the selection survives the refresh.
						mCouponList = Paraser.parseCoupons(json);
						if (mCouponList != null && mCoupon != null && mCoupon.getType() != 2
								&& mCoupon.isSelected()) {
							for (Coupon cp : mCouponList) {
								cp.setSelected(mCoupon.getId().equals(cp.getId()));
							}
						}
						break;
				}
			}
		}
	}
	
	/**
	 * 
	 * @see com.lib.api.http.OnHttpCallbackListener#onPostExecute(android.os.Message)
	 */
	@Override
	public void onPostExecute(Message msg) {
		// -2 (the re-login was cancelled) comes by sendEmptyMessage, so it reaches only this method.
		if (msg.what == -2) {
			Fenlera.cancelProgressbar();
			finish();
			return;
		}
		Bundle date = msg.getData();
		if (date.containsKey("data")) {
			int tage = date.getInt("tage");
			// 消息框消失
			Fenlera.cancelProgressbar();
			switch ( tage ) {
				case TAGE_ACTIVE_COUPON_TICKET : // 激活券
					// The input is cleared whether activation succeeded or not.
					mCouponTicket.setText("");
					if (mCouponList == null) {
						String json = date.getString("data");
						// The server's message is shown when there is one; otherwise a generic
						// activation-failed text is shown.
						String error = Paraser.getMessage(json);
						if (TextUtils.isEmpty(error)) {
							error = getString(R.string.tip_coupon_ticket_activate_failed);
						}
						UIUtils.displayToast(this, error);
					}
					else {
						// The parsed list replaces the adapter's data.
						adapter.updateDataSet(mCouponList);
						UIUtils.displayToast(this, R.string.tip_coupon_has_actived);
					}
					break;
			}
		}
	}
}
