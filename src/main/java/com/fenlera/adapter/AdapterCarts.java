/*
 * Shows cart rows and turns edits on them into handler messages. fillData2ItemView binds each row
 * and stores its CartProduct under key_tag_object on the row and its controls. The click and
 * checkbox handlers read that object back, change its count or selection, post
 * ACTION_PRODUCT_COUNT_CHANGE or message 24, and redraw. startSwitcher toggles a row's delete
 * button, closing the one opened before. The sku and shop detail id getters join the data set into
 * pipe-separated strings, and onDestroy recycles row images and drops the handler.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.common.ActivityProductSnapshot;
import com.fenlera.bean.cart.CartProduct;
import com.fenlera.bean.cart.Product;
import com.fenlera.dao.Dao;
import com.tool.Log;
import com.tool.adapter.ImageLoadAdapter;
import com.tool.load.cache.Extra;
import com.tool.util.ToolUtils;
import com.tool.util.UIUtils;

import java.util.Collection;

/**
 * 商品购物车的Cart
 */
public class AdapterCarts extends ImageLoadAdapter<CartProduct, Extra> implements
		View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	
	/**商品操作信息*/
	public final static int ACTION_PRODUCT_COUNT_CHANGE=10000;
	/**增加商品*/
	public final static int INCREASE_PRODUCT=1;
	/**减少商品*/
	public final static int DECREASE_PRODUCT=2;
	
	/**向左滑动出现删除动画*/
	private final Animation swipInRightToLeft;
	/**向右滑动删除动画*/
	private final Animation swipeOutLeftToRight;
	
	/**
	 * Format string from R.string.price, applied to each item's price.
	 */
	private final String PRICE_VALUE;
	
	/**商品图片的宽高*/
	private int imageWidth;
	/**
	 * Image size used to build item image URLs and reported as the maximum image size.
	 */
	private int imageHeight;
	
	/**
	 * List whose attached children onDestroy walks to recycle images.
	 */
	private ViewGroup mParent;
	private Handler mHandler;
	/**用于记录上一个选中的位置*/
	private int mPrevPosition;
	
	public AdapterCarts(Context context, ViewGroup parent, Handler handler) {
		super(context, Dao.getImageCacheDir(), true, R.color.txt_white, R.color.txt_white);
		mParent=parent;
		mHandler=handler;
		PRICE_VALUE=context.getString(R.string.price);
		imageWidth=context.getResources().getDimensionPixelSize(R.dimen.ui_cart_image_w);
		imageHeight=context.getResources().getDimensionPixelSize(R.dimen.ui_cart_image_h);
		swipInRightToLeft=AnimationUtils.loadAnimation(context, R.anim.swipe_in_right_to_left);
		swipeOutLeftToRight=AnimationUtils.loadAnimation(context, R.anim.swipe_out_left_to_right);
		// -1 means no row has been toggled yet.
		mPrevPosition=-1;
	}

	@Override
	public int getItemMaxImageHeigth() {
		return imageHeight;
	}

	@Override
	public int getItemMaxImageWidth() {
		return imageWidth;
	}

	@Override
	public View getView(int position, View converView, ViewGroup root) {
		ViewHolder holder=null;
		if(converView==null) {
			holder=new ViewHolder();
			converView=LayoutInflater.from(getContext()).inflate(R.layout.layout_adapter_cart_item_view, null);
			holder.image=(ImageView)converView.findViewById(R.id.image);
			holder.name=(TextView)converView.findViewById(R.id.txt_item_0);
			holder.firstProperty=(TextView)converView.findViewById(R.id.txt_item_1);
			holder.secondProperty=(TextView)converView.findViewById(R.id.txt_item_2);
			holder.price=(TextView)converView.findViewById(R.id.txt_item_3);
			holder.count=(TextView)converView.findViewById(R.id.product_count);
			holder.actionAdd=converView.findViewById(R.id.action_add);
			holder.actionPlus=converView.findViewById(R.id.action_plus);
			holder.error=(TextView)converView.findViewById(R.id.error_msg);
			holder.errorLayer=converView.findViewById(R.id.error_layer);
			holder.choose=(CheckBox)converView.findViewById(R.id.action_choose);
			holder.delete=converView.findViewById(R.id.action_delete);
			
			// Listeners are set only at inflation; the item each control acts on comes from the
			// tags refreshed on every bind.
			holder.choose.setOnCheckedChangeListener(this);
			holder.delete.setOnClickListener(this);
			holder.actionAdd.setOnClickListener(this);
			holder.actionPlus.setOnClickListener(this);
			converView.setOnClickListener(this);
			converView.setTag(holder);
		}else {
			holder=(ViewHolder)converView.getTag();
		}
		fillData2ItemView(converView, holder, position);
		
		return converView;
	}
	
	

	@Override
	public void onDestroy() {
		// Only currently attached children are visited; the ViewHolder check skips children that
		// are not cart rows.
		int count=mParent.getChildCount();
		for(int i=0;i<count;i++) {
			View view=mParent.getChildAt(i);
			if(view!=null) {
				Object object=view.getTag();
				if(object!=null && object instanceof ViewHolder) {
					ToolUtils.recycleBitmap(((ViewHolder) object).image);
				}
			}
			
		}
		
		mHandler=null;
		super.onDestroy();
		
	}

	@Override
	public void onClick(View v) {
		Object object=v.getTag(R.string.key_tag_object);
		if(object==null || !(object instanceof CartProduct)) return;
		CartProduct cartItem=(CartProduct)object;
		switch (v.getId()) {
		case R.id.action_add: {
			// The count goes up only while it is below the smaller of the stock and 99.
			// Otherwise a stock-shortage toast is shown.
			if(cartItem.getCount()<Math.min(cartItem.getStock(), 99)) {
				// With stock 120 and count 98 the count becomes 99; the next tap finds 99 not
				// below min(120, 99) and shows the toast.
				cartItem.setCount(cartItem.getCount()+1);
				Message msg=mHandler.obtainMessage(ACTION_PRODUCT_COUNT_CHANGE);
				msg.arg1=INCREASE_PRODUCT;
				mHandler.sendMessage(msg);
				notifyDataSetChanged();
			}else {
				UIUtils.displayToast(getContext(), R.string.tip_stock_is_shortage);
			}
			break;}
		case R.id.action_plus: {
			// The count never drops below 1; at 1 the tap does nothing and no message is sent.
			if(cartItem.getCount()>1) {
				cartItem.setCount(cartItem.getCount()-1);
				Message msg=mHandler.obtainMessage(ACTION_PRODUCT_COUNT_CHANGE);
				msg.arg1=DECREASE_PRODUCT;
				mHandler.sendMessage(msg);
				notifyDataSetChanged();
			}
			break;}
		case R.id.action_delete: {
			// Delete hands the CartProduct itself to the handler as obj; the row is not removed
			// here.
			Message msg=mHandler.obtainMessage(24);
			msg.obj=object;
			mHandler.sendMessage(msg);
			break;}
		default: {
			// A click on the row root opens the product snapshot: the Product it reads as "data"
			// (built from the row and the cached detail), plus the id, price, count and property string.
			Intent data=new Intent(getContext(), ActivityProductSnapshot.class);
			data.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			data.putExtra("data", new Product(cartItem, Dao.getProductDao().get(cartItem.getId())));
			data.putExtra("id", cartItem.getId());
			data.putExtra("price", cartItem.getPrice());
			data.putExtra("count", cartItem.getCount());
			data.putExtra("extra",cartItem.getPropstr());
			getContext().startActivity(data);
			break;}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// Only the row checkbox is handled.
		if(v.getId()!=R.id.action_choose)return;
		Object object=v.getTag(R.string.key_tag_object);
		if(object==null || !(object instanceof CartProduct))return;
		CartProduct beanCartItem=(CartProduct)object;
		// Selection changes only for items whose error code is "1"; the checkbox of any other item
		// is disabled during binding.
		if("1".equals(beanCartItem.getErrorCode())) {
			beanCartItem.setSelected(isChecked);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 得到商品的skus
	 */
	public String getCartProductSkus() {
		// An empty adapter yields null, while a non-empty one with nothing selected yields an
		// empty string.
		if(isEmpty())return null;
		StringBuffer sbf=new StringBuffer();
		Collection<CartProduct> cartItems=getDataSet();
		for(CartProduct item : cartItems) {
			if( item!=null && item.isSelected()) {
				// Each selected item adds sku,count with the count capped at stock: sku A count 3
				// stock 2 and sku B count 1 stock 5 give "A,2|B,1".
				sbf.append(item.getSku()).append(",").append(Math.min(item.getCount(), item.getStock())).append("|");
			}
		}
		String cartskus=sbf.toString();
		// Drops the trailing separator left by the loop.
		if(cartskus.endsWith("|")) {
			cartskus=cartskus.substring(0,cartskus.lastIndexOf("|"));
		}
		return cartskus;
	}
	
	/**
	 * 得到购物车商品的shopDetailId
	 */
	public String getCartShopDetailIds() {
		// Unlike the sku string, this covers every non-null item, selected or not.
		if(isEmpty())return null;
		StringBuffer sbf=new StringBuffer();
		Collection<CartProduct> cartItems=getDataSet();
		for(CartProduct item : cartItems) {
			if(item!=null) {
				sbf.append(item.getShopDetailId()).append("|");
			}
		}
		String cartitemids=sbf.toString();
		if(cartitemids.endsWith("|")) {
			cartitemids=cartitemids.substring(0,cartitemids.lastIndexOf("|"));
		}
		return cartitemids;
	}
	
	/**
	 * 开始选中某项
	 */
	public void startSwitcher(View converView,int position) {
		// The view must be a row built by getView, carrying its ViewHolder in the plain tag;
		// anything else is ignored.
		if(converView==null)return;
		Object object=converView.getTag();
		if(object==null || !(object instanceof ViewHolder))return;
		ViewHolder holder=(ViewHolder)object;
		
		CartProduct item=getItem(position);
		if(item==null)return;
		
		// Opening a different row clears the previous row's flag; its delete button hides when
		// notifyDataSetChanged rebinds it.
		if(mPrevPosition!=-1 && mPrevPosition!=position) {
			CartProduct prevItem=getItem(mPrevPosition);
			if(prevItem!=null && prevItem.isSwitch()) {
				prevItem.setSwitch(false);
			}
		}
		
		mPrevPosition=position;
		
		// Toggles the flag and animates the delete button out or in to match.
		if(item.isSwitch()) {//收起删除按钮
			item.setSwitch(false);
			holder.delete.startAnimation(swipeOutLeftToRight);
			holder.delete.setVisibility(View.GONE);
		}else {
			item.setSwitch(true);
			holder.delete.startAnimation(swipInRightToLeft);
			holder.delete.setVisibility(View.VISIBLE);
		}
		
		notifyDataSetChanged();
		
		Log.d("cart", "switch ["+item.isSwitch()+"]");
	}
	
	private void fillData2ItemView(View converView,ViewHolder holder,int position) {
		final CartProduct bean=getItem(position);
		// Tags are set before setChecked below, so a checked-change fired while binding reads this
		// row's current item.
		converView.setTag(R.string.key_tag_object, bean);
		holder.actionPlus.setTag(R.string.key_tag_object, bean);
		holder.actionAdd.setTag(R.string.key_tag_object, bean);
		holder.choose.setTag(R.string.key_tag_object, bean);
		holder.delete.setTag(R.string.key_tag_object, bean);
		if(bean!=null) {
			// The URL is built for the cart image size before bindImage reads the bean's key and
			// url.
			Dao.buildImageURL(bean, imageWidth, imageHeight);
			bindImage(bean.getKey(), bean.getUrl(),holder.image,null);
			
			String str=bean.getName();
			holder.name.setText(str);
			
			if(TextUtils.isEmpty(bean.getFristPropName())) {
				holder.firstProperty.setVisibility(View.GONE);
			}else {
				str=bean.getFristPropName()+ "："+bean.getFristPropValue();
				holder.firstProperty.setText(str);
				holder.firstProperty.setVisibility(View.VISIBLE);
			}
			
			if(TextUtils.isEmpty(bean.getSecondPropName())) {
				holder.secondProperty.setVisibility(View.GONE);
			}else {
				str=bean.getSecondPropName()+ "："+bean.getSecondPropValue();
				holder.secondProperty.setText(str);
				holder.secondProperty.setVisibility(View.VISIBLE);
			}
			
			// The formatted price gets an "x" appended, with the count shown in its own view
			// beside it.
			str=String.format(PRICE_VALUE, bean.getPrice());
			str+="x";
			holder.price.setText(str);
			holder.count.setText(String.valueOf(bean.getCount()));
			
			// The checkbox is enabled only for error code "1" and shows checked only when also
			// selected.
			boolean enabled="1".equals(bean.getErrorCode());
			holder.choose.setEnabled(enabled);
			holder.choose.setChecked(enabled && bean.isSelected());
			// A closed row hides its delete button as INVISIBLE here, whereas startSwitcher uses
			// GONE.
			holder.delete.setVisibility(bean.isSwitch()?View.VISIBLE:View.INVISIBLE);
			
			// The error text and its overlay layer are shown or hidden together.
			if(TextUtils.isEmpty(bean.getError())) {
				holder.error.setVisibility(View.GONE);
				holder.errorLayer.setVisibility(View.GONE);
			}else {
				holder.error.setText(bean.getError());
				holder.error.setVisibility(View.VISIBLE);
				holder.errorLayer.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	class ViewHolder {
		ImageView image;
		TextView name;
		TextView firstProperty;
		TextView secondProperty;
		TextView price;
		TextView count;
		TextView error;//错误信息
		View errorLayer;//错误时的层
		View actionAdd;
		View actionPlus;
		View delete;
		CheckBox choose;
	}

}
