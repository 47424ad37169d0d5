/*
 * Replacement for the notch library, which no reachable registry serves: only the members that
 * MainActivity uses. Once the activity's decor view is laid out, it reports the cutout rectangles
 * of the window's root insets; no insets or no cutout means no notch.
 */
package com.smarx.notchlib;

import android.app.Activity;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class NotchScreenManager {
    private static final NotchScreenManager instance = new NotchScreenManager();

    public static NotchScreenManager getInstance() {
        return instance;
    }

    public void getNotchInfo(Activity activity, final INotchScreen.NotchScreenCallback callback) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.post(new Runnable() {
            @Override
            public void run() {
                INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
                WindowInsets insets = decorView.getRootWindowInsets();
                DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
                if (cutout != null) {
                    info.notchRects.addAll(cutout.getBoundingRects());
                }
                info.hasNotch = !info.notchRects.isEmpty();
                callback.onResult(info);
            }
        });
    }
}
