package com.solvilio.cordova.umspay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the Cordova host's part for one cordova.exec(success, error, "umspay", action, args) call:
 * mvn -B test -Dtest=UmspayExample -Daction=pay -Dargs='["03","{}"]'
 * The tests start the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class UmspayExample {
    /** Each PluginResult as it arrives: its status, ": " and its message. */
    final List<String> results = new ArrayList<>();
    AppCompatActivity activity;
    CordovaInterfaceImpl cordova;
    umspay plugin;

    /** Cordova's activity, its running task, and the plug-in loaded as PluginManager loads it. */
    void startHost() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        cordova = new CordovaInterfaceImpl(activity);
        plugin = new umspay();
        plugin.privateInitialize("umspay", cordova, null, null);
    }

    /** Runs the action, waits for AsyncTask's background part, then the main looper's, as Android does. */
    boolean exec(String action, String args) throws JSONException, InterruptedException {
        boolean handled = plugin.execute(action, new JSONArray(args), new CallbackContext("umspay0", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                String line = PluginResult.StatusMessages[result.getStatus()] + ": "
                        + (result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                                ? result.getStrMessage() : result.getMessage());
                results.add(line);
                System.out.println(line);
            }
        });
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Runs the pay screen that the plug-in started and hands its result on, as CordovaActivity does. */
    void finishPayScreen() throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            Activity screen = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup().get();
            cordova.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(),
                    shadowOf(screen).getResultIntent());
        }
    }

    @Test
    public void run() throws Exception {
        startHost();
        System.out.println("execute returned " + exec(System.getProperty("action", "ping"), System.getProperty("args", "[]")));
        finishPayScreen();
    }
}
