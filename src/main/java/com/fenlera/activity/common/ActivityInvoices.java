/*
 * Edits an order's invoice: its title, its content chosen from a spinner of preset strings, and
 * whether it is posted to the receiving address (post type 0) or to another invoice address (post
 * type 1). The Invoice, the chosen address and the list of invoice addresses come in as extras in
 * onCreate, which must run before initView reads mInvoice. Choosing another address opens the
 * address picker, or the editor when no addresses exist, and onActivityResult switches to post
 * type 1 when an address comes back. saveAndFinish always returns result 16 with the address list,
 * and adds the invoice and chosen address only when saving.
 */
package com.fenlera.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.address.ActivityAddressEdits;
import com.fenlera.activity.address.ActivityAddresses;
import com.fenlera.adapter.AdapterPropose;
import com.fenlera.bean.Invoice;
import com.lib.api.bean.AddressBean;

import java.util.ArrayList;

/**
 * 明细发票界面
 * [
 *   功能描述:明细发票界面
 * ]
 *
 */
public class ActivityInvoices extends BaseLoadingActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * These are parallel arrays: row mPostIds[i] shows label mPostPlace[i], and index i is the
	 * post type that row stands for.
	 */
	private static final int[] mPostIds={R.id.post_same_receive_address,R.id.post_other_address};
	private static final int[] mPostPlace={R.string.same_to_recevie,R.string.other_place};
	private EditText mInvoiceTitle;

	private Spinner mInvoiceContext;

	private ArrayList<AddressBean> mInvoiceAddresses;
	
	private AddressBean mInvoicePlace;
	
	private Invoice mInvoice;

	private void initView() {

		setContentView(R.layout.activity_invoices);
		
		View layout=findViewById(R.id.title);
		TextView tv=(TextView) layout.findViewById(R.id.tv_title_center);
		tv.setText(R.string.title_invoice);
		layout.findViewById(R.id.bt_title_left).setOnClickListener(this);

		mInvoiceTitle = (EditText) findViewById(R.id.invoice_title);
		refreshInvoiceTitle();

		mInvoiceContext = (Spinner) findViewById(R.id.invoice_context);
		AdapterPropose adapter=new AdapterPropose(this);
		String[] contents=getResources().getStringArray(R.array.invoice_title);
		adapter.setDataSet(contents);
		mInvoiceContext.setAdapter(adapter);
		mInvoiceContext.setOnItemSelectedListener(this);
		// Preselects the spinner row whose text equals the saved content. With no match, the
		// spinner keeps its first row.
		if(!TextUtils.isEmpty(mInvoice.getContent()))
			for (int i = 0; i < contents.length; i++) {
				if(contents[i].equals(mInvoice.getContent()))
					mInvoiceContext.setSelection(i);
			}
		refreshInvoiceContext();
		for (int i = 0; i < mPostIds.length; i++) {
			layout=findViewById(mPostIds[i]);
			layout.setBackgroundColor(getResources().getColor(R.color.txt_white));
			TextView txt=(TextView) layout.findViewById(R.id.txt_left);
			txt.setText(mPostPlace[i]);
			ImageView iv=(ImageView) layout.findViewById(R.id.icon_right);
			iv.setImageResource(R.drawable.new_background_choice_button);
			// Only the row whose index equals the post type shows as selected.
			iv.setSelected(i==mInvoice.getPostType());
			layout.setOnClickListener(this);
		}
		findViewById(R.id.invoice_save).setOnClickListener(this);
	}

	/**
	 * 刷新发票标题
	 */
	private void refreshInvoiceTitle() {
		// Only the field shows the default title. The invoice itself is unchanged until
		// saveAndFinish reads the field back.
		String title=mInvoice.getTitle();
		if(TextUtils.isEmpty(title))
			title=getString(R.string.invoice_title_defualt);
		mInvoiceTitle.setText(title);
	}

	/**
	 * 刷新发票内容
	 */
	private void refreshInvoiceContext() {
		// Writes the default into the invoice itself, not into a view, when content is empty, so
		// the invoice is not left without content.
		String context=mInvoice.getContent();
		if(TextUtils.isEmpty(context))
			context=getString(R.string.invoice_context_defualt);
		mInvoice.setContent(context);
	}

	/**
	 * 刷新发票地址
	 */
	private void refreshInvoicePostAddress() {
		for (int i = 0; i < mPostIds.length; i++) {
			View layout=findViewById(mPostIds[i]);
			layout.findViewById(R.id.icon_right).setSelected(i==mInvoice.getPostType());
		}
	}


	/**
	 * 选择地址
	 */
	private void selectInvoiceAddress() {

		// With known addresses it opens ActivityAddresses as a picker (flag and request code 18).
		// With none it goes straight to ActivityAddressEdits to add one (23). Both mark the
		// address as an invoice address through "type".
		int action = 18;
		Intent data = new Intent();
		if (mInvoiceAddresses != null && !mInvoiceAddresses.isEmpty()) {
			data.setClass(this, ActivityAddresses.class);
			data.putExtra("data", mInvoiceAddresses);
			data.putExtra("flag", action);
			data.putExtra("type", true);
			data.putExtra("caller","FaPiao_");
			startActivityForResult(data, action);
		} else {
			action=23;
			data.setClass(this, ActivityAddressEdits.class);
			data.putExtra("flag", action);
			data.putExtra("type", true);
			data.putExtra("caller","FaPiao_");
			startActivityForResult(data, action);
			// 跳转到地址编辑界面
		}

	}

	/**
	 * 保存发票并返回
	 * @param save
	 */
	private void saveAndFinish(boolean save){
		Intent data = new Intent();
		if (mInvoiceAddresses != null)
			data.putExtra("address", mInvoiceAddresses);

		// Without save, only the address list is returned, so address changes made here still
		// reach the caller while the invoice stays as it was. When saving, the chosen address is
		// sent only for post type 1, and a blank title becomes the personal title string.
		if (save) {
			if(mInvoice.getPostType()==1)
			data.putExtra("desc", mInvoicePlace);
			String title = mInvoiceTitle.getText().toString().trim();
			if(TextUtils.isEmpty(title))
				title=getResources().getString(R.string.personal);
			mInvoice.setTitle(title);
			data.putExtra("data", mInvoice);
		}
		setResult(16, data);
		finish();
	}
	
	@Override
	protected boolean onBackKeyClicked() {
		// Back behaves like the title back button: it returns the address list without saving the
		// invoice.
		saveAndFinish(false);
		return true;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i=getIntent();
		if(i.hasExtra("data"))
			mInvoice=(Invoice) i.getSerializableExtra("data");
		if(mInvoice==null)
			mInvoice=new Invoice();
		if(i.hasExtra("desc"))
			mInvoicePlace=(AddressBean) i.getSerializableExtra("desc");
		if(i.hasExtra("address"))
			mInvoiceAddresses=(ArrayList<AddressBean>) i.getSerializableExtra("address");
		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Case 23 adds the editor's new address to the list. Case 18 takes the whole list back
		// from the picker, since it may have been edited there, along with the chosen address if
		// any. Either way, a returned address becomes the invoice address and sets the post type
		// to 1.
		if(resultCode==16&&data!=null){
			AddressBean address=null;
			switch (requestCode) {
			case 23:
				if(data.hasExtra("address"))
					address=(AddressBean) data.getSerializableExtra("address");
				if(address!=null){
					if(mInvoiceAddresses==null)
						mInvoiceAddresses=new ArrayList<AddressBean>();
					mInvoiceAddresses.add(address);
				}
				break;
			case 18:
				if(data.hasExtra("address"))
					address=(AddressBean) data.getSerializableExtra("address");
				mInvoiceAddresses=(ArrayList<AddressBean>) data.getSerializableExtra("data");
				break;

			default:
				break;
			}
			if(address!=null){
				mInvoicePlace=address;
				mInvoice.setPostType(1);
				refreshInvoicePostAddress();
			}
			
		}
	}
	
 
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.post_same_receive_address:
			// Choosing the receiving address only sets the post type to 0. mInvoicePlace is kept,
			// but saveAndFinish sends it only for type 1.
			mInvoice.setPostType(0);
			refreshInvoicePostAddress();
			break;
		case R.id.post_other_address:
			selectInvoiceAddress();
			break;
		case R.id.invoice_save:
			saveAndFinish(true);
			break;
		case R.id.bt_title_left:
			saveAndFinish(false);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The selected row's text becomes the invoice content at once, so saving does not read the
		// spinner again.
		String str=parent.getItemAtPosition(position).toString();
		mInvoice.setContent(str);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
