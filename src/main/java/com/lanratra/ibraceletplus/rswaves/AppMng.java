/*
 * Keeps the running Application reachable through a static reference that is set in onCreate. It
 * also keeps a list of activities in which no activity appears twice.
 */
package com.lanratra.ibraceletplus.rswaves;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application: gives its context to what needs one before any activity exists (the
 * database helper) and keeps the list of open activities.
 */
public class AppMng extends Application {
    /**
     * Null until onCreate runs; the database helper's constructor reads it, so the helper must not
     * be built before then.
     */
    private static AppMng instance;
    private List<Activity> activities = new ArrayList<Activity>();

    public static AppMng getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
