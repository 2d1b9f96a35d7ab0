package com.simple.apps.video.editor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The backdrop of a page in the main screen's pager, behind the player.
 */
public class Preview extends View {
    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
