package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import utils.NotificationScheduler;

/**
 * Schedules the retention notification when the last visible activity stops, and cancels it
 * (with any shown notification) when the app comes back to the front.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private int startedCount = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount++ == 0) {
            NotificationScheduler.getInstance().cancelAlarm(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedCount == 0) {
            NotificationScheduler.getInstance().registerNotification(activity.getApplicationContext(), 0);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
