/*
 * Lists PayType options, each with a selectable indicator, and tracks the chosen payment together
 * with a code. setDefualtPaymentAndCode must run before rows are drawn, because getView compares
 * each item's subId with the stored payment. Clicking an enabled row stores that PayType, tells
 * the listener and redraws, so the indicator moves. When code is 0, the type with id 2 is shown
 * disabled, unselected and with a red unsupported note.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.bean.pay.PayType;
import com.fenlera.pay.OnPaymentSelectedListener;
import com.fenlera.pay.PayUitls;
import com.tool.adapter.AbsAdapter;

public class AdapterPayment extends AbsAdapter<PayType> implements View.OnClickListener {

    private PayType payment;
    private int code;
    private OnPaymentSelectedListener listener;
    public AdapterPayment(Context context, OnPaymentSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setDefualtPaymentAndCode(PayType payment, int code) {
    	// Falls back to PayUitls' alipayment when payment is null, or when code is 0 and the given
    	// payment has id 2. Example: id 2 with code 0 gives alipayment, while id 2 with code 1 is
    	// kept.
    	this.payment = (payment == null || (payment != null&&code==0&&payment.getId()==2)) ? PayUitls.getInstance().getAlipayment() : payment;
    	this.code = code;
    }

    public PayType getPayment() {
        return payment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolderPayment holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_txt_left_icon_right, null);
            holder = new ViewHolderPayment();
            holder.left = (ImageView) convertView.findViewById(R.id.icon_left);
            holder.right = (ImageView) convertView.findViewById(R.id.icon_right);
            // The selected state set in getView chooses which state of this drawable appears.
            holder.right.setImageResource(R.drawable.new_background_select_button);
            holder.name = (TextView) convertView.findViewById(R.id.txt_left);
            holder.name.setTextColor(getContext().getResources().getColor(R.color.new_text_normal));
            holder.line = convertView.findViewById(R.id.bottom_line);
            holder.line.setVisibility(View.GONE);
            convertView.setBackgroundResource(R.drawable.new_background_normal_border);
            convertView.setPadding(1, 1, 1, 1);
            convertView.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderPayment) convertView.getTag();
        }

        PayType item = getItem(position);
        holder.left.setImageResource(item.getIconResourceId());
        // The item is stored on the row so onClick can recover which PayType was tapped.
        convertView.setTag(R.string.key_tag_integer, item);

        if(item.getId()==2&&code==0){//不支持货到付款
        	String tip = item.getName() + "\t " + String.format(RED_COLOR_TEXT, getContext().getString(R.string.payment_unsupport_delivery));
        	holder.name.setText(Html.fromHtml(tip));
        	holder.right.setSelected(false);
        	// A disabled view does not deliver clicks, so this row can never become the selection
        	// through onClick.
        	convertView.setEnabled(false);
        }else{
        	holder.name.setText(item.getName());
        	// Selection is matched by subId, not by object identity.
        	holder.right.setSelected(item.getSubId() == payment.getSubId());
        	convertView.setEnabled(true);
        }
        
        return convertView;
    }

    class ViewHolderPayment {
        ImageView left;
        TextView name;
        ImageView right;
        View line;
    }

    private static final String RED_COLOR_TEXT = "<font color='#b20700'>%s</font>";
    @Override
    public void onClick(View v) {
        Object t = v.getTag(R.string.key_tag_integer);
        // Ignores views without a PayType tag. A valid tap replaces the selection, informs the
        // listener if one was given, and refreshes every row's indicator.
        if (t != null && t instanceof PayType) {
            PayType tt = (PayType) t;
            payment = tt;
            if (listener != null) listener.onPaymentSelected(payment);
            notifyDataSetChanged();
        }
    }
}
