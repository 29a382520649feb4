/*
 * Shows a vertical list of payment-method rows, tracks which one the user picked, and hands that
 * choice to PayUitls to start payment. setPayments stores the list and current choice, or replaces
 * them with a single Ali or YI entry when those flows are active. refreshView then builds any
 * missing rows through createAndAddPayment and re-binds each row's icon, label, enabled state and
 * selection mark. Each row keeps its ViewHolderPayment as its plain tag and its list position
 * under R.string.key_tag_integer, and OnPaymentClickListener reads that position to change the
 * selection. The hosting Context must be an Activity, and startPay needs a BaseLoadingActivity.
 */
package com.fenlera.pay;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.aliwallet.AliWallet;
import com.fenlera.bean.pay.PayType;
import com.tool.pay.IPayment;
import com.tool.pay.PaymentFactory;

import java.util.ArrayList;
import java.util.List;

public class PaymentView extends FrameLayout {

	/**
	 * Current selection; refreshView marks the rows whose subId equals its subId, and startPay
	 * pays with it.
	 */
	private PayType payment;
	private List<PayType> payments;
	private LinearLayout layout;
	private OnClickListener clickListener;
	private OnPaymentSelectedListener paymentSelectedListener;

	private static final String RED_COLOR_TEXT = "<font color='#b20700'>%s</font>";

	/**
	 * Delivery code from setPayments or refreshPayment; when it equals SUPORT_UNDELIVEY_CASH the
	 * cash row is shown disabled.
	 */
	private int code;

	/**
	 * Probed once in initView; while false, Lakala rows are skipped during rebinding.
	 */
	private boolean isLakalaInstalled = false;

	public static final int SUPORT_UNDELIVEY_CASH = 0;
	private int orderType;

	public PaymentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public PaymentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PaymentView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Called by every constructor. The container is inflated without being attached and then added
	 * by hand, and the getContext() cast means the view must be built with an Activity context.
	 */
	private void initView() {
		layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_view, this, false);
		this.addView(layout);
		// 21 is the Lakala payment id
		IPayment _p = PaymentFactory.createPayment((Activity) getContext(), 21, 0x21);
		// Only the validity answer is kept; the probe object is released right after.
		isLakalaInstalled = _p.isPaymentVailde(-1);
		_p.onDestory();
		clickListener = new OnPaymentClickListener();
	}

	private void refreshView() {
		// Rows are only ever added. If the list shrinks, rows past its size stay but lose their
		// position tag.
		int cnt = layout.getChildCount();
		PayUitls.getInstance().checkPaymentsValide((Activity) getContext(), payments);
		int count = payments.size();
		// For example, 3 rows and 5 payments add 2 rows, while 5 rows and 3 payments add none and
		// the final loop clears the tags of rows 3 and 4.
		if (cnt < count) {
			int newAdd = count - cnt;
			createAndAddPayment(newAdd);
		}
		for (int i = 0; i < count; i++) {
			View child = layout.getChildAt(i);
			if (child == null)
				continue;
			PayType pay = payments.get(i);
			if ((pay.getId() == 21) && !isLakalaInstalled)
				continue;
			// OnPaymentClickListener reads this keyed position tag, which is separate from the
			// holder stored in the plain tag.
			child.setTag(R.string.key_tag_integer, i);
			Object obj = child.getTag();
			if ((obj == null) || !(obj instanceof ViewHolderPayment))
				continue;
			ViewHolderPayment holder = (ViewHolderPayment) obj;
			holder.left.setImageResource(pay.getIconResourceId());
			// Cash payment (id 2) is disabled when delivery does not support it
			if (pay.getId() == 2 && code == SUPORT_UNDELIVEY_CASH) {
				String txt = pay.getName() + "\t "
						+ String.format(RED_COLOR_TEXT, getContext().getString(R.string.payment_unsupport_delivery));
				holder.name.setText(Html.fromHtml(txt));
				holder.right.setSelected(false);
				child.setEnabled(false);
			} else {
				holder.name.setText(pay.getName());
				// Selection is matched by subId, so every entry sharing the chosen subId is drawn
				// selected; payment must be non-null here.
				holder.right.setSelected(pay.getSubId() == payment.getSubId());
				child.setEnabled(true);
			}
		}
		// Clearing the position makes onClick ignore these leftover rows.
		for (int i = count; i < layout.getChildCount(); i++)
			layout.getChildAt(i).setTag(R.string.key_tag_integer, null);
		layout.invalidate();
	}

	/**
	 * Appends rows after any existing ones, each with its own holder and the shared click
	 * listener. The old last row gets its separator turned on because it is no longer last, and
	 * within the batch every row but the final one shows its line, so a count of 3 lights rows 0
	 * and 1.
	 */
	private void createAndAddPayment(int count) {
		if (count < 1)
			return;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) getContext().getResources().getDimension(R.dimen.ui_35_dip));
		if (layout.getChildCount() > 0)
			layout.getChildAt(layout.getChildCount() - 1).findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
		for (int i = 0; i < count; i++) {
			View child = LayoutInflater.from(getContext()).inflate(R.layout.layout_txt_left_icon_right, null);
			ViewHolderPayment holder = new ViewHolderPayment();
			holder.left = (ImageView) child.findViewById(R.id.icon_left);
			holder.right = (ImageView) child.findViewById(R.id.icon_right);
			holder.right.setImageResource(R.drawable.new_background_select_button);
			holder.name = (TextView) child.findViewById(R.id.txt_left);
			holder.name.setTextColor(getContext().getResources().getColor(R.color.new_text_normal));
			if (i < count - 1)
				child.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
			child.setTag(holder);
			layout.addView(child, params);
			child.setOnClickListener(clickListener);
		}

	}

	/**
	 * Fallback used by setPayments when Lakala is not valid; id 20 is also the id given to the Ali
	 * wallet entry.
	 */
	private PayType getAlipayment() {
		PayType pay = new PayType();
		pay.setId(20);
		pay.setName(getContext().getString(R.string.ali_payment));
		return pay;
	}

	public PayType getPayment() {
		return payment;
	}

	/**
	 * Re-renders with a new delivery code and keeps the current list and selection.
	 */
	public void refreshPayment(int code) {
		this.code = code;
		refreshView();
	}

	/**
	 * Ali wallet or fast-login state takes priority over YI. Either one replaces the list with a
	 * single entry that becomes the selection and is reported to the listener, and neither branch
	 * updates code.
	 */
	public void setPayments(List<PayType> payments, PayType payment, int code, int orderType) {
		if (AliWallet.getAliWalletToken().isFromAliWallet() || AliWallet.getAliFastLoginData().isAuthed()) {
			PayType pay = new PayType();
			pay.setId(20);
			if (AliWallet.getAliWalletToken().isFromAliWallet()) {
				// Only the wallet-token case gets subId 51; the fast-login case keeps the default
				// subId.
				pay.setSubId(51);
			}
			pay.setName(getContext().getString(R.string.ali_payment));
			this.payments = new ArrayList<PayType>(1);
			this.payments.add(pay);
			this.payment = pay;
			if (paymentSelectedListener != null)
				paymentSelectedListener.onPaymentSelected(pay);
		} else if (YIPayToken.isFromYIPay()) {
			PayType pay = new PayType();
			pay.setId(24);
			pay.setName(getContext().getString(R.string.yi_payment));
			this.payments = new ArrayList<PayType>(1);
			this.payments.add(pay);
			this.payment = pay;
			if (paymentSelectedListener != null)
				paymentSelectedListener.onPaymentSelected(pay);
		} else {
			this.payments = payments;
			this.payment = payment;
			this.code = code;
		}
		this.orderType = orderType;
		// Tests the payment argument, not this.payment, so it runs even when a single-entry branch
		// above replaced the selection.
		if (!PayUitls.getInstance().isLakalaPaymentVailde() && payment.getId() == 21) {
			this.payment = getAlipayment();
		}
		// Gated on the list argument, so a null or empty argument leaves the view unrefreshed even
		// when a single-entry list was set above.
		if (payments != null && !payments.isEmpty())
			refreshView();
	}

	public void setOnPaymentSelectListener(OnPaymentSelectedListener listener) {
		this.paymentSelectedListener = listener;
	}

	public void startPay(String orderId, OnPaymentCompleteListener listener) {
		PayUitls.getInstance().startPay((BaseLoadingActivity) getContext(), listener, orderId, payment, orderType);
	}

	class OnPaymentClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Object obj = v.getTag(R.string.key_tag_integer);
			if (obj == null || !(obj instanceof Integer))
				return;
			int position = (Integer) obj;
			// The selection is updated before refreshView so the clicked row is drawn selected,
			// and the listener is told afterwards.
			payment = payments.get(position);
			refreshView();
			if (paymentSelectedListener != null)
				paymentSelectedListener.onPaymentSelected(payment);
		}

	}

	class ViewHolderPayment {

		ImageView left;

		ImageView right;

		TextView name;

	}

}
