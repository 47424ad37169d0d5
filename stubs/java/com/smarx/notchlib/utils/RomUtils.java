/*
 * Replacement for the notch library, which no reachable registry serves: only the members that
 * MainActivity uses. Tells the device's maker from Build.MANUFACTURER.
 */
package com.smarx.notchlib.utils;

import android.os.Build;

public class RomUtils {
    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
