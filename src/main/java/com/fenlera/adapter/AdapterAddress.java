/*
 * Binds address rows into a list and turns their clicks into handler messages. getView fills each
 * row with the name and phone, plus the province, city, area, town and street text joined without
 * separators. It highlights rows according to mType and stores the row position under key_tag on
 * the row and on its delete and edit views. onClick reads that position back and posts message 24
 * after a confirmed delete, 22 for edit, or 18 for a row tap when mType is 18, each with the
 * position in arg1.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.global.DialogUtils;
import com.lib.api.bean.AddressBean;
import com.lib.api.http.HttpHandler;
import com.tool.adapter.AbsAdapter;

public class AdapterAddress extends AbsAdapter<AddressBean> implements View.OnClickListener {
	
	/**打开地址选择列表的位置*/
	private int mType=19;
	/**
	 * Target for the messages that onClick posts; set once in the constructor.
	 */
	private HttpHandler mHandler;
	
	public AdapterAddress(Context context, HttpHandler handler) {
		super(context);
		this.mHandler=handler;
	}
	
	/**
	 * Removes the given bean from the data set by the collection's equality test and redraws; a
	 * bean that is not in the set leaves the list unchanged.
	 */
	public void delete(AddressBean addressBean) {
		getDataSet().remove(addressBean);
		notifyDataSetChanged();
	}
	
	/**
	 * Changes highlighting and whether row taps are reported; it does not notify, so rows already
	 * on screen keep their look until the next bind.
	 */
	public void setType(int type) {
		this.mType=type;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if(convertView==null) {
			holder=new ViewHolder();
			convertView=LayoutInflater.from(getContext()).inflate(R.layout.adapter_address_list,null);
			holder.name=(TextView)convertView.findViewById(R.id.user_name);
			holder.phone=(TextView)convertView.findViewById(R.id.user_phone);
			holder.address=(TextView)convertView.findViewById(R.id.address_info);
			holder.name.setMaxWidth(getContext().getResources().getDimensionPixelSize(R.dimen.ui_address_name_max_w));
			holder.layout_address_delete=convertView.findViewById(R.id.layout_address_delete);
			holder.layout_address_edt=convertView.findViewById(R.id.layout_address_edt);
			convertView.setTag(holder);
			// Listeners are attached only when a row is first inflated; which item a tap refers to
			// comes from the key_tag position rewritten on every bind.
			convertView.setOnClickListener(this);
		}else {
			holder=(ViewHolder)convertView.getTag();
		}
		
		final AddressBean bean=getItem(position);
		if(bean!=null) {
			holder.name.setText(bean.getName());
			String addr=bean.getProvinceName()+bean.getCityName()+bean.getAreaName()+bean.getTownName();
			addr+=bean.getAddress();
			holder.address.setText(addr);
			holder.phone.setText(bean.getPhone());
			
			// Reset to the normal border first, because a recycled view may still carry the red
			// border of another item.
			convertView.setBackgroundResource(R.drawable.new_background_normal_border);
			
			//设置Selected状态
			if(mType==19) {
				convertView.setSelected(false);
			}else if(bean.isDefualt()) {
				// A default address is highlighted when it is the chosen one or when no item is
				// chosen: with default A and unchosen B, A is red; once B is chosen, A turns
				// normal.
				boolean hasChoiced=hasChoiced();
				convertView.setSelected(bean.isChoice()&&hasChoiced || !hasChoiced);
			}else {
				convertView.setSelected(bean.isChoice());
			}
			
			if(convertView.isSelected()) {
				convertView.setBackgroundResource(R.drawable.new_background_red_border);
			}
			
		}
		
		// Positions live under key_tag, apart from the holder in the plain tag, and are rewritten
		// here since recycled views move between positions.
		convertView.setTag(R.string.key_tag, position);
		holder.layout_address_delete.setOnClickListener(this);
		holder.layout_address_delete.setTag(R.string.key_tag, position);
		holder.layout_address_edt.setOnClickListener(this);
		holder.layout_address_edt.setTag(R.string.key_tag, position);
		return convertView;
	}
	
	/**
	 * 获取选中的地址
	 */
	public AddressBean getChoicedAddress() {
		// Returns the first item flagged as chosen, or null when none is or the list is empty.
		for(AddressBean item : getDataSet()) {
			if(item.isChoice()) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * 是否选中某项
	 */
	private boolean hasChoiced() {
		for(AddressBean item : getDataSet()) {
			if(item.isChoice()) {
				return true;
			}
		}
		return false;
	}
	
	
	class ViewHolder {
		TextView name;
		TextView phone;
		TextView address;
		View layout_address_delete;
		View layout_address_edt;
	}

	@Override
	public void onClick(View v) {
		Object object=v.getTag(R.string.key_tag);
		// Views without an Integer position tag are ignored.
		if(object==null || !(object instanceof Integer))return;
		final int index=Integer.valueOf(object.toString());
		switch (v.getId()) {
		case R.id.layout_address_delete:{
			String str=getContext().getString(R.string.tip_comfirm_2_delete_address,getItem(index).getName());
			str=String.format(str);
			DialogUtils.getInstance().showDialog(getContext(), str, getContext().getString(R.string.cancel), new Runnable() {
				
				// Cancel only closes the dialog.
				@Override
				public void run() {
				}
			},getContext().getString(R.string.comfirm) , new Runnable() {
				
				@Override
				public void run() {
					// Only confirm posts message 24; the row stays in the list until delete() is
					// called.
					Message msg=mHandler.obtainMessage(24);
					msg.arg1=index;
					mHandler.sendMessage(msg);
				}
			});
			break;}
		case R.id.layout_address_edt: {
			Message msg=mHandler.obtainMessage(22);
			msg.arg1=index;
			mHandler.sendMessage(msg);
			break;}
		default:
			if(mType==18) {
				Message msg=mHandler.obtainMessage(18);
				msg.arg1=index;
				mHandler.sendMessage(msg);
			}
			break;
		}
		
	}

}
