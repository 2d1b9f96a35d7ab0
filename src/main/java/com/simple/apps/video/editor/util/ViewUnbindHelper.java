package com.simple.apps.video.editor.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Drops the listeners, adapters and drawables of a screen's view tree when it is destroyed, so
 * they do not keep the activity alive.
 */
public class ViewUnbindHelper {

    public static void unbindReferences(Activity activity, int rootViewId) {
        View root = activity.findViewById(rootViewId);
        if (root != null) {
            unbindViewReferences(root);
        }
    }

    private static void unbindViewReferences(View view) {
        try {
            view.setOnClickListener(null);
            view.setOnTouchListener(null);
            Drawable background = view.getBackground();
            if (background != null) {
                background.setCallback(null);
            }
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }
            if (view instanceof AdapterView) {
                ((AdapterView<?>) view).setAdapter(null);
            }
        } catch (RuntimeException e) {
            // Some views refuse one of these (a Spinner takes no click listener).
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindViewReferences(group.getChildAt(i));
            }
        }
    }
}
