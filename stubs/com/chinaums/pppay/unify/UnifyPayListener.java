// Stand-in for the UMS payment SDK's pay-result listener (the SDK is served by no registry).
package com.chinaums.pppay.unify;

public interface UnifyPayListener {
    void onResult(String resultCode, String rawResult);
}
