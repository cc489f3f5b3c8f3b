// Stand-in for the UMS payment SDK's pay service (a billing service, served by no registry): it
// pays nothing and answers every request unpaid; only a test's own call may make it answer "0000".
package com.chinaums.pppay.unify;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class UnifyPayPlugin {
    private static UnifyPayPlugin instance;
    private static String testCode;
    private static String testRawResult;
    private UnifyPayListener listener;

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    /** The WeChat app id that the SDK is set up with: none here. */
    public String getAppId() {
        return null;
    }

    public void setListener(UnifyPayListener listener) {
        this.listener = listener;
    }

    /** For tests only: the next request is answered with this code and raw result. */
    public static void answerNextForTest(String resultCode, String rawResult) {
        testCode = resultCode;
        testRawResult = rawResult;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        String code = "1000";
        String raw;
        if (testCode != null) {
            code = testCode;
            raw = testRawResult;
            testCode = null;
        } else {
            try {
                raw = new JSONObject().put("resultCode", code)
                        .put("resultMsg", "未支付：支付SDK不可用（渠道 " + request.payChannel + "）").toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (listener != null) {
            listener.onResult(code, raw);
        }
    }
}
