// Stand-in for the UMS payment SDK's activity stack (the SDK is served by no registry).
package com.chinaums.pppay.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class e {
    private static e instance;
    public final List<Activity> activities = new ArrayList<>();

    public static synchronized e a() {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public void a(Activity activity) {
        activities.add(activity);
    }

    /** Drops the activity added last. */
    public void d() {
        if (!activities.isEmpty()) {
            activities.remove(activities.size() - 1);
        }
    }
}
