// Stand-in for the UMS payment SDK's stored settings (the SDK is served by no registry). The
// offline account flag and the bound cards are stored by the SDK's download and card binding,
// which can't be had here.
package com.chinaums.pppay.b;

import android.content.Context;
import android.content.SharedPreferences;

public class c {
    private static final String PREFS = "pppay";
    private static final String PAY_STATE = "payState";
    public static final String OFFLINE_DOWNLOADED = "offlineAccountDownloaded";
    /** The bound cards, a JSON array. */
    public static final String BIND_CARDS = "bindCards";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void b(Context context, int payState) {
        prefs(context).edit().putInt(PAY_STATE, payState).apply();
    }

    public static int b(Context context) {
        return prefs(context).getInt(PAY_STATE, 16);
    }

    /** Whether the offline account was downloaded. */
    public static boolean d(Context context) {
        return prefs(context).getBoolean(OFFLINE_DOWNLOADED, false);
    }
}
