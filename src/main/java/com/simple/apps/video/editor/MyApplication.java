package com.simple.apps.video.editor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.simple.apps.video.editor.util.LogUtil;

/**
 * The app's Application. It starts WorkManager itself, so the deprecated WorkManager.getInstance()
 * works from the app's own start, and it counts the app's activities: those alive and those in
 * front.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static int aliveActivities;
    private int resumedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            WorkManager.initialize(this, new Configuration.Builder().build());
        } catch (IllegalStateException e) {
            LogUtil.d("WorkManager is already initialized in this process");
        }
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Whether one of the app's activities is in front.
     */
    public boolean isForeground() {
        return resumedActivities > 0;
    }

    /**
     * Whether one of the app's activities is alive.
     */
    public static boolean hasReferenceActivity() {
        return aliveActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        aliveActivities++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        aliveActivities--;
    }
}
