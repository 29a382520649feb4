/*
 * Builds and shows the app's dialogs from inflated layouts: a two-button confirm dialog, a
 * configurable input dialog, a single progress dialog and a share sheet. Each dialog-building
 * method inflates a layout, wires one shared click listener to its buttons, then sets the content
 * view and shows the dialog. The listeners hold the dialog and decide when it is dismissed. The
 * only state shared across calls is the progress dialog reference in the singleton.
 */
package com.fenlera.global;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.server.ActivityShare;
import com.fenlera.dao.Dao;
import com.lib.social.Social;
import com.tool.util.UIUtils;

public class DialogUtils {

	/**
	 * Last progress dialog created by showProgressBar, kept so a later call or cancelProgressBar
	 * can dismiss it.
	 */
	private Dialog mProgress;
	
	private static DialogUtils mInstance;
	private DialogUtils(){
		
	}
	/**
	 * Lazily creates the shared instance, checking null again inside the lock so two threads
	 * racing past the first check create it only once.
	 */
	public static DialogUtils getInstance(){
		if(mInstance==null){
			synchronized (DialogUtils.class) {
				if(mInstance==null){
					mInstance = new DialogUtils();
				}
			}
		}
		return mInstance;
	}

	public void showDialog(Context context,String message,String leftButtonName,Runnable left,String rightButtonName,Runnable right){
		showDialog(context, message, leftButtonName, left, rightButtonName, right,false);
	}
	
	/**
	 * The title is always the app tip string; a button whose name is null or empty is hidden and
	 * gets no listener, so passing an empty name gives a one-button dialog.
	 */
	public void showDialog(Context context,String message,String leftButtonName,Runnable left,String rightButtonName,Runnable right,boolean cancelable){
		Dialog dialog = new Dialog(context,R.style.dialog);
		LayoutInflater inflate = LayoutInflater.from(context);
		View layout = inflate.inflate(R.layout.layout_dialog, null);
		
		TextView tv = (TextView)layout.findViewById(R.id.dialog_title);
		tv.setText(R.string.app_tip);
		
		tv = (TextView)layout.findViewById(R.id.dialog_message);
		tv.setText(message);
		
		// One listener serves both buttons and tells them apart by view id.
		DialogOnClickListener clickListener = new DialogOnClickListener(dialog, left, right);
		
		Button bt = (Button)layout.findViewById(R.id.dialog_bt_left);
		bt.setText(leftButtonName);
		if(TextUtils.isEmpty(leftButtonName)){
			bt.setVisibility(View.GONE);
		}else{
			bt.setOnClickListener(clickListener);
		}
			
		bt = (Button)layout.findViewById(R.id.dialog_bt_right);
		bt.setText(rightButtonName);
		if(TextUtils.isEmpty(rightButtonName)){
			bt.setVisibility(View.GONE);
		}else
			bt.setOnClickListener(clickListener);
		
		dialog.setContentView(layout);
		// The two-argument-shorter overload passes false, so those dialogs cannot be closed with
		// back or an outside touch.
		dialog.setCancelable(cancelable);
		dialog.show();
	}
	
	/**
	 * Maps the left and right button ids to their callbacks; a null callback just dismisses.
	 */
	class DialogOnClickListener implements View.OnClickListener{

		private Dialog dialog;
		private Runnable left;
		private Runnable right;
		
		DialogOnClickListener(Dialog dialog,Runnable left,Runnable right){
			this.dialog = dialog;
			this.left = left;
			this.right = right;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Left runs its callback before dismissing, so the callback still sees the dialog
			// open.
			case R.id.dialog_bt_left:
				if(left!=null)
					left.run();
				dialog.dismiss();
				break;
			// Right dismisses first and then runs its callback.
			case R.id.dialog_bt_right:
				dialog.dismiss();
				if(right!=null)
					right.run();
				break;
			}
		}
	}
	
	/**
	 * Callback for input dialog buttons, given the dialog and every EditText in editTextIds order
	 * so it can read them and dismiss when it chooses.
	 */
	public interface InputRunnable{
		public void run(Dialog dialog,EditText... input);
	}
	
	/**
	 * buttonName and runnable are indexed by the same position as buttonIds, so they must be at
	 * least as long; hints may be null or shorter than editTextIds.
	 */
	public void showInputDialog(Context context,int layoutResId,String message,int messageTextId,int[] editTextIds,String[] hints,String[] buttonName,int[] buttonIds,InputRunnable[] runnable,boolean cancelable){
		Dialog dialog = new Dialog(context,R.style.dialog);
		LayoutInflater inflate = LayoutInflater.from(context);
		View layout = inflate.inflate(layoutResId, null);
		
		TextView tv = (TextView)layout.findViewById(messageTextId);
		tv.setText(message);
		
		int i;
		EditText[] input = new EditText[editTextIds.length];
		for(i=0;i<editTextIds.length;i++){
			input[i] = (EditText)layout.findViewById(editTextIds[i]);
			// Only a non-empty hint at the same index replaces the layout's hint; missing entries
			// leave it as inflated.
			if(hints!=null&&hints.length>i)
				if(!TextUtils.isEmpty(hints[i]))
					input[i].setHint(hints[i]);
		}
		
		InputOnClickListener clickListener = new InputOnClickListener(dialog, buttonIds, runnable, input);
		
		for(i=0;i<buttonIds.length;i++){
			Button bt = (Button)layout.findViewById(buttonIds[i]);
			bt.setText(buttonName[i]);

			// An empty name hides that button, like showDialog.
			if(TextUtils.isEmpty(buttonName[i])){
				bt.setVisibility(View.GONE);
			}else
				bt.setOnClickListener(clickListener);

		}
		
		dialog.setContentView(layout);
		dialog.setCancelable(cancelable);
		dialog.show();
	}
	
	class InputOnClickListener implements View.OnClickListener{

		private Dialog dialog;
		private int[] buttonIds;
		private InputRunnable[] runnable;
		private EditText[] input;
		InputOnClickListener(Dialog dialog,int[] buttonIds,InputRunnable[] runnable,EditText... input){
			this.dialog = dialog;
			this.buttonIds = buttonIds;
			this.runnable = runnable;
			this.input = input;
		}
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Finds the index of the clicked id; with a callback present the dialog stays open
			// until the callback dismisses it, and without one the click just dismisses.
			for(int i=0;i<buttonIds.length;i++){
				if(id==buttonIds[i]){
					if(runnable!=null&&runnable[i]!=null)
						runnable[i].run(dialog,input);
					else
						dialog.dismiss();
					break;
				}
			}
		}
	}
	
	/**
	 * Resolves the string resource and delegates.
	 */
	public void showProgressBar(Context context,int resId){
		showProgressBar(context, context.getString(resId));
	}
	public void showProgressBar(Context context,String msg){
		// Dismisses any progress dialog still showing so only one is on screen at a time.
		cancelProgressBar();
		View root = LayoutInflater.from(context).inflate(R.layout.layout_progress_bar_view, null);
		TextView tv = (TextView)root.findViewById(R.id.message);
		tv.setText(msg);
		mProgress = new Dialog(context,R.style.style_dialog);
		mProgress.setContentView(root);
		// Not cancelable, so it stays until cancelProgressBar is called.
		mProgress.setCancelable(false);
		mProgress.show();
	}
	/**
	 * Dismisses only when a progress dialog exists and is showing; the reference is kept, so
	 * repeat calls do nothing.
	 */
	public void cancelProgressBar(){
		if(mProgress!=null&&mProgress.isShowing()){
			mProgress.dismiss();
		}
	}

	/**
	 * The share text is put under both title and data; the dialog uses the default cancelable
	 * setting.
	 */
	public void showShareDialog(Context context,String data,String image,String shareUrl){
		Dialog dialog = new Dialog(context,R.style.dialog);
		ShareClickListener clickListener = new ShareClickListener(dialog, context);
		View root = LayoutInflater.from(context).inflate(R.layout.layout_dialog_share, null);
		// One Intent carries the share extras and is set as the tag on every button, including
		// cancel, so the listener can read it back from the clicked view.
		Intent intent = new Intent();
		intent.putExtra("image", image);
		intent.putExtra("title", data);
		intent.putExtra("data", data);
		intent.putExtra("url", shareUrl);
		View view = root.findViewById(R.id.bt_weibo);
		view.setTag(intent);
		view.setOnClickListener(clickListener);
		
		view = root.findViewById(R.id.bt_wx_friend);
		view.setTag(intent);
		view.setOnClickListener(clickListener);
		
		view = root.findViewById(R.id.bt_wx_friends);
		view.setTag(intent);
		view.setOnClickListener(clickListener);
		
		view = root.findViewById(R.id.cancel);
		view.setTag(intent);
		view.setOnClickListener(clickListener);
		
		dialog.setContentView(root);
		dialog.show();
	
	}
	
	class ShareClickListener implements View.OnClickListener{

		private Dialog dialog;
        private Context context;
		ShareClickListener(Dialog dialog,Context context){
			this.dialog = dialog;
            this.context = context;
		}
		@Override
		public void onClick(View v) {
			// Clicks on a view without an Intent tag are ignored.
			Object obj = v.getTag();
			Intent i = null;
			if(obj!=null
					&&obj instanceof Intent){
				i = (Intent)obj;
			}
			if(i!=null){
				int id;
				id = v.getId();
				switch (id) {
				case R.id.bt_weibo:
					// Reuses the tagged Intent with its extras as the launch Intent for the share
					// activity.
					i.setClass(context,ActivityShare.class);
					context.startActivity(i);
					dialog.dismiss();
					break;

				case R.id.bt_wx_friend:{
						// Takes a fixed entry of the app key array; the path comes from
						// Dao.getFilePath for the image extra.
						String appkey = context.getResources().getStringArray(R.array.third_app_key)[2];
						if(Social.isWeixinInstalled(context, appkey)){
							 String path = Dao.getFilePath(i.getStringExtra("image"), true);
							 boolean sended = Social.share2Weixin(context, appkey, null, i.getStringExtra("data"), path, 
										i.getStringExtra("url"), 0, R.drawable.ic_share_space);
							 // The dialog closes only when the share call reports it was sent; the
							 // log entry is recorded either way once the app check passes.
							 if(sended)
								 dialog.dismiss();
                            Fenlera.getLogAPI().recordLog("share_to_weixin_circle");
						}else
							UIUtils.displayToast(context, R.string.tip_weixin_uninstalled);
					}
					break;
				case R.id.bt_wx_friends:{
						String appkey = context.getResources().getStringArray(R.array.third_app_key)[2];
						if(Social.isWeixinInstalled(context, appkey)){
							 String path = Dao.getFilePath(i.getStringExtra("image"), true);
							 // Same as the branch above except for the scene argument and the log
							 // name.
							 boolean sended = Social.share2Weixin(context,appkey,null,i.getStringExtra("data"),path,i.getStringExtra("url"),1,R.drawable.ic_share_space);
							 if(sended)
								 dialog.dismiss();
                            Fenlera.getLogAPI().recordLog("share_to_weixin_frend");
						}else
                            UIUtils.displayToast(context, R.string.tip_weixin_uninstalled);
					}
					break;
				// Cancel only dismisses; the Intent tag is not used.
				case R.id.cancel:
					dialog.dismiss();
					break;
				}
	
			}
		}
		
	}
}
