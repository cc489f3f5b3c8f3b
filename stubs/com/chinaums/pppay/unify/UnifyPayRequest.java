// Stand-in for the UMS payment SDK's pay request (the SDK is served by no registry).
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
