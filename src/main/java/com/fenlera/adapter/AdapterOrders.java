/*
 * Lists orders, where each OrderPaymentBean row shows a status block, up to two product
 * sub-orders, a payment block and action buttons. getView builds a ParentViewHolder once per row
 * view and calls fillViewWithData to bind the bean. fillSubOrderView resizes each sub-order's
 * product list by inflating or removing child item views, then fills them. Exchange and track
 * clicks start activities with the order id. Pay and whole-row clicks post messages 37 and 39
 * carrying the position to the handler passed in. updateDataSet records sysTime so that payment
 * countdowns subtract the time elapsed since the list arrived.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.exchange.ActivityExchangeProduct;
import com.fenlera.activity.logistics.ActivityLogisticsDetails;
import com.fenlera.bean.order.OrderBean;
import com.fenlera.bean.order.OrderPaymentBean;
import com.fenlera.bean.order.OrderProduct;
import com.fenlera.dao.Dao;
import com.fenlera.view.TimerTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tool.adapter.ImageLoadAdapter;
import com.tool.load.cache.Extra;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class AdapterOrders extends ImageLoadAdapter<OrderPaymentBean, Extra> implements View.OnClickListener {

    /**
     * These two arrays are parallel. Index 0 is the fenlera sub-order and index 1 the shangpin
     * one, matching the two-slot root and productLayout arrays in ParentViewHolder and the fixed
     * indices used in fillViewWithData.
     */
    private final int[] orderOriginTitle = {R.string.order_fenlera_product, R.string.order_shangpin_product};
    private final int[] productLayoutId = {R.id.layout_fenlera_order, R.id.layout_shangpin_order};
    private final int width;
    private final int height;
    private final String PRICE_FORMAT;
    private final String COUNT_FORMAT;
    private final String ORDER_STATUS_NAME;
    private final String ORDER_PAY_AMOUNT_NAME;
    private final String ORDER_NEED_PAY_AMOUNT_NAME;
    private final String ORDER_PRICE;
    /**
     * A non-breaking space entity, so the gap between order id and date survives HTML parsing.
     */
    private final String SPACE = "&nbsp;";
    /**
     * Shows the first argument (status) in red and the second argument on the next line.
     */
    private final String ORDER_STATUS_VALUE_FORMAT = "<font color='#de4747'>%1$s</font><br>%2$s";

    public AdapterOrders(Context context, Handler handler, String caller) {
        super(context, Dao.getImageCacheDir(), true, R.color.new_text_while, R.color.new_text_while);
        width = (int) context.getResources().getDimension(R.dimen.ui_cart_image_w);
        height = (int) context.getResources().getDimension(R.dimen.ui_cart_image_h);
        PRICE_FORMAT = getString(R.string.order_product_price);
        COUNT_FORMAT = getString(R.string.order_product_count);
        // Labels are built once here with "\n" so that each one lines up with the two-line values
        // set beside it.
        ORDER_STATUS_NAME = getString(R.string.order_status_name) + "\n" + getString(R.string.order_no);
        String payment = getString(R.string.order_payment_name);
        ORDER_PAY_AMOUNT_NAME = payment + "\n" + getString(R.string.order_pay_amount_name);
        ORDER_NEED_PAY_AMOUNT_NAME = payment + "\n" + getString(R.string.order_need_pay_amount_name);
        ORDER_PRICE = getString(R.string.price);
        this.mCaller = caller;
        this.mHandler = handler;
    }

    public void remove(int position) {
        // Out-of-range positions, including -1, are silently ignored.
        if (position > -1 && position < getCount()) {
            getDataSet().remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Marks the order as no longer payable or cancellable. stopTimer true hides the tracking
     * button, and false shows it. Because canPay becomes false, the next bind stops the countdown
     * and shows the action layout instead of the pay button.
     */
    public void updateOrderStatus(int position, String status, boolean stopTimer) {
        OrderPaymentBean bean = getItem(position);
        bean.setCanPay(false);
        if (stopTimer) {
            bean.setCanLogistics(false);
        } else {
            bean.setCanLogistics(true);
        }
        bean.setCanCancel(false);
        bean.setStatusDesc(status);
        notifyDataSetChanged();
    }

    @Override
    public int getItemMaxImageWidth() {
        return width;
    }

    @Override
    public int getItemMaxImageHeigth() {
        return height;
    }

    @Override
    public void updateDataSet(List<OrderPaymentBean> list) {
        super.updateDataSet(list);
        // Taken after the new list is stored. fillViewWithData subtracts (now - sysTime) from each
        // expire value, so the countdown shrinks as time passes after loading.
        sysTime = System.currentTimeMillis();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ParentViewHolder holder = null;
        if (convertView == null) {
            holder = new ParentViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_orders_view, null);
            holder.status = (TextView) convertView.findViewById(R.id.order_status_left);
            holder.statusValue = (TextView) convertView.findViewById(R.id.order_status_right);

            // Binds both sub-order sections once per row view. Their origin titles are fixed, so
            // they are set here rather than on every bind.
            int length = orderOriginTitle.length;
            for (int i = 0; i < length; i++) {
                View root = convertView.findViewById(productLayoutId[i]);
                TextView tv = (TextView) root.findViewById(R.id.order_product_origin);
                tv.setText(orderOriginTitle[i]);
                holder.productLayout[i] = (LinearLayout) root.findViewById(R.id.layout_product);
                holder.root[i] = root;
            }

            View root = convertView.findViewById(R.id.layout_actions);

            holder.payment = (TextView) root.findViewById(R.id.order_payment_left);
            holder.paymentValue = (TextView) root.findViewById(R.id.order_payment_right);
            holder.actionLayout = root.findViewById(R.id.order_layout_action);
            holder.exchangeProduct = root.findViewById(R.id.order_exchange);
            holder.trackOrder = root.findViewById(R.id.order_track);
            holder.payOrder = root.findViewById(R.id.order_pay);
            holder.timer = (TimerTextView) root.findViewById(R.id.order_timer);

            // All three buttons and the row itself share this listener. onClick tells them apart
            // by view id.
            holder.exchangeProduct.setOnClickListener(this);
            holder.trackOrder.setOnClickListener(this);
            holder.payOrder.setOnClickListener(this);
            convertView.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ParentViewHolder) convertView.getTag();
        }
        OrderPaymentBean product = getItem(position);
        if (product != null) {
            // The row view carries its position, which the default branch of onClick reads back.
            convertView.setTag(R.string.key_tag_object, position);
            fillViewWithData(product, holder, position);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Exchange and track views carry the order id, while the pay button and the row carry the
        // position. A view without this tag does nothing.
        Object obj = v.getTag(R.string.key_tag_object);
        if (obj != null) {
            switch (v.getId()) {
                case R.id.order_exchange:
                    Intent exchange = new Intent(getContext(), ActivityExchangeProduct.class);
                    exchange.putExtra("data", obj.toString());
                    exchange.putExtra("caller", mCaller);
                    getContext().startActivity(exchange);
                    MobclickAgent.onEvent(getContext(), "Submit_ShenQingTuiHuo");
                    break;
                case R.id.order_track:
                    Intent track = new Intent(getContext(), ActivityLogisticsDetails.class);
                    track.putExtra("data", obj.toString());
                    track.putExtra("caller", mCaller);
                    getContext().startActivity(track);
                    //物流查询
                    MobclickAgent.onEvent(getContext(), "Submit_ChaKanWuLiu");

                    break;
                case R.id.order_pay:
                    // Guards the cast, because only this branch expects the tag to be a position.
                    if (obj instanceof Integer) {
                        int position = (Integer) obj;
                        Message msg = mHandler.obtainMessage();
                        msg.what = 37;
                        msg.arg1 = position;
                        mHandler.sendMessage(msg);
                    }

                    break;
                // Reached for the row view, the only other view registered with this listener.
                // getView always tags it with an Integer position.
                default:
                    int position = (Integer) obj;
                    Message msg = mHandler.obtainMessage();
                    msg.what = 39;
                    msg.arg1 = position;
                    mHandler.sendMessage(msg);
                    break;
            }
        }
    }

    @Override
    protected void bindImage(String key, String path, ImageView image, Extra extra) {
        ImageLoader.getInstance().displayImage(path, image);
    }

    @Override
    public void onDestroy() {
        // After destruction the handler reference is dropped, so this adapter no longer keeps it.
        if (mHandler != null) {
            mHandler = null;
        }
        super.onDestroy();
    }

    private long sysTime;
    private String mCaller;

    class ParentViewHolder {
        /**
         * Two slots, one per entry in orderOriginTitle and productLayoutId.
         */
        View root[] = new View[2];
        LinearLayout productLayout[] = new LinearLayout[2];
        TextView status;
        TextView statusValue;

        TextView payment;
        TextView paymentValue;
        View actionLayout;
        View exchangeProduct;
        View trackOrder;
        View payOrder;
        TimerTextView timer;
    }

    class ChildViewHolder {
        ImageView image;
        TextView name;
        TextView fristPropAndPrice;
        TextView secondPropAndCount;
        View line;
    }

    /**
     * Inflates size item views, tags each with its ChildViewHolder, and appends them to parent.
     * fillSubOrderView relies on that tag when binding. A null parent adds nothing.
     */
    protected void createAndAddChildForParent(ViewGroup parent, int size) {
        if (parent != null) {
            for (int i = 0; i < size; i++) {
                ChildViewHolder holder = new ChildViewHolder();
                View childView = LayoutInflater.from(getContext()).inflate(R.layout.layout_adapter_order_item_view, null);
                holder.image = (ImageView) childView.findViewById(R.id.image);
                holder.name = (TextView) childView.findViewById(R.id.txt_item_0);
                holder.fristPropAndPrice = (TextView) childView.findViewById(R.id.txt_item_1);
                holder.secondPropAndCount = (TextView) childView.findViewById(R.id.txt_item_2);
                holder.line = childView.findViewById(R.id.line);
                childView.setTag(holder);
                parent.addView(childView);
            }
        }
    }

    private Handler mHandler;

    private String getString(int res) {
        return getContext().getString(res);
    }

    private void fillViewWithData(OrderPaymentBean bean, ParentViewHolder pHolder, int position) {
        // Tags are reassigned on every bind because recycled row views may hold another order's id
        // or position.
        pHolder.exchangeProduct.setTag(R.string.key_tag_object, bean.getId());
        pHolder.trackOrder.setTag(R.string.key_tag_object, bean.getId());
        pHolder.payOrder.setTag(R.string.key_tag_object, position);

        pHolder.status.setText(ORDER_STATUS_NAME);


        // Example: status "Paid", id 123 and date D give red "Paid", then "123", three
        // non-breaking spaces and D on the next line.
        String value = String.format(ORDER_STATUS_VALUE_FORMAT, bean.getStatusDesc(),
                new StringBuilder().append(bean.getId()).append(SPACE).append(SPACE).append(SPACE).append(bean.getDate()).toString());
        Spanned span = Html.fromHtml(value);
        pHolder.statusValue.setText(span);
        //fill fenlera and shangpin sub-order views with data
        if (bean.isFenleraProductEmpty()) {
            pHolder.root[0].setVisibility(View.GONE);
        } else {
            pHolder.root[0].setVisibility(View.VISIBLE);
            fillSubOrderView(pHolder.productLayout[0], bean.getFenleRaOrder());
        }
        if (bean.isShangpinProductEmpty()) {
            pHolder.root[1].setVisibility(View.GONE);
        } else {
            pHolder.root[1].setVisibility(View.VISIBLE);
            fillSubOrderView(pHolder.productLayout[1], bean.getShangPinOrder());
        }
        // The payment method name goes on the first line and the formatted pay amount on the
        // second.
        String payName = bean.getPayment().getName() + "\n";
        payName = payName + String.format(ORDER_PRICE, bean.getPayAmount());
        pHolder.paymentValue.setText(payName);

        // Payable orders show the pay button and a running timer with the action layout hidden.
        // Other orders hide pay, stop the timer, and show tracking and exchange according to their
        // flags.
        if (bean.isCanPay()) {
            pHolder.payment.setText(ORDER_PAY_AMOUNT_NAME);
            pHolder.payOrder.setVisibility(View.VISIBLE);
            long time;
            // Example: an expire value of 600000 ms, bound 60000 ms after updateDataSet, starts
            // the timer at 540000 ms.
            time = bean.getExpireDate() - (System.currentTimeMillis() - sysTime);
            pHolder.timer.updateTimer(time);
            pHolder.actionLayout.setVisibility(View.GONE);
        } else {
            pHolder.payment.setText(ORDER_NEED_PAY_AMOUNT_NAME);
            pHolder.payOrder.setVisibility(View.GONE);
            pHolder.actionLayout.setVisibility(View.VISIBLE);
            pHolder.timer.stop();
            pHolder.trackOrder.setVisibility(bean.isCanLogistics() ? View.VISIBLE : View.GONE);
            pHolder.exchangeProduct.setVisibility(bean.isCanExchange() ? View.VISIBLE : View.GONE);
        }


    }

    private void fillSubOrderView(ViewGroup layout, OrderBean order) {
        List<OrderProduct> products = order.getProducts();
        int size = products.size();
        // Reconciles existing children with the product count. For 4 products and 2 children, 2
        // are added. For 3 products and 5 children, indices 4 then 3 are removed.
        int cc = layout.getChildCount();
        if (size > cc) {
            createAndAddChildForParent(layout, size - cc);
        } else if (cc > size) {
            // Removing from the end keeps the lower indices valid while the loop runs.
            for (int i = cc - 1; i >= size; i--) {
                layout.removeViewAt(i);
            }
        }
        for (int i = 0; i < size; i++) {
            View childView = layout.getChildAt(i);
            ChildViewHolder holder = (ChildViewHolder) childView.getTag();
            // Only the last product hides its divider line.
            fillProductViewWithData(products.get(i), holder, i == size - 1);
        }
    }

    private void fillProductViewWithData(OrderProduct product, ChildViewHolder cHolder, boolean isLastItem) {
        // Called with the cart image size before the product's key and url are read for binding.
        Dao.buildImageURL(product, width, height);
        bindImage(product.getKey(), product.getUrl(), cHolder.image, null);
        String title = new StringBuilder().append(product.getBrand()).append(product.getName()).toString();
        cHolder.name.setText(title);
        String des = new StringBuilder().append(product.getFristPropName()).append(":").append(product.getFristPropValue()).append("\n").append(String.format(PRICE_FORMAT, product.getPrice())).toString();
        cHolder.fristPropAndPrice.setText(des);
        // An empty second property name yields "". The newline is still added, so the count always
        // sits on the second line.
        String size = TextUtils.isEmpty(product.getSecondPropName()) ? "" : new StringBuilder().append(product.getSecondPropName()).append(":").append(product.getSecondPropValue()).toString();
        size = new StringBuilder().append(size).append("\n").append(String.format(COUNT_FORMAT, product.getCount())).toString();
        cHolder.secondPropAndCount.setText(size);
        cHolder.line.setVisibility(isLastItem ? View.GONE : View.VISIBLE);
    }
}
