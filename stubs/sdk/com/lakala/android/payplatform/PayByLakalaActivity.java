/*
 * Stand-in for the Lakala client's pay screen (com.lakala.android/.payplatform.PayByLakalaActivity),
 * which com.tool.pay.LakalaPay starts with a "payInformation" bundle and whose result carries
 * "transactionOk" ("true" = paid). No Lakala client exists here: it answers at once with
 * "false" (not paid, RESULT_CANCELED).
 */
package com.lakala.android.payplatform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayByLakalaActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("transactionOk", "false");
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
