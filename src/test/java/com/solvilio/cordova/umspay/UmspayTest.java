/*
 * Checks the umspay Cordova plug-in through the host that UmspayExample builds: each test gets a
 * fresh activity, task list and initialized plug-in, calls actions through exec and reads each
 * answer as a "Status: message" line in host.results. Pay answers come from the UnifyPayPlugin
 * singleton, which answers code 1000 unless answerNextForTest primes a single answer. UnionPay
 * payments leave through startActivityForResult and return through cordova.onActivityResult.
 */
package com.solvilio.cordova.umspay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UmspayTest {
    /**
     * Channel "04" with a pay data string holding a tn; the same channel with "{}" starts no
     * screen, as unionPayResultsAndBrokenResults checks.
     */
    private static final String UNION_PAY = "[\"04\",\"{\\\"tn\\\":\\\"201\\\"}\"]";
    /**
     * JUnit builds a new test instance for each test, so every test starts with its own host and
     * an empty results list.
     */
    private final UmspayExample host = new UmspayExample();

    @Before
    public void startHost() {
        host.startHost();
    }

    /**
     * Throws when no answer has arrived yet.
     */
    private String last() {
        return host.results.get(host.results.size() - 1);
    }

    /**
     * Makes the package manager resolve the intent to an activity named packageName + ".Main", as
     * if that app were installed.
     */
    private void installHandler(Intent intent, String packageName) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = packageName;
        handler.activityInfo.name = packageName + ".Main";
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    @Test
    public void initializeListensForPayResultsAndReadsTheRunningTask() throws Exception {
        host.exec("pay", "[\"04\",\"{}\"]");
        // sendPayRequest is called straight on the shared singleton, not through exec, so an Error
        // answer arriving here shows the plug-in has a listener attached.
        UnifyPayPlugin.getInstance(host.activity).sendPayRequest(new UnifyPayRequest());
        assertTrue(last(), last().startsWith("Error: {\"code\":\"1000\""));

        shadowOf(host.activity.getSystemService(ActivityManager.class)).setTasks(List.of());
        // With no running task, initializing must throw IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException.class, () -> new umspay().privateInitialize("umspay", host.cordova, null, null));
    }

    @Test
    public void ping() throws Exception {
        assertTrue(host.exec("ping", "[]"));
        assertEquals(List.of("OK: OK"), host.results);
    }

    @Test
    public void checkAppInstalledAnswersPerChannel() throws Exception {
        // With nothing installed, every channel, null included, answers false.
        for (String channel : new String[] {"\"01\"", "\"02\"", "null", "\"03\"", "\"04\""}) {
            host.exec("checkAppInstalled", "[" + channel + "]");
            assertEquals(channel, "OK: false", last());
        }
        // Once an app handles the alipays: view intent, channel "02" and a null channel answer
        // true.
        installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), "com.example.wallet");
        for (String channel : new String[] {"\"02\"", "null"}) {
            host.exec("checkAppInstalled", "[" + channel + "]");
            assertEquals(channel, "OK: true", last());
        }
    }

    @Test
    public void payIsAnsweredUnpaidForEachChannel() throws Exception {
        // Each row pairs the channel argument with the channel the request must carry: "09"
        // becomes null and a null argument becomes "02".
        String[][] channels = {{"\"01\"", "01"}, {"\"02\"", "02"}, {"\"03\"", "03"}, {"\"09\"", "null"}, {"null", "02"}};
        for (String[] channel : channels) {
            assertTrue(host.exec("pay", "[" + channel[0] + ",\"{}\"]"));
            JSONObject answer = new JSONObject(last().substring("Error: ".length()));
            assertEquals("1000", answer.getString("code"));
            assertEquals(new JSONObject(answer.getString("raw")).getString("resultMsg"), answer.getString("message"));
            assertTrue(answer.getString("message"), answer.getString("message").contains("渠道 " + channel[1] + "）"));
        }
        // Exactly one answer per pay call, with nothing extra.
        assertEquals(channels.length, host.results.size());
    }

    @Test
    public void payResultCodeAndRawResultShapeTheAnswer() throws Exception {
        // Only the next request is primed: "0000" answers OK with the message taken from resultMsg
        // in raw, and raw is kept as a string field.
        UnifyPayPlugin.answerNextForTest("0000", "{\"resultMsg\":\"ok\"}");
        host.exec("pay", "[\"03\",\"{}\"]");
        assertEquals("OK: {\"code\":\"0000\",\"message\":\"ok\",\"raw\":\"{\\\"resultMsg\\\":\\\"ok\\\"}\"}", last());

        UnifyPayPlugin.answerNextForTest("2000", "not json");
        host.exec("pay", "[\"01\",\"{}\"]");
        // A raw that is not JSON yields no message field, and the 2000 code answers Error.
        assertEquals("Error: {\"code\":\"2000\",\"raw\":\"not json\"}", last());
    }

    @Test
    public void unionPayControlAnswersThroughOnActivityResult() throws Exception {
        assertTrue(host.exec("pay", UNION_PAY));
        // Nothing is answered until the pay screen returns its result.
        assertTrue(host.results.isEmpty());
        host.finishPayScreen();
        assertEquals(List.of("Error: {\"message\":\"支付失败\"}"), host.results);
    }

    @Test
    public void unionPayResultsAndBrokenResults() throws Exception {
        assertTrue(host.exec("pay", "[\"04\",\"{}\"]"));
        // Channel "04" with "{}" starts no screen for a result.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        Intent[] data = {new Intent().putExtra("pay_result", "success"), new Intent().putExtra("pay_result", "cancel"),
            null, new Intent()};
        for (Intent result : data) {
            host.exec("pay", UNION_PAY);
            // 10 is the request code the UnionPay control starts its screen with; each result is
            // handed straight to onActivityResult without running the screen.
            host.cordova.onActivityResult(10, Activity.RESULT_OK, result);
        }
        assertEquals(List.of("Error: error", "OK: success", "Error: {\"message\":\"用户取消支付\"}", "Error: error"), host.results);
    }

    @Test
    public void openAppByPackageNameStartsItsLaunchIntent() {
        installHandler(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.shop"),
                "com.example.shop");
        // A package with no launch intent starts nothing and does not throw.
        host.plugin.openAppByPackageName("com.example.unknown");
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        host.plugin.openAppByPackageName("com.example.shop");
        assertEquals("com.example.shop.Main", shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownActionAndFailureInsideExecute() throws Exception {
        assertFalse(host.exec("refund", "[]"));
        assertTrue(host.results.isEmpty());
        // A null action also returns false, yet unlike an unknown action it answers "Error:
        // error".
        assertFalse(host.exec(null, "[]"));
        assertEquals(List.of("Error: error"), host.results);
    }
}
