/*
 * Shows the user's delivery or invoice address book, and when launched with flag 18 it acts as a
 * picker that returns the chosen address. The list starts from the "data" extra, and onResume
 * fetches it from the server only when that list is empty and the screen is not a picker. Server
 * replies and row taps both arrive through HttpHandler: doInBackground keeps reply text in json or
 * routes edit and delete taps, and onPostExecute dispatches on msg.what, using isDeleteAddress to
 * tell a delete reply from a list reply. Edits and additions come back through onActivityResult
 * with result code 16 and are merged into mAddressList before the adapter is refreshed.
 */
package com.fenlera.activity.address;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.adapter.AdapterAddress;
import com.fenlera.dao.Dao;
import com.fenlera.http.Paraser;
import com.lib.api.bean.AddressBean;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.lib.api.http.Parser;
import com.tool.util.NetworkUtils;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 地址列表界面
 * [
 *   功能描述:地址列表界面
 * ]
 *
 */
public class ActivityAddresses extends BaseLoadingActivity implements View.OnClickListener,
		OnHttpCallbackListener {
	/**
	 * 编辑请求
	 */
	private static final int REQUEST_EDIT_ADDRESS = 22;
	/**
	 * 新增请求
	 */
	private static final int REQUEST_ADD_ADDRESS = 23;
	/**
	 * 异步请求对象{@link HttpHandler}
	 */
	private HttpHandler mHandler;

	/**
	 * 地址适配器{@link AdapterAddress}
	 */
	private AdapterAddress mAdapter;

	/**
	 * 界面的调用方式:等于18表示选择地址,退出时返回选择结果
	 */
	private int action = 18;
	/**
	 * 界面的空视图
	 */
	private View mEmptyView;
	/**
	 * 地址列表数据
	 */
	private ArrayList<AddressBean> mAddressList;
	/**
	 * 最大的地址本数量
	 */
	private final int MAX_ADDRESS_COUNT=10;
	
	/**
	 * 地址列表
	 */
	private ListView mListView;
	/**
	 * 在{@link #onHandEditAddress}中被编辑或删除的地址索引
	 */
	private int editIndex = -1;
	/**
	 * 服务器返回的数据
	 */
	private String json;
	
	/**
	 * 调用者的名字,用作统计事件的前缀
	 */
	private String mCaller;
	
	/**
	 * 调用{@link ActivityAddresses}界面是否的发票地址:true 表示发票地址,否则表示物流地址
	 */
	private boolean isInvoice = false;

	/**
	 * 当前待删除的地址{@link AddressBean}
	 */
	private AddressBean address;
	
	/**
	 * 是否正在删除地址
	 */
	private boolean isDeleteAddress = false;
	
	/**
	 * Reads the launch extras before building the adapter, because setType needs action. Without a
	 * "flag" extra, action becomes 19, which turns off picker mode and lets onResume load the list
	 * from the server.
	 */
	private void initView() {

		setContentView(R.layout.activity_address_list);

		Intent data = getIntent();
		mAddressList = (ArrayList<AddressBean>) data.getSerializableExtra("data");
		isInvoice = data.getBooleanExtra("type", false);
		action = data.getIntExtra("flag", 19);
		mCaller=data.getStringExtra("caller");
		

		View layout = findViewById(R.id.title);
		TextView tv = (TextView) layout.findViewById(R.id.txt_center);
		tv.setGravity(Gravity.CENTER);
		layout.findViewById(R.id.tv_right).setOnClickListener(this);
		ImageView iv_left = (ImageView) layout.findViewById(R.id.icon_left);
		iv_left.setImageResource(R.drawable.bt_back);
		iv_left.setOnClickListener(this);
		if (isInvoice) {
			tv.setText(R.string.invoice_address);
		} else
			tv.setText(R.string.title_address);

		mListView = (ListView) findViewById(R.id.list_view);
		mEmptyView = findViewById(R.id.empty_view);
		((TextView) mEmptyView.findViewById(R.id.txt_empty_message))
				.setText(R.string.tip_addresses_is_empty);
		((ImageView) mEmptyView.findViewById(R.id.empty_icon))
				.setImageResource(R.drawable.ic_empty_address);
		
		mHandler=new HttpHandler(this,this);
		
		mAdapter = new AdapterAddress(this, mHandler);
		mAdapter.setType(action);
		// mAddressList is made non-null here because onResume, load, onClick and the result
		// handlers call methods on it without checking.
		if (mAddressList == null)
			mAddressList = new ArrayList<AddressBean>();
		if (!mAddressList.isEmpty())
			mAdapter.updateDataSet(mAddressList);
		
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Shows the no-network state instead of loading. Otherwise startLoad shows the loading state
	 * before load sends the query.
	 */
	private void search() {
		if (!NetworkUtils.isNetworkAvailable(this))
			setNetwork();
		else {
			startLoad();
			load();
		}
	}

	/**
	 * 处理获取地址列表的返回
	 * 
	 * @param json
	 */
	private void onHandleGetAddresses(String json) {
		// A null list from parseAddresses means the reply held no list. The code field then
		// separates an empty address book ("0") from a failure, which shows the server message or,
		// when that is empty, a retry hint.
		ArrayList<AddressBean> mList = Parser
				.parseAddresses(json);
		if (null != mList) {
			// Refills the existing list object rather than swapping in mList, so the list later
			// returned by onFinished is the same one.
			if (mAddressList != null) {
				mAddressList.clear();
				mAddressList.addAll(mList);
			} else
				mAddressList = mList;
			mAdapter.updateDataSet(mAddressList);

			
			loadFinished();
			mEmptyView.setVisibility(mAddressList.isEmpty()?View.VISIBLE:View.GONE);
			mListView.setVisibility(mAddressList.isEmpty()?View.GONE:View.VISIBLE);
		} else {
			String notice = Paraser.getCode(json);
			if ("0".equals(notice)) {
				loadFinished();
				mListView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
			}
			else{
				notice = Paraser.getMessage(json);
				if (TextUtils.isEmpty(notice))
				notice = getString(R.string.tip_data_load_failed_click_2_retry);
				loadFailed(notice);
			}
			
			
		}
	}


	/**
	 * 删除地址返回处理
	 * @param json
	 */
	private void onHandleDeleteAddress(String json) {
		// parseCancelOrder decides success. On success the remembered address is removed from both
		// the adapter and the list; on failure both stay as they were. isDeleteAddress is cleared
		// either way, so the next unmarked reply is treated as a list reply again.
		boolean isSucceed=Paraser.parseCancelOrder(json);
		if(isSucceed){
			mAdapter.delete(address);
			mAddressList.remove(address);
			address=null;
			UIUtils.displayToast(getBaseContext(), R.string.error_address_delete_succeed);
		}else 
			UIUtils.displayToast(getBaseContext(), R.string.error_address_delete_failed);
		
		isDeleteAddress=false;
		if(mAddressList.isEmpty())
			mEmptyView.setVisibility(View.VISIBLE);
		else
			mEmptyView.setVisibility(View.GONE);
		mListView.setVisibility(mAddressList.isEmpty()?View.GONE:View.VISIBLE);

	}

	/**
	 * 处理编辑地址和删除地址。
	 * @param msg
	 * @return 消息是否为编辑或删除地址
	 */
	private boolean onHandEditAddress(Message msg) {
		// Returns true only for what 22 (edit tapped) and 24 (delete tapped), which carry the row
		// index in arg1. Every other code returns false, so doInBackground treats the message as a
		// server reply.
		boolean isModifyAddress=true;
		Intent intent;
		switch (msg.what) {
		case 22:// 点击地址修改
			// The row index is kept so onActivityResult knows which entry to replace or remove
			// when the editor returns.
			editIndex = msg.arg1;
			MobclickAgent.onEvent(this, mCaller+"BianJi");
			intent = new Intent(ActivityAddresses.this,
					ActivityAddressEdits.class);
			intent.putExtra("flag", REQUEST_EDIT_ADDRESS);
			intent.putExtra("data", mAdapter.getItem(editIndex));
			intent.putExtra("type", isInvoice);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivityForResult(intent, REQUEST_EDIT_ADDRESS);
			break;
		case 24:// 点击地址删除
			MobclickAgent.onEvent(this, mCaller+"ShanChu");
			editIndex = msg.arg1;
			// Set before the request goes out, so the following reply is routed to
			// onHandleDeleteAddress. The address is remembered because the reply is not used to
			// identify the row.
			isDeleteAddress=true;
			address = mAdapter.getItem(editIndex);
			// Sends the current user's id and session from Dao, the timeout argument 45000, and
			// isInvoice to select which address book is changed.
			Fenlera.getAPI().deleteAddress(mHandler, 45000, Dao.getUser().getId(),
					Dao.getUser().getSessionId(),mAdapter.getItem(editIndex).getId(),isInvoice);
			break;
			
			default:
				isModifyAddress=false;
				break;
		}
		return isModifyAddress;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
	}

	/**
	 * 首次进入时加载地址列表
	 */
	@Override
	protected void onResume() {
		
		// Queries the server only when nothing was passed in and the screen is not a picker. A
		// list preloaded by a picker caller, such as ActivityInvoices with flag 18, is shown as
		// given.
		if (mAddressList.isEmpty() && action != 18)
			search();
		super.onResume();
	}

	@Override
	protected boolean onBackKeyClicked() {
		onFinished();
		return super.onBackKeyClicked();
	}

	/**
	 * 退出前回调
	 */
	protected void onFinished() {

		// In picker mode the caller gets result 16 with the chosen address, if any, and the whole
		// list under "data", so edits made here travel back. In any other mode no result is set.
		Intent itent = getIntent();
		if (action == 18) {
			AddressBean address = mAdapter.getChoicedAddress();
			if (address != null) 
				itent.putExtra("address", address);
			itent.putExtra("data", mAddressList);
			setResult(16, itent);
		}
		finish();
	}

	@Override
	protected void onDestroy() {

		if (mHandler != null)
			mHandler.onDestory();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only result code 16 with a non-null "data" address is merged. Anything else, for example
		// the editor closing without saving, leaves the list untouched.
		if (data != null && resultCode == 16) {
			AddressBean address = (AddressBean) data
					.getSerializableExtra("data");
			if (address != null) {
				switch (requestCode) {
				case REQUEST_EDIT_ADDRESS:
					if (editIndex != -1) {
						// An "index" extra of true means the editor deleted the address, so its
						// row is removed. Otherwise the edited address replaces the row, and if it
						// is the new default every default flag is cleared first, so only one
						// default remains.
						if (data.getBooleanExtra("index", false))
							mAddressList.remove(editIndex);
						else {
							if (address.isDefualt())
								for (AddressBean add : mAddressList)
									add.setDefualt(false);
							mAddressList.set(editIndex, address);

						}
						mAdapter.updateDataSet(mAddressList);
						editIndex = -1;
					}
					break;
				case REQUEST_ADD_ADDRESS:
					// A new address becomes the chosen one and goes to the top. The loop clears
					// every other choice, and also every other default when the new one is the
					// default.
					address.setChoice(true);
					for (AddressBean add : mAddressList) {
						if (add.isChoice())
							add.setChoice(false);
						if (address.isDefualt())
							add.setDefualt(false);
					}
					mAddressList.add(0, address);
					mAdapter.updateDataSet(mAddressList);
					break;

				default:
					break;
				}
			
			
				if(mAddressList.isEmpty())
					mEmptyView.setVisibility(View.VISIBLE);
				else
					mEmptyView.setVisibility(View.GONE);
				mListView.setVisibility(mAddressList.isEmpty()?View.GONE:View.VISIBLE);
			}
		}
	}

	@Override
	protected void load() {

		// Skips the query when entries are already held, so a retry while data is shown sends
		// nothing.
		if (mAddressList.isEmpty())
			Fenlera.getAPI().queryAddresses(mHandler, 45000,Dao.getUser().getId(),Dao.getUser().getSessionId(),isInvoice);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tv_right:
			// The book holds at most MAX_ADDRESS_COUNT (10) entries. At a size of 10 or more, a
			// toast is shown and the editor is not opened.
			if (mAddressList.size() >= MAX_ADDRESS_COUNT) {
				UIUtils.displayToast(this, R.string.tip_address_book_is_full_delete_to_add);
				break;
			}
			MobclickAgent.onEvent(this, mCaller+"XinZeng");
			intent = new Intent(this, ActivityAddressEdits.class);
			intent.putExtra("flag", REQUEST_ADD_ADDRESS);
			intent.putExtra("type", isInvoice);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivityForResult(intent, REQUEST_ADD_ADDRESS);
			break;
		case R.id.icon_left:
			onFinished();
			finish();
			break;
			

		default:
			break;
		}

	}

	/**
	 * Edit and delete taps are acted on here. For any other message, the reply text is stored in
	 * json for onPostExecute to parse.
	 */
	@Override
	public void doInBackground(Message msg) {
		
		// 判断消息是否为删除和修改地址
		if(!onHandEditAddress(msg))
		json = msg.getData().getString("data");
	}

	@Override
	public void onPostExecute(Message msg) {
		switch (msg.what) {
		// A code of -2 ends loading and closes the screen.
		case -2:
			loadFinished();
			finish();
			break;
		// Marks row arg1 as the choice, clears all others, then returns the result, so one tap in
		// picker mode both selects and closes. For example, arg1 = 2 in a list of 4 leaves only
		// item 2 chosen.
		case 18:
			if(mAddressList!=null&&!mAddressList.isEmpty()){
				for (int i = 0; i < mAddressList.size(); i++) {
					if (i == msg.arg1) 
						mAddressList.get(i).setChoice(true);
					else
						mAddressList.get(i).setChoice(false);
				}
				onFinished();
			}
			break;
		case 24:
		case 22:
			onHandEditAddress(msg);
			break;
		default:
			// Any other code is a server reply. A pending delete is handled first; otherwise state
			// 0 means the query succeeded, and any other state shows a failure with an empty
			// message.
			if(isDeleteAddress)
				onHandleDeleteAddress(json);
			else if (msg.getData().getInt("state") == 0)
				onHandleGetAddresses(json);
			else
				loadFailed("");
			break;
		}
	}
}
