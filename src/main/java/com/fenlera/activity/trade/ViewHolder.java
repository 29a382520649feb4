/*
 * Plain holder of one row's image and three text views, with package-only fields.
 */
package com.fenlera.activity.trade;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {

    ImageView image;
    TextView brandAndName;
    TextView firstPropAndPrice;
    TextView secondPropAndCount;

}
