/*
 * Plain holder of one payment row's two images and name view.
 */
package com.fenlera.activity.trade;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolderPayment {

    ImageView left;
    ImageView right;
    TextView name;

}
