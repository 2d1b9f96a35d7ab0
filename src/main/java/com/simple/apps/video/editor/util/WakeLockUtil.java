/*
 * Keeps the device awake for a long job: at most one partial CPU wake lock and one window holding
 * the keep-screen-on flag, both in static fields shared across the process. Every acquire first
 * releases whatever the previous one held, so calls replace one another rather than stacking.
 */
package com.simple.apps.video.editor.util;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps the CPU running, and the window's screen on, while a long job runs.
 */
public class WakeLockUtil {
    private static PowerManager.WakeLock cpuWakeLock;
    private static Window screenWindow;

    public static synchronized void acquireCpuWakeLock(Activity activity, Window window) {
        // Dropping the earlier lock and window flag first keeps a second acquire from leaking the
        // first lock.
        releaseCpuLock();
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoEditor:cpu");
            cpuWakeLock.acquire();
        }
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            screenWindow = window;
        }
    }

    public static synchronized void releaseCpuLock() {
        if (cpuWakeLock != null) {
            // isHeld guards the release, because releasing a lock that is not held throws.
            if (cpuWakeLock.isHeld()) {
                cpuWakeLock.release();
            }
            cpuWakeLock = null;
        }
        if (screenWindow != null) {
            screenWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            screenWindow = null;
        }
    }
}
