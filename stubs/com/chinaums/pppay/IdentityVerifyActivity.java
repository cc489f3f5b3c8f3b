// Stand-in for the UMS payment SDK's identity check before the offline account download (a
// sign-in service on the UMS server, which can't be had): an empty screen.
package com.chinaums.pppay;

public class IdentityVerifyActivity extends BasicActivity {
}
