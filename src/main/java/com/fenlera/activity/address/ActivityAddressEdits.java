/*
 * Edits an existing shipping or invoice address or creates a new one, chosen by the "flag" extra
 * (22 edit, 23 new), and sends it to the server. A popup list takes the user through four levels:
 * province, city, area and town. One adapter is reused and its data set is swapped on each tap,
 * and each tap writes that level's name and code into mAddressData while level counts the taps.
 * Saving checks the form fields in order and stops with a toast at the first bad one, then calls
 * load(). The reply arrives in doInBackground, which either finishes with the address as the
 * result or posts a message code that onPostExecute handles.
 */
package com.fenlera.activity.address;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.adapter.AdapterAddresses;
import com.fenlera.dao.Dao;
import com.fenlera.view.AddressPopupView;
import com.lib.api.bean.AddressBean;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.lib.api.http.Parser;
import com.lib.api.local.DACAddress;
import com.lib.api.local.Province;
import com.tool.util.NetworkUtils;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * One object acts as the click, popup-dismiss, HTTP-callback and list-tap listener, so all of them
 * share the fields below.
 */
public class ActivityAddressEdits extends BaseLoadingActivity implements
		View.OnClickListener, PopupWindow.OnDismissListener, OnHttpCallbackListener,
		AdapterView.OnItemClickListener {
	private RelativeLayout address_info;
	private EditText user_name;
	private EditText user_phone;
	private EditText user_address;
	private EditText user_post_code;
	private TextView tv_district;
	private AdapterAddresses mProvinceAdapter;
	private AddressPopupView mPopupView;
	private TextView tv_select_info;
	private ListView mListView;
	private View layout;
	/**
	 * Depth of the popup picker: 0 province, 1 city, 2 area, 3 town. onItemClick advances it and
	 * onDismiss resets it to 0.
	 */
	private int level = 0;
	private HttpHandler mHandler;
	/**
	 * 22 edits the address passed in, 23 creates one; intiView overwrites it from the "flag"
	 * extra, which defaults to 23.
	 */
	protected int modify_type = 22;
	private AddressBean mAddressData;
	/**
	 * Position of the edited address's province in the province list, used to scroll to and
	 * highlight it when the popup opens; it stays 0 for a new address.
	 */
	private int mProviceIndex;
	private boolean isSaved;
	/**
	 * Set only when a town is tapped, so onDismiss can tell a finished pick from a popup closed
	 * partway.
	 */
	private boolean isSelectedFinish = false;
	/**
	 * Set just before a delete request goes out, so doInBackground reads the next reply as a
	 * delete result; cleared there afterwards.
	 */
	private boolean isDeleteAddress=false;
	
	/***发票地址。*/
	private boolean isInvoiceAddress=false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_edits);
		// intiView must run first because refreshView reads mAddressData and the edit texts that
		// intiView sets.
		intiView();
		intiData();

	}

	public void intiView() {
		mProvinceAdapter = new AdapterAddresses(this);
		List<Province> pList = Fenlera.getLocalAPI().getAddressAPI()
				.getProvinces();
		if (pList != null) {
			mProvinceAdapter.setDataSet(pList);
		}
		layout = findViewById(R.id.layout_root);
		Intent data = getIntent();
		// The "type" extra marks an invoice address. It relabels two fields and is sent with every
		// add or edit request.
		isInvoiceAddress=data.getBooleanExtra("type", false);
		modify_type = data.getIntExtra("flag", 23);
		// This local shadows the layout field assigned just above and is used only to reach the
		// title bar.
		View layout = findViewById(R.id.title);
		layout.findViewById(R.id.bt_title_left).setOnClickListener(this);
		TextView tv = (TextView) layout.findViewById(R.id.tv_title_center);
		TextView tv_status = (TextView) findViewById(R.id.tv_status);
		tv_status.setOnClickListener(this);
		tv_status.setText(R.string.save);
		TextView tv_user_name = (TextView) findViewById(R.id.tv_user_name);
		TextView tv_user_address = (TextView) findViewById(R.id.tv_user_address);
		if(isInvoiceAddress){//发票地址。
			tv_user_name.setText(getString(R.string.invoice_user_name));
			tv_user_address.setText(getString(R.string.invoice_user_address));
		}
		
		user_name = (EditText) findViewById(R.id.user_name);
		// Length caps are name 20, phone 11, street address 50 and post code 6 characters.
		user_name
				.setFilters(new InputFilter[] { new LengthFilter(20) });
		user_phone = (EditText) findViewById(R.id.user_phone);
		user_phone.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		user_phone
				.setFilters(new InputFilter[] { new LengthFilter(11) });
		address_info = (RelativeLayout) findViewById(R.id.address_info);
		address_info.setOnClickListener(this);
		tv_district = (TextView) findViewById(R.id.tv_district);
		user_address = (EditText) findViewById(R.id.user_address);
		user_address
				.setFilters(new InputFilter[] { new LengthFilter(50) });
		user_post_code = (EditText) findViewById(R.id.user_post_code);
		user_post_code.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		user_post_code
				.setFilters(new InputFilter[] { new LengthFilter(6) });
		switch (modify_type) {
		case 22:
			tv.setText(R.string.title_edit_address);
			// In edit mode the caller must pass the AddressBean as "data", because the loop below
			// reads its province name.
			mAddressData = (AddressBean) data
					.getSerializableExtra("data");

			// Picks the first province whose name equals the saved one; with no match
			// mProviceIndex keeps 0.
			for (int i = 0; i < mProvinceAdapter.getCount(); i++) {
				Province p = mProvinceAdapter.getItem(i);
				if (mAddressData.getProvinceName().equals(p.getName())) {
					mProviceIndex = i;
					break;
				}
			}

			break;
		case 23:
			tv.setText(R.string.title_new_address);
			mAddressData = new AddressBean();
			break;
		}

	}

	private void refreshView() {
		if (modify_type == 22) {
			user_name.setText(mAddressData.getName());
			user_phone.setText(mAddressData.getPhone());
			user_post_code.setText(String.valueOf(mAddressData.getPostCode()));
			user_address.setText(mAddressData.getAddress());
			refreshAddressPicker();
		}
	}

	/**
	 * Opens the picker at province level. It reloads provinces into the shared adapter, which
	 * onDismiss empties, scrolls to and highlights mProviceIndex, and registers this activity for
	 * taps and dismissal.
	 */
	public void refreshPopView(View v) {
		if (mPopupView == null) {
			mPopupView = new AddressPopupView(this);
		}
		View view = mPopupView.getContentView();
		mListView = (ListView) view.findViewById(R.id.pop_list_view);
		tv_select_info = (TextView) view.findViewById(R.id.tv_select_info);
		refreshProvinceView();
		mListView.setAdapter(mProvinceAdapter);
		mListView.setSelection(mProviceIndex);
		mListView.setOnItemClickListener(this);
		mPopupView.showAtLocation(layout, Gravity.CENTER, 0, 0);
		mPopupView.show(v);
		mPopupView.setOnDismissListener(this);
		mProvinceAdapter.setIndex(mProviceIndex);
	}

	private void refreshAddressPicker() {
		// In Java's Formatter "%1s" means minimum width 1, not argument 1, so the four names fill
		// in order with two spaces between, e.g. "A  B  C  D".
		String address = "%1s  %2s  %3s  %4s";
		tv_district.setText(String.format(address,
				mAddressData.getProvinceName(), mAddressData.getCityName(),
				mAddressData.getAreaName(), mAddressData.getTownName()));
	}

	private void refreshProvinceView() {
		List<Province> pList = Fenlera.getLocalAPI().getAddressAPI()
				.getProvinces();
		if (pList != null) {
			mProvinceAdapter.updateDataSet(pList);
		}
	}

	/**
	 * Stores the tapped province's name and code, then replaces the list with that province's
	 * cities and clears the highlight with -1. If no city list comes back, the province list stays
	 * shown.
	 */
	public void refreshCityView(int itemIndex) {
		Province p = mProvinceAdapter.getItem(itemIndex);
		List<DACAddress> cList = Fenlera.getLocalAPI().getAddressAPI()
				.getCitys(p.getId());
		mAddressData.setProvinceName(p.getName());
		int id = Integer.valueOf(p.getId());
		mAddressData.setProvinceCode(id);
		if (cList != null) {
			// Copying into a List<Province> lets the same adapter hold city entries, since
			// DACAddress must be a Province subtype for this to compile.
			List<Province> provinces = new ArrayList<Province>(cList);
			mProvinceAdapter.updateDataSet(provinces);
			mProvinceAdapter.setIndex(-1);
		}
	}

	public void refreshAreaView(int itemIndex) {
		DACAddress p = (DACAddress) mProvinceAdapter.getItem(itemIndex);
		List<DACAddress> aList = Fenlera.getLocalAPI().getAddressAPI()
				.getAreas(p.getId());
		mAddressData.setCityName(p.getName());
		mAddressData.setCityCode(Integer.valueOf(p.getId()));
		
		// Picking a city also overwrites the post code in mAddressData, but not the post code
		// field. saveAddress later replaces the value with whatever the field holds.
		mAddressData.setPostCode(p.getPostCode());
		if (aList != null) {
			List<Province> provinces = new ArrayList<Province>(aList);
			mProvinceAdapter.updateDataSet(provinces);
			mProvinceAdapter.setIndex(-1);
		}
	}

	/**
	 * Same step one level down: stores the area's code and name, then loads its towns.
	 */
	public void refreshTownView(int itemIndex) {
		DACAddress a = (DACAddress) mProvinceAdapter.getItem(itemIndex);
		List<DACAddress> tList = Fenlera.getLocalAPI().getAddressAPI()
				.getTowns(a.getId());
		int id = Integer.valueOf(a.getId());
		mAddressData.setAreaCode(id);
		mAddressData.setAreaName(a.getName());
		if (tList != null) {
			List<Province> provinces = new ArrayList<Province>(tList);
			mProvinceAdapter.updateDataSet(provinces);
			mProvinceAdapter.setIndex(-1);
		}
	}

	@Override
	public void onDismiss() {
		// Earlier levels have already stored their names and codes in mAddressData. Only the
		// district label waits for a town picked in this opening.
		if (level == 3 && isSelectedFinish) {
			refreshAddressPicker();
			isSelectedFinish = false;
		}

		// Resetting here makes every opening start at province level, and refreshPopView reloads
		// the province list that was just cleared.
		level = 0;
		mProvinceAdapter.clearDataSet();
		tv_select_info.setText(getString(R.string.province));
	}

	@Override
	public void load() {
		switch (modify_type) {
		case 22:
			Fenlera.getAPI().editAddress(
					mHandler,
					45000,
					Dao.getUser().getId(),
					Dao.getUser().getSessionId(),
					mAddressData.getName(),
					mAddressData.getId(),
					mAddressData.getProvinceCode(), mAddressData.getCityCode(),
					mAddressData.getAreaCode(), mAddressData.getTownCode(),
					mAddressData.getAddress(), mAddressData.getPostCode(),
					mAddressData.getPhone(), mAddressData.isDefualt(), isInvoiceAddress);
			break;
		case 23:
			Fenlera.getAPI().addAddress(mHandler, 45000,
					Dao.getUser().getId(), Dao.getUser().getSessionId(),
					mAddressData.getName(), mAddressData.getProvinceCode(),
					mAddressData.getCityCode(), mAddressData.getAreaCode(),
					mAddressData.getTownCode(), mAddressData.getAddress(),
					mAddressData.getPostCode(), mAddressData.getPhone(),
					mAddressData.isDefualt(), isInvoiceAddress);
			break;
		}
	}

	public void intiData() {
		mHandler = new HttpHandler(this, this);
		refreshView();
	}

	@Override
	public void doInBackground(Message msg) {
		// Reset first so a delete reply or a failed parse never leaves an earlier success in
		// place.
		isSaved = false;
		String json = msg.getData().getString("data");
		
     //删除收货地址
		if(isDeleteAddress){
			
		   // A delete counts as succeeded only when the reply is non-empty and Parser reports
		   // success; otherwise -2 closes the progress dialog.
		   if(!TextUtils.isEmpty(json)&&Parser.isSucceed(json)){
			   UIUtils.displayToast(getBaseContext(), R.string.error_address_delete_succeed);
			   onFinished(true); 
			   
		   }else{
			   UIUtils.displayToast(getBaseContext(), R.string.error_address_delete_failed);
			   mHandler.sendEmptyMessage(-2);
		   }
		   
		    isDeleteAddress=false;
			return;
		}
		
		//添加，修改收货地址。
		switch (modify_type) {
		case 22:
			isSaved = Parser.isSucceed(json);
			break;
		case 23:// 保存地址信息。
			isSaved = Parser.isSucceed(json);
			if (isSaved) {
				// For a new address the first parsed address in the reply replaces mAddressData,
				// so the result carries the server's copy instead of the local form values.
				List<AddressBean> list = Parser.parseAddresses(json);
				if (null != list && !list.isEmpty()) {
					mAddressData = list.get(0);
				}

			}
			break;
		}
		
		if (isSaved) {
			onFinished(false);
		} else {
			// 30001 is handled in onPostExecute, which closes the progress dialog and shows the
			// save-failed toast.
			mHandler.sendEmptyMessage(30001);
		}

						
	}

	@Override
	public void onPostExecute(Message msg) {
		switch (msg.what) {
		case -2:// 取消提交。
			Fenlera.cancelProgressbar();
			break;
		case 30001:// 保存失败。
			Fenlera.cancelProgressbar();
			UIUtils.displayToast(this, getString(R.string.address_save_failed));
			break;
        case 24://删除收货地址。
       		// The flag is set before the request so that its reply takes the delete branch in
       		// doInBackground. The id sent is the current mAddressData's.
       		isDeleteAddress=true;
    		Fenlera.showProgressbar(this,getString(R.string.tip_processing));
    		Fenlera.getAPI().deleteAddress(mHandler, 45000, Dao.getUser().getId(), 
    				Dao.getUser().getSessionId(), mAddressData.getId(), false);
			break;
		}

	}

	/**
	 * Returns result code 16 on the launching intent with the address under "data" and the delete
	 * flag under "index", and a save also adds it under "address". Any extras that were already on
	 * that intent go back as well.
	 */
	private void onFinished(boolean isDelete) {
		Intent i = getIntent();
		i.putExtra("data", mAddressData);
		i.putExtra("index", isDelete);
        if (!isDelete) {
        	i.putExtra("address", mAddressData);
		}
		setResult(16, i);
		finish();
	}


	/**
	 * Checks name, phone, district, street address and post code in that order; isVailde true
	 * means invalid. Values are written into mAddressData as each check passes, so a later failure
	 * leaves earlier fields already updated.
	 */
	private void saveAddress() {
		boolean isVailde;
		String str = user_name.getText().toString().trim();
		isVailde = TextUtils.isEmpty(str);
		if (isVailde
				|| UIUtils.containsSpecialChar(str)) {
			isVailde = true;
		} else {
			isVailde = false;
		}

		if (isVailde) {
			UIUtils.displayToast(this, R.string.tip_name_is_invalide);
			return;
		} else {
			mAddressData.setName(str);
		}

		if (!isVailde) {
			str = user_phone.getText().toString().trim();
			isVailde = TextUtils.isEmpty(str);
			if (!isVailde) {
				// isPhoneNumber plus the length test, together with the 11-character filter, means
				// exactly 11 characters.
				if (UIUtils.isPhoneNumber(str) && str.length() >= 11) {
					isVailde = false;
				} else {
					isVailde = true;
				}
			}
			if (!isVailde) {
				mAddressData.setPhone(str);
			}
		}

		if (isVailde) {
			UIUtils.displayToast(this, R.string.error_address_phone_is_unvalide);
			return;
		}

		if (!isVailde) {
			// Only the label text is tested, not the codes in mAddressData.
			isVailde = TextUtils.isEmpty(tv_district.getText().toString()
					.trim());
		}
		
		if (!isVailde) {
			str = user_address.getText().toString().trim();
			isVailde = TextUtils.isEmpty(str);
			
			// The street address is stored even when empty, before the toast below rejects it.
			mAddressData.setAddress(str);
			
		}

		if (isVailde) {
			UIUtils.displayToast(this,
					String.format(getString(R.string.error_address_is_unvalide),isInvoiceAddress?getString(R.string.invoice):getString(R.string.receipt)));
			return;
		}

		if (!isVailde) {
			str = user_post_code.getText().toString().trim();
			isVailde = TextUtils.isEmpty(str);
			if (!isVailde) {
				// Needs isPostCode and exactly 6 characters, which is also the filter's cap.
				if (UIUtils.isPostCode(str) && str.length() == 6) {
					isVailde = false;
				} else {
					isVailde = true;
				}
			}
			if (!isVailde) {
				mAddressData.setPostCode(str);
			}
		}

		if(isVailde){
			UIUtils.displayToast(this, R.string.error_address_post_is_unvalide);
			return;
		}
		
		try2Save();
	

	}
	
	private void try2Save(){
		// With no network, setNetwork is called and nothing is sent. Otherwise the progress dialog
		// opens before load().
		if (!NetworkUtils.isNetworkAvailable(this)) {
			setNetwork();
		}else{
			Fenlera.showProgressbar(this,
					getString(R.string.tip_processing));
			load();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Each tap at levels 0 to 2 stores that level's choice, shows the next level's heading and
		// advances level. At level 3 the town is stored and the popup is closed, and onDismiss
		// then sees level 3 with isSelectedFinish set.
		switch (level) {
		case 0:
			tv_select_info.setText(R.string.city);
			refreshCityView(position);
			level++;
			break;
		case 1:
			tv_select_info.setText(R.string.area);
			refreshAreaView(position);
			level++;
			break;
		case 2:
			tv_select_info.setText(R.string.town);
			refreshTownView(position);
			level++;
			break;
		case 3:
			DACAddress p = (DACAddress) mProvinceAdapter.getItem(position);
			mAddressData.setTownCode(Integer.valueOf(p.getId()));
			mAddressData.setTownName(p.getName());
			isSelectedFinish = true;
			mPopupView.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.address_info:
			Fenlera.keyborad(v, false);
			refreshPopView(v);
			// Records an analytics event each time the picker opens.
			MobclickAgent.onEvent(this, "City_XuanZe");
			break;
		case R.id.tv_status:
			saveAddress();
			break;
		case R.id.bt_title_left:
			finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Closes any progress dialog still showing so it does not outlive the activity.
		Fenlera.cancelProgressbar();
		super.onDestroy();
	}

}
