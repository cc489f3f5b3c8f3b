// Stand-in for the UMS payment SDK's base screen (the SDK is served by no registry). x is the
// signed-in account; the SDK's sign-in that fills it can't be had, so it stays null until the host
// sets it.
package com.chinaums.pppay;

import android.app.Activity;

public class BasicActivity extends Activity {
    public static Account x;

    public static class Account {
        /** "0" when the account may pay offline. */
        public String unSuportOffline;
    }
}
