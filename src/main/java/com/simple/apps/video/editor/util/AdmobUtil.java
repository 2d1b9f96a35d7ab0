/*
 * Plain stand-in for the app's ad module: the ad network is not rebuilt and no ad is ever shown.
 * Nothing grants going without ads, so hasAdver answers no (unpaid); no notice comes back from
 * the notice lookup; a full ad always fails to load.
 */
package com.simple.apps.video.editor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.simple.apps.video.editor.activity.AdActivity;

public class AdmobUtil {

    /** Whether a full ad is being loaded; no load ever starts here. */
    public static boolean isFullAdLoading = false;

    public interface ConnectListener {
        void onFinish(String url);
    }

    public interface OnAdLoadedListener {
        void OnAdLoaded();

        void OnAdFailed();
    }

    /** Whether the user may go without ads. */
    public static boolean hasAdver(Context context) {
        return false;
    }

    /** Looks up the notice to show; there is none. */
    public static void connect(Activity activity, ConnectListener listener) {
        if (listener != null) {
            listener.onFinish(null);
        }
    }

    /** Opens AdActivity, which decides whether a full ad is due. */
    public static void showFullAdver(Activity activity) {
        activity.startActivity(new Intent(activity, AdActivity.class));
    }

    public static void showFullAdver(Activity activity, boolean retry) {
        showFullAdver(activity);
    }

    /** Loads a full ad; the stand-in has none to load. */
    public static void showAdmob(Activity activity, OnAdLoadedListener listener) {
        if (listener != null) {
            listener.OnAdFailed();
        }
    }

    /** The banner: none in the stand-in. */
    public static void makeAdver(Activity activity) {
    }

    public static void onPause() {
    }

    public static void onDestroy() {
    }
}
