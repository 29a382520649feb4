/*
 * Stand-in for the UnionPay payment plugin entry (com.unionpay.UPPayAssistEx). The plugin answers a
 * payment through the calling activity's onActivityResult with the extra "pay_result"; the stand-in
 * does the same, on the main thread, under REQUEST_CODE (a code none of the app's screens uses for
 * anything else). It answers "cancel" (unpaid).
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class UPPayAssistEx {
    private static final int REQUEST_CODE = 19;

    /** Returns 0: the plugin took the order. */
    public static int startPay(final Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra("pay_result", "cancel");
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, REQUEST_CODE, Activity.RESULT_CANCELED, data);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return 0;
    }
}
