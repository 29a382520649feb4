/*
 * Stand-in for the Alipay in-app pay screen: the activity that answers the intent
 * "com.alipay.mobilepay.android" (extra "order_info") the app starts inside its own package
 * (com.tool.pay.AliPay.pay) and whose result carries "resultStatus" ("9000" = paid). No Alipay
 * client exists here: it answers at once with status "6001" (not paid, RESULT_CANCELED), unless a
 * test has called setTestPaid(true); then "9000" (RESULT_OK).
 */
package com.alipay.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MobilePayActivity extends Activity {
    private static boolean sPaid = false;

    /** Test hook: whether later payments go through. */
    public static void setTestPaid(boolean paid) {
        sPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("resultStatus", sPaid ? "9000" : "6001");
        setResult(sPaid ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
