/*
 * Exposes payment to Cordova JavaScript. initialize fetches the UnifyPayPlugin instance, a WeChat
 * API object for its app id and the top package name, and installs one result listener. execute
 * answers ping and checkAppInstalled directly; for pay it stores the caller's callback in a static
 * field. It then sends a UnifyPayRequest for channels 01 to 03, or for 04 starts the UnionPay
 * control with the transaction number tn. Results come back through the listener or
 * onActivityResult, which both answer the stored callback, so initialize has to run before any
 * pay.
 */
package com.solvilio.cordova.umspay;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class umspay extends CordovaPlugin {
    private String LOG_TAG = "umspay";
    private String APP_PACKAGE = null;
    private Context mContext = null;
    private IWXAPI api;
    private UnifyPayPlugin payPlugin = null;

    /**
     * Static and overwritten by every pay call, so all pay results go to whichever pay call came
     * last. It is null until the first pay.
     */
    private static CallbackContext callbackContext = null;

    /**
     * Channel codes compared against the first JS argument: 01 is checked through the WeChat API,
     * 02 through the alipays scheme, 04 goes to UnionPay, and 03 is only forwarded to
     * UnifyPayRequest.
     */
    private String CHANNEL_WEIXIN   = "01";
    private String CHANNEL_ALIPAY   = "02";
    private String CHANNEL_UMSPAY   = "03";
    private String CHANNEL_CLOUDPAY = "04";

    public static CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public static String getAppPackageName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Takes the package of the top activity of the most recent running task; get(0) throws if
        // the returned list is empty.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        return cn.getPackageName();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.mContext = cordova.getActivity();
        this.payPlugin = UnifyPayPlugin.getInstance(this.mContext);

        this.APP_PACKAGE = getAppPackageName(this.mContext);

        // Created with the pay plugin's app id and used only for the WeChat install check.
        this.api = WXAPIFactory.createWXAPI(this.mContext, this.payPlugin.getAppId());

        this.payPlugin.setListener(new UnifyPayListener() {
            @Override
            public void onResult(String resultCode, String rawResult) {
                Log.i(umspay.this.LOG_TAG, String.format("支付结果: %s %s", resultCode, rawResult));

                // A null resultCode sends nothing back to JavaScript.
                if (resultCode != null) {
                    // 支付结果
                    JSONObject payResultJson = new JSONObject();
                    // 支付状态 0000-成功, 其他-失败
                    try {
                        payResultJson.put("code", resultCode);

                        try {
                            // message is optional: if rawResult is not JSON or lacks resultMsg,
                            // the inner catch logs and the object keeps only code and raw.
                            JSONObject rawJson = new JSONObject(rawResult);
                            payResultJson.put("message", rawJson.get("resultMsg"));
                        } catch (JSONException e) {
                            Log.i(umspay.this.LOG_TAG, "读取rawJson resultMsg失败");
                        }
                        // 原始数据
                        payResultJson.put("raw", rawResult);
                    } catch (JSONException e) {
                        Log.i(umspay.this.LOG_TAG, "构造payResultJson失败");
                    }
                    // Only the exact code "0000" counts as success, so
                    // {"code":"0000","message":...,"raw":...} goes to success, and any other code
                    // sends the same shape through error.
                    if ("0000".equals(resultCode)) {
                        umspay.callbackContext.success(payResultJson);
                    } else {
                        umspay.callbackContext.error(payResultJson);
                    }
                }
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only pay replaces the stored callback; ping and checkAppInstalled answer through their
        // own callbackContext parameter.
        if ("pay".equals(action)) {
            umspay.callbackContext = callbackContext;
        }

        try {

            if (action.equals("ping")) {
                Log.i(this.LOG_TAG, "ping!");
                callbackContext.success();
                return true;
            } else if (action.equals("checkAppInstalled")) {
                // 微信, 支付宝, 银联
                String payChannel = args.isNull(0) ? CHANNEL_ALIPAY : args.getString(0);

                // Answers are the strings "true" or "false". Alipay counts as installed when some
                // activity resolves the alipays URI, and any channel other than 01 or 02 reports
                // "false".
                if (CHANNEL_WEIXIN.equals(payChannel)) {
                    boolean installed = this.api.isWXAppInstalled();
                    callbackContext.success("" + installed);
                } else if (CHANNEL_ALIPAY.equals(payChannel)) {
                    Uri uri = Uri.parse("alipays://platformapi/startApp");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    ComponentName componentName = intent.resolveActivity(this.mContext.getPackageManager());
                    callbackContext.success("" + (componentName != null));
                } else {
                    callbackContext.success("false");
                }
            } else if (action.equals("pay")) {
                // Missing arguments default to channel 02 and empty payData; JSONArray.isNull is
                // true both for JSON null and for an index past the end.
                String payChannel = args.isNull(0) ? CHANNEL_ALIPAY : args.getString(0);
                String payData = args.isNull(1) ? "" : args.getString(1);

                Log.i(this.LOG_TAG, String.format("请求支付: %s %s", payChannel, payData));

                final UnifyPayRequest payRequest = new UnifyPayRequest();

                // payChannel is set only for 01, 02 and 03. Any other code except 04 is still
                // sent, with payChannel left as UnifyPayRequest created it.
                if (CHANNEL_WEIXIN.equals(payChannel)) {
                    payRequest.payChannel = CHANNEL_WEIXIN;
                } else if (CHANNEL_ALIPAY.equals(payChannel)) {
                    payRequest.payChannel = CHANNEL_ALIPAY;
                } else if (CHANNEL_UMSPAY.equals(payChannel)) {
                    payRequest.payChannel = CHANNEL_UMSPAY;
                }

                if (CHANNEL_CLOUDPAY.equals(payChannel)) {
                    // Routes the UnionPay control's activity result to this plugin's
                    // onActivityResult.
                    cordova.setActivityResultCallback(this);
                    try {
                        JSONObject payDataJson = new JSONObject(payData);
                        String tn = payDataJson.getString("tn");
                        // 用交易流水号 tn 启动银联支付控件
                        UPPayAssistEx.startPay(this.mContext, null, null, tn, "00");
                    } catch (JSONException e) {
                          // A bad payData or missing tn is answered with "error".
                          e.printStackTrace();
                          callbackContext.error("error");
                    }
                } else {

                    payRequest.payData = payData;

                  // The background step does nothing; onPostExecute runs on the main thread, so
                  // sendPayRequest is issued there after one pass through the task.
                  new AsyncTask<Void, Void, String>()
                  {
                      @Override
                      protected String doInBackground(Void... params)
                      {
                          return null;
                      }
                      @Override
                      protected void onPostExecute(String result)
                      {
                            umspay.this.payPlugin.sendPayRequest(payRequest);
                      }
                  }.execute();

                }

                // pay returns true even when the channel 04 path has already sent an error.
                return true;
            }
        } catch (Exception e) {
            // Any exception from the branches above answers "error" and falls through to return
            // false.
            callbackContext.error("error");
        }

        // Actions matched by no branch return false, which Cordova reports as an invalid action.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(this.LOG_TAG, "onActivityResult");
        if (data == null) {
            // A null Intent sends no answer to the stored callback.
            return;
        }
        try {
            // pay_result is matched ignoring case, and a value other than success, fail or cancel
            // sends nothing. Missing extras or a missing pay_result throw into the catch, which
            // answers "error".
            String payResult = data.getExtras().getString("pay_result");
            if (payResult.equalsIgnoreCase("success")) {
                umspay.callbackContext.success("success");
            } else if (payResult.equalsIgnoreCase("fail")) {
                umspay.callbackContext.error(new JSONObject("{message:\"支付失败\"}"));
            } else if (payResult.equalsIgnoreCase("cancel")) {
                umspay.callbackContext.error(new JSONObject("{message:\"用户取消支付\"}"));
            }
        } catch (Exception e) {
            umspay.callbackContext.error("error");
        }

    }

    public void openAppByPackageName(String packageName) {
        // Starts the package's launcher activity from the Cordova activity context, and does
        // nothing when there is none.
        PackageManager packageManager = this.mContext.getPackageManager();
        // getLaunchIntentForPackage返回一个用于启动由包名标识的应用程序的意图。
        // 如果无法找到该软件包，则返回null。
        Intent openAPP = packageManager.getLaunchIntentForPackage(packageName);
        if (openAPP != null) {
            this.mContext.startActivity(openAPP);
        }
    }
}
