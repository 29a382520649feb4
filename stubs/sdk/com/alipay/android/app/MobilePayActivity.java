/*
 * Stand-in for the Alipay in-app pay screen: the activity that answers the intent
 * "com.alipay.mobilepay.android" (extra "order_info") the app starts inside its own package
 * (com.tool.pay.AliPay.pay) and whose result carries "resultStatus" ("9000" = paid). No Alipay
 * client exists here: it answers at once with status "6001" (not paid, RESULT_CANCELED).
 */
package com.alipay.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MobilePayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("resultStatus", "6001");
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
