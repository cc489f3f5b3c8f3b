// Stand-in for UnionPay's payment control (served by no registry): it starts, for a result, the
// stand-in pay screen UPPayStandInActivity, which answers unpaid.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UPPayAssistEx {
    private static final int REQUEST_CODE = 10;

    /** The two nulls that its caller passes are not read. */
    public static void startPay(Context context, String unusedA, String unusedB, String tn, String mode) {
        Intent intent = new Intent(context, UPPayStandInActivity.class).putExtra("tn", tn).putExtra("mode", mode);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
    }
}
