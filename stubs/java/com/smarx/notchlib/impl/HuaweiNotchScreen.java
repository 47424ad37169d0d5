/*
 * Replacement for the notch library, which no reachable registry serves: only the members that
 * MainActivity uses. Keeps the window's content out of the notch area.
 */
package com.smarx.notchlib.impl;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class HuaweiNotchScreen {
    public static void setNotDisplayInNotch(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        window.setAttributes(layoutParams);
    }
}
