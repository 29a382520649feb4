/*
 * Shows the gift card balance and recent history, fetching them from the server each time the
 * fragment resumes. The reply JSON is parsed into a GiftCardHistoryBean. A valid bean fills the
 * list adapter and the balance label; otherwise the error panel shows the server message and
 * becomes tappable to retry. The recharge button asks the host activity to switch to view 3.
 */
package com.fenlera.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.adapter.AdapterGiftCardHistory;
import com.fenlera.bean.card.GiftCardHistory;
import com.fenlera.bean.card.GiftCardHistoryBean;
import com.fenlera.dao.Dao;
import com.fenlera.view.OnGiftCardViewChange;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;

import java.util.List;

/**
 * 礼品卡余额最近历史
 */
public class GiftCardHistroyFragment extends BaseFragment implements
		View.OnClickListener, OnHttpCallbackListener {
	private RelativeLayout layout;
	private View mTitle;
	private TextView mTitleCenter;
	private ListView mListView;
	private View root, mTipsView;
	private ImageView mErrorImage;
	private TextView mError;
	private HttpHandler mHandler;
	private GiftCardHistoryBean mCardHistoryBean;
	private List<GiftCardHistory> mGiftCardHistories;
	private AdapterGiftCardHistory mAdapterGiftCardHistory;

	private OnGiftCardViewChange listener;

	private View emptyView;

	private TextView mCount;

	private ImageView empty_icon;
	private TextView empty_message;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnGiftCardViewChange, or this cast throws
		// ClassCastException.
		listener = (OnGiftCardViewChange) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		layout = (RelativeLayout) inflater.inflate(R.layout.layout_gift_history,
				container, false);
		// The adapter is built before intiView and the handler, and the same adapter is reused for
		// every reply.
		mAdapterGiftCardHistory = new AdapterGiftCardHistory(getActivity());
		intiView();
		mHandler = new HttpHandler(getActivity(), this);

		return layout;
	}

	@Override
	public void onResume() {
		// The error panel also serves as the loading indicator: it is shown with a loading text
		// until a reply hides it or replaces the text.
		mTipsView.setVisibility(View.VISIBLE);
		mError.setText(getActivity().getResources().getString(R.string.tip_data_is_loading));
		// Runs on every resume, so coming back to this screen always fetches the history again.
		Fenlera.getAPI().queryGiftCardHistory(mHandler, 45000,
				Dao.getUser().getId(), Dao.getUser().getSessionId());
		super.onResume();
	}

	private void intiView() {
		mTitle = layout.findViewById(R.id.layout_title);
		mTitleCenter = (TextView) mTitle.findViewById(R.id.txt_center);
		mTitleCenter.setText(getActivity().getString(R.string.gift_card_title));
		mTitleCenter.setGravity(Gravity.CENTER);
		mTitleCenter.setTextColor(getActivity().getResources().getColor(
				R.color.new_text_while));
		ImageView iv_left = (ImageView) layout.findViewById(R.id.icon_left);
		iv_left.setImageResource(R.drawable.bt_back);
		iv_left.setOnClickListener(this);
		root = layout.findViewById(R.id.layout_root);
		emptyView = layout.findViewById(R.id.layout_empty);
		empty_icon = (ImageView) emptyView.findViewById(R.id.empty_icon);
		empty_message = (TextView) emptyView.findViewById(R.id.txt_empty_message);
		empty_message.setText(getActivity().getResources().getString(R.string.tip_input_gift_card_history));
		empty_icon.setImageResource(R.drawable.ic_empty_giftcard);

		mTipsView = layout.findViewById(R.id.layout_error);
		mErrorImage = (ImageView) mTipsView.findViewById(R.id.error_icon);
		mErrorImage.setImageResource(R.drawable.ic_attention);
		mError = (TextView) mTipsView.findViewById(R.id.tv_error);

		mCount = (TextView) layout.findViewById(R.id.giftcard_count);

		mListView = (ListView) layout.findViewById(R.id.list_history);
		layout.findViewById(R.id.tv_recharge).setOnClickListener(this);
	}

	@Override
	public void doInBackground(Message msg) {
	}

	@Override
	public void onPostExecute(Message msg) {
		Bundle data = msg.getData();
		if (data != null && data.containsKey("data")) {
			String json = data.getString("data");
			mCardHistoryBean = GiftCardHistoryBean.getFromJSONString(json);
			// An invalid bean hides the progress bar in the panel, shows the server message and
			// registers the panel for clicks, so onClick can send the query again.
			if (mCardHistoryBean.isVailde()) {
				mGiftCardHistories = mCardHistoryBean.getmList();
				refreshView();
			} else {
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
				mError.setText(mCardHistoryBean.getMsg());
				mTipsView.setOnClickListener(this);
			}
		}

	}

	/**
	 * Fills the screen from mCardHistoryBean and mGiftCardHistories, so it must run only after a
	 * valid reply has set both. The empty view is shown only when the list is null; the balance,
	 * the adapter and the root layout are set in every case.
	 */
	private void refreshView() {
		if (mGiftCardHistories == null) {
			emptyView.setVisibility(View.VISIBLE);
		}
		mCount.setText(String.valueOf(mCardHistoryBean.getBalance()));
		mAdapterGiftCardHistory.updateDataSet(mGiftCardHistories);
		mListView.setAdapter(mAdapterGiftCardHistory);
		mTipsView.setVisibility(View.GONE);
		root.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_left:
			getActivity().finish();
			break;
		// Tapping the error panel sends the same query again; the panel only takes clicks after an
		// invalid reply.
		case R.id.layout_error:
			Fenlera.getAPI().queryGiftCardHistory(mHandler, 45000,
					Dao.getUser().getId(), Dao.getUser().getSessionId());
			break;
		case R.id.tv_recharge:
			listener.onGiftCardViewChange(3);
			break;
		default:
			break;
		}

	}

	@Override
	public void onDestroy() {
		if (mAdapterGiftCardHistory != null) {
			// Clears and drops the adapter before the handler is shut down.
			mAdapterGiftCardHistory.clearDataSet();
			mAdapterGiftCardHistory = null;
		}
		if (mHandler != null) {
			mHandler.onDestory();
		}
		super.onDestroy();
	}

}
