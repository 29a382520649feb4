/*
 * Holds one product row's name, property, price, count and image views.
 */
package com.fenlera.activity.order;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The Class ViewHolder.
 */
class ViewHolder {

    TextView brandAndName;
    TextView firstPropAndPrice;
    TextView secondPropAndCount;
    ImageView image;
}
