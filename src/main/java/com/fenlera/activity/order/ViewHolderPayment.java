/*
 * Holds a payment row's name text and its left and right images.
 */
package com.fenlera.activity.order;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The Class ViewHolderPayment.
 */
class ViewHolderPayment {
    ImageView left;
    TextView name;
    ImageView right;
}
