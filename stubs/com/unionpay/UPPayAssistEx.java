// Stand-in for UnionPay's payment control (served by no registry): it starts, for a result, the
// stand-in pay screen UPPayStandInActivity, which answers unpaid.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UPPayAssistEx {
    private static final int REQUEST_CODE = 10;

    /** Nothing is paid, so only the context is read. */
    public static void startPay(Context context, String unusedA, String unusedB, String tn, String mode) {
        ((Activity) context).startActivityForResult(new Intent(context, UPPayStandInActivity.class), REQUEST_CODE);
    }
}
