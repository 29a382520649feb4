/*
 * Renders each LogisticsStatus as a timeline row: a text label next to a dot image and a line
 * image. getView reuses row views through a ViewHolder stored as the view tag. Every bound row is
 * first reset to gray colors and zero padding. Position 0 is then restyled in red with extra top
 * and right padding and plain text. Later rows get HTML text in which the place is wrapped by
 * ORDER_FEE_DETAIL.
 */
package com.fenlera.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.bean.logistics.LogisticsStatus;
import com.tool.adapter.AbsAdapter;

public class AdapterLogisticsDetail extends AbsAdapter<LogisticsStatus> {
    public AdapterLogisticsDetail(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_adapter_logistics_detail, null);
            holder.tv = (TextView) convertView.findViewById(R.id.txt_label);
            holder.iv_dot = (ImageView) convertView.findViewById(R.id.iv_dot);
            holder.iv_line = (ImageView) convertView.findViewById(R.id.iv_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LogisticsStatus bean = getItem(position);
        // Only later rows use this HTML-wrapped place. For example, place "X" becomes "<font
        // color='#2d2d2d'>X</font>".
        String stylized_font_2 = bean == null ? "" : String.format(ORDER_FEE_DETAIL, bean.getPlace());

        if(bean != null) {
            // Recycled views may carry the red styling and padding of position 0, so each bind
            // restores the gray defaults before deciding on highlighting.
            holder.tv.setTextColor(getContext().getResources().getColor(R.color.new_text_normal));
            holder.iv_dot.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_dot_gray));
            holder.iv_line.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_line_gray));
            convertView.setPadding(0, 0, 0, 0);
            if(position == 0) {
                // Padding values are raw pixels passed to setPadding, in the order left, top,
                // right, bottom.
                convertView.setPadding(0, 40, 40, 0);
                // Plain text, so a tab separates place from description and a real newline puts
                // the date on its own line. An empty place contributes nothing.
                String text = (TextUtils.isEmpty(bean.getPlace()) ? "" : bean.getPlace()) + "\t" + bean.getDesc() + "\n" + bean.getDate();
                holder.tv.setTextColor(getContext().getResources().getColor(R.color.new_text_red));
                holder.tv.setText(text);
                holder.iv_dot.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_dot_red));
                holder.iv_line.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_line_red));
            } else {
                // This text goes through Html.fromHtml, so the line break must be "<br>" rather
                // than "\n".
                String text = (TextUtils.isEmpty(stylized_font_2) ? "" : stylized_font_2) + "\t" + bean.getDesc() + "<br>" + bean.getDate();
                holder.tv.setText(Html.fromHtml(text));
            }

        }
        return convertView;
    }

    /**
     * As an instance field it is initialised before the constructor body runs, so it is ready when
     * getView first formats with it.
     */
    private final String ORDER_FEE_DETAIL = "<font color='#2d2d2d'>%1$s</font>";

    static class ViewHolder {
        TextView tv;
        ImageView iv_dot;
        ImageView iv_line;
    }
}
