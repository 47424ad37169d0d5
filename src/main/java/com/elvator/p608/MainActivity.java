/*
 * Fits the game's drawing area around display cutouts and a minimum height-to-width ratio by
 * padding the window's decor view, stores a top-padding override in a file, reports cutout and
 * screen geometry, and chooses a renderer command-line flag. In onCreate the saved padding is
 * loaded into screenTopPadding before anything else. Then either the API 28+ window-insets path or
 * the notch-library path runs deferred, fills notchRects and ends in adjustScreenRatio.
 * adjustScreenRatio always goes through applyNotchPadding, where a positive saved top replaces the
 * computed top. getNotchInfo reads notchRects, and emulator detection is cached in emulatorState
 * as -1/0/1.
 */
package com.elvator.p608;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.smarx.notchlib.impl.HuaweiNotchScreen;
import com.smarx.notchlib.utils.RomUtils;
import com.elvator.gamecenter.unity.GameCenterActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends GameCenterActivity {
    private static final String TAG = "Unity";

    private NotchScreenManager notchScreenManager;
    /**
     * Cutout rectangles reported by whichever detection path ran. The API 28+ path clears the list
     * before filling it, while the older path appends without clearing. getNotchInfo serializes
     * it.
     */
    private List<Rect> notchRects = new ArrayList<>();
    /**
     * Loaded once in onCreate, capped at 200, and 0 when the file is missing or unreadable. Any
     * value above 0 replaces the top padding in every applyNotchPadding call, so 0 or a negative
     * value means the computed top is used.
     */
    private int screenTopPadding = 0;

    /**
     * Tri-state cache for IsEmulator: -1 not yet checked, 1 emulator, 0 not an emulator.
     */
    private int emulatorState = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the window and its decor view
        Window window = getWindow();
        View decorView = window.getDecorView();

        // Load saved padding or use default
        screenTopPadding = readScreenTopPadding();

        // Check if we're on Android P (API 28) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            handleNotchForAndroidP(window, decorView);
        } else {
            // Use manufacturer APIs for older versions
            handleNotchForOlderVersions(window, decorView);
        }
    }

    /**
     * It is called only from the deferred callbacks, after the decor view has been laid out;
     * before layout, getWidth and getHeight return 0.
     */
    void ShowScreenSize() {
        // output screen size to logcat
        Log.i(TAG, "Init Screen size: " + this.getScreenWidth() + "x" + this.getScreenHeight());
    }

    boolean ShouldManuallySetPadding() {
        // True only on Xiaomi ROMs running API 35 (VANILLA_ICE_CREAM) or newer. Those devices get
        // an explicit cutout-based top padding instead of keeping the current padding.
        return RomUtils.isXiaomi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    /**
     * Sets the top padding to the lowest bottom edge among all cutouts and forces left, right and
     * bottom to 0. For example, cutouts with bottoms 80 and 120 give a top of 120. It returns
     * without changing anything if the insets, the cutout or its rectangle list is missing or
     * empty. A positive saved screenTopPadding still wins inside applyNotchPadding.
     */
    void ManuallySetPaddingTopByNotch(View decorView) {
        // get window insets
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (windowInsets == null)
            return;
        // get display cutout
        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout == null)
            return;
        // get cutout area
        if (displayCutout.getBoundingRects().size() == 0)
            return;
        // get the height of notch area, use max() to handle multiple cutouts
        int targetPaddingTop = 0;
        for (Rect rect : displayCutout.getBoundingRects()) {
            targetPaddingTop = Math.max(targetPaddingTop, rect.bottom);
        }
        // set padding set to decorView
        adjustScreenRatio(decorView, 0, targetPaddingTop, 0, 0);
        Log.i(TAG, "ManuallySetPaddingTopByNotch: " + targetPaddingTop);
    }

    private void handleNotchForAndroidP(Window window, View decorView) {
        // Set LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER for Android P+
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // NEVER keeps the window out of the cutout area, so the content starts below or beside the
        // notch instead of behind it.
        layoutParams.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        window.setAttributes(layoutParams);

        // Apply window insets to handle cutout areas
        decorView.post(new Runnable() {
            @Override
            public void run() {
                ShowScreenSize();
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        Log.i(TAG, "Android P+ detected " + displayCutout.getBoundingRects().size() + " cutout areas");
                        // Store notch rectangles
                        notchRects.clear();
                        for (Rect rect : displayCutout.getBoundingRects()) {
                            notchRects.add(rect);
                            Log.i(TAG, "Cutout rect: " + rect.toShortString());
                        }
                    } else {
                        Log.i(TAG, "Android P+ no cutout detected");
                    }
                    // Only Xiaomi on API 35+ gets the explicit cutout padding. Every other device
                    // keeps its current left, top and right padding, and the bottom is forced to 0
                    // before the ratio check.
                    if (ShouldManuallySetPadding()) {
                        ManuallySetPaddingTopByNotch(decorView);
                    } else {
                        // keep current padding and adjust screen ratio directly
                        adjustScreenRatio(decorView, decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), 0);
                    }
                    Log.i(TAG, "Android P+ applied system insets and ratio adjustment");
                } else {
                    // Fallback: apply 0 padding and adjust screen ratio
                    adjustScreenRatio(decorView, 0, 0, 0, 0);
                    Log.w(TAG, "Android P+ no WindowInsets available, using fallback");
                }

            }
        });

    }

    private void handleNotchForOlderVersions(Window window, View decorView) {
        // Handle notch screen adaptation for Android < P using manufacturer APIs
        notchScreenManager = NotchScreenManager.getInstance();
        notchScreenManager.getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                ShowScreenSize();
                if (notchScreenInfo.hasNotch) {
                    // Device has notch, try manufacturer-specific APIs first
                    for (Rect rect : notchScreenInfo.notchRects) {
                        // These are appended without clearing, unlike the API 28+ path.
                        notchRects.add(rect);
                        Log.i(TAG, "Detected notch rect: " + rect.toShortString());
                    }
                    // When the Huawei call succeeds, the system keeps content out of the notch, so
                    // only the ratio correction runs on the current padding. Any other
                    // manufacturer, or a failed call, falls back to explicit padding.
                    if (handleNotchForOlderDevices(window)) {
                        // Manufacturer API handled it, only apply ratio adjustment
                        adjustScreenRatio(decorView, decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), 0);
                        Log.i(TAG, "Manufacturer API handled notch, applied ratio adjustment only");
                    } else {
                        // Fallback: apply notch area padding and ratio adjustment
                        Rect notchRect = notchRects.get(0);
                        applyNotchAreaPadding(decorView, notchRect);
                    }
                } else {
                    // No notch detected, apply ratio adjustment only
                    adjustScreenRatio(decorView, decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), 0);
                    Log.i(TAG, "No notch detected, applied ratio adjustment only");
                }
            }
        });
    }

    /**
     * The saved top wins whenever it is positive. For example, with screenTopPadding 60 and a
     * computed top of 120, the view gets 60. Left, right and bottom are always applied as given.
     */
    private void applyNotchPadding(View decorView, int left, int top, int right, int bottom) {
        if (screenTopPadding > 0) {
            top = screenTopPadding;
        }
        decorView.setPadding(left, top, right, bottom);
        Log.i(TAG, "applyNotchPadding: L=" + left + " T=" + top + " R=" + right + " B=" + bottom);
    }

    /**
     * First applies the given padding, then measures the content area as the decor size minus the
     * padding as applied (a positive saved top in place of the given top) and computes ratio =
     * height / width. If the area is wider than a 9:16 column, it
     * re-pads left and right to center one. Example: 1200x1920 with no padding gives a ratio of
     * 1.6, which is below 1.7678, so target_width = 1080, left = 60 and right = 60. If the view is
     * not yet laid out, the width is 0, the ratio becomes infinite or NaN, and no narrowing
     * happens.
     */
    private void adjustScreenRatio(View decorView, int left, int top, int right, int bottom) {
        applyNotchPadding(decorView, left, top, right, bottom);
        top = decorView.getPaddingTop();
        int width = decorView.getWidth() - left - right;
        int height = decorView.getHeight() - top - bottom;
        float ratio = (float)height / width;
        // allow a small tolerance below 16:9 before narrowing the content area
        float min_ratio = 16f/9f - 0.01f;
        final float default_width = 16f;
        final float default_height = 9f;
        if (ratio < min_ratio) {
            // center a 16:9 area horizontally by padding left and right
            int target_width = (int)(height / (default_width / default_height));
            left = left + (width - target_width) / 2;
            // Right is derived from the full decor width, so left + target_width + right always
            // equals that width, and any right padding passed in is replaced.
            right = decorView.getWidth() - (target_width + left);
            applyNotchPadding(decorView, left, top, right, bottom);
            Log.i(TAG, "Adjusted screen ratio: " + ratio + " => " + (default_width / default_height));
        }
        Log.i(TAG, "Final screen size: " + width + "x" + height + ", ratio: " + ratio);
    }

    private void applyNotchAreaPadding(View decorView, Rect notchRect) {
        Log.i(TAG, "Applying padding for notch area: " + notchRect.toShortString());
        // The content starts at the notch rectangle's bottom edge. Left and right keep the current
        // padding, and the bottom is 0.
        int top = notchRect.bottom;
        adjustScreenRatio(decorView, decorView.getPaddingLeft(), top, decorView.getPaddingRight(), 0);
        Log.i(TAG, "applyNotchAreaPadding - Top set to " + top + " (notch height)");
    }

    /**
     * Returns true only when the manufacturer string contains "huawei" and the library call does
     * not throw. Every other manufacturer, and any exception, returns false so the caller pads
     * manually.
     */
    private boolean handleNotchForOlderDevices(Window window) {
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        try {
            if (manufacturer.contains("huawei")) {
                HuaweiNotchScreen.setNotDisplayInNotch(this);
                Log.i(TAG, "Successfully applied Huawei notch avoidance API");
                return true;
            } else {
                Log.i(TAG, "Manufacturer: " + manufacturer + " - no notch avoidance API, using padding");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Huawei notch API failed, falling back to padding", e);
            return false;
        }
    }

    // cutout info: count followed by left,top,right,bottom of each rect
    public String getNotchInfo() {
        // Example: one rectangle (400,0,680,90) gives "1,400,0,680,90", and an empty list gives
        // "0".
        StringBuilder sb = new StringBuilder();
        sb.append(notchRects.size());
        for (Rect rect : notchRects) {
            sb.append("," + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom);
        }
        return sb.toString();
    }

    // Screen padding methods
    public void setScreenPaddingTop(final int topPadding) {
        // Get current padding values and update left, right, bottom with new top
        final View decorView = getWindow().getDecorView();
        // The left, right and bottom padding are captured on the calling thread at call time. Only
        // the top changes, and the change is applied on the UI thread. It neither updates
        // screenTopPadding nor reruns the ratio check. The value survives a restart only after
        // saveScreenTopPadding, because onCreate reads it back.
        final int currentLeft = decorView.getPaddingLeft();
        final int currentRight = decorView.getPaddingRight();
        final int currentBottom = decorView.getPaddingBottom();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                decorView.setPadding(currentLeft, topPadding, currentRight, currentBottom);
                Log.i(TAG, "Dynamic screen padding set: " + currentLeft + ", " + topPadding + ", " + currentRight + ", " + currentBottom);
            }
        });
    }
    public void saveScreenTopPadding() {
        // Save screen padding to file
        try {
            String filename = getUnityPersistentDataPath() + "/screen_padding.txt";
            // Saves the decor view's actual top padding at this moment, whichever path set it,
            // rather than screenTopPadding.
            writeFile(filename, String.valueOf(getCurrentScreenTopPadding()));
            Log.i(TAG, "Screen padding saved to: " + filename);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save screen padding", e);
        }
    }

    // returns: max padding top is 200, return 0 if read failed
    public int readScreenTopPadding() {
        // Read screen padding from file
        try {
            // Both this method and saveScreenTopPadding use the same file name under the app's
            // external files directory.
            String filename = getUnityPersistentDataPath() + "/screen_padding.txt";
            String data = readFile(filename);
            if (data != null) {
                // Line breaks are dropped by readFile, so a file holding "45\n" parses as 45.
                // Non-numeric text throws NumberFormatException, which the catch below turns into
                // 0.
                int padding = Integer.parseInt(data);
                int max_padding = 200;
                // Only the upper bound is enforced. For example, "350" becomes 200. A negative
                // value passes through, but applyNotchPadding ignores it because it checks for a
                // value above 0.
                if (padding > max_padding) {
                    Log.i(TAG, String.format("Screen top padding is too big %d (max %d) , set to %d", padding, max_padding, max_padding));
                    padding = max_padding;
                }
                Log.i(TAG, String.format("Screen top padding is %d (max %d)", padding, max_padding));
                return padding;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read screen padding", e);
        }
        return 0; // Default padding
    }

    public int getCurrentScreenTopPadding() {
        // Get current top padding value
        View decorView = getWindow().getDecorView();
        return decorView.getPaddingTop();
    }

    // Methods to get current screen size as decorview size
    public int getScreenWidth() {
        View decorView = getWindow().getDecorView();
        return decorView.getWidth();
    }

    public int getScreenHeight() {
        View decorView = getWindow().getDecorView();
        return decorView.getHeight();
    }
    /**
     * The file is overwritten, not appended. IO errors are logged here rather than thrown, so the
     * caller's catch does not see them.
     */
    private void writeFile(String filename, String data) {
        try {
            File file = new File(filename);
            FileWriter writer = new FileWriter(file);
            writer.write(data);
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to write file: " + filename, e);
        }
    }

    /**
     * Returns null when the file does not exist or reading fails. Otherwise it returns all lines
     * joined with no separators.
     */
    private String readFile(String filename) {
        File file = new File(filename);
        if (!file.exists()) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            Log.e(TAG, "Failed to read file: " + filename, e);
        }
        return null;
    }
    /**
     * This is the app-specific external files directory. It is null when that storage is
     * unavailable.
     */
    private String getUnityPersistentDataPath() {
        File file = getExternalFilesDir(null);
        return file != null ? file.getAbsolutePath() : null;
    }

    private boolean preferVulkan() {
        // API 29 or newer counts as preferring Vulkan. There are no device or driver checks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.i(TAG, "Prefer Vulkan, API:" + Build.VERSION.SDK_INT);
            return true;
        }
        return false;
    }

    public boolean IsEmulator() {
        // Only the first call runs the getprop probes. Later calls return the cached result.
        if (emulatorState == -1) {
            emulatorState = isEmulator() ? 1 : 0;
        }
        return emulatorState == 1;
    }
    // Emulator detection method
    private boolean isEmulator() {
        // Check system properties for emulator detection
        String cpuAbi = getSystemProperty("ro.product.cpu.abi", "");
        String cpuAbilist = getSystemProperty("ro.product.cpu.abilist", "");
        String buildFlavor = getSystemProperty("ro.build.flavor", "");
        String buildHost = getSystemProperty("ro.build.host", "");

        Log.i(TAG, "System Properties - CPU ABI: " + cpuAbi + ", ABI List: " + cpuAbilist + ", Build Flavor: " + buildFlavor + ", Build Host: " + buildHost);

        // x86 detection
        boolean isX86 = cpuAbi.contains("x86") || cpuAbilist.startsWith("x86");
        if (isX86) {
            Log.i(TAG, "Detected x86 emulator via system properties");
            return true;
        }

        // An "aosp" build flavor or a build host of exactly "ubuntu" also counts as an emulator.
        boolean isAOSP = buildFlavor.contains("aosp") || buildHost.equals("ubuntu");
        if (isAOSP) {
            Log.i(TAG, "Detected emulator via build characteristics (AOSP/Ubuntu)");
            return true;
        }

        // Manufacturer-based emulator detection
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        String product = Build.PRODUCT.toLowerCase();
        String hardware = Build.HARDWARE.toLowerCase();

        if (manufacturer.contains("genymotion")) {
            Log.i(TAG, "Detected Genymotion emulator");
            return true;
        }

        if (manufacturer.contains("bluestacks")) {
            Log.i(TAG, "Detected BlueStacks emulator");
            return true;
        }

        if (manufacturer.contains("nox")) {
            Log.i(TAG, "Detected Nox Player emulator");
            return true;
        }

        if (manufacturer.contains("memu")) {
            Log.i(TAG, "Detected MEmu emulator");
            return true;
        }

        // Android Emulator official detection
        if (model.contains("android sdk built for")) {
            Log.i(TAG, "Detected Android SDK official emulator");
            return true;
        }

        // Generic emulator signatures
        if (model.contains("emulator") || product.contains("emulator") || product.contains("simulator") || product.contains("sdk") || hardware.contains("goldfish") || hardware.contains("ranchu")) {
            Log.i(TAG, "Detected emulator by generic signatures");
            return true;
        }

        Log.i(TAG, "Running on real ARM device");
        return false;
    }

    /**
     * Runs the getprop command as a child process and returns the first line of its output,
     * trimmed. The default is returned only when there is no output line or the call throws. An
     * unset property may therefore come back as an empty string.
     */
    private String getSystemProperty(String property, String defaultValue) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop " + property);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String value = reader.readLine();
                return value != null ? value.trim() : defaultValue;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get system property: " + property, e);
            return defaultValue;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
    /**
     * Joins with a single space and skips empty parts. For example, ("-a", "-b") gives "-a -b",
     * (null, "-b") gives "-b", and ("-a", "") gives "-a".
     */
    private String appendCommandLineArgument(String commandLine, String argument) {
        if (argument == null || argument.isEmpty()) {
            return commandLine;
        }
        if (commandLine == null || commandLine.isEmpty()) {
            return argument;
        }
        return commandLine + " " + argument;
    }
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // force GLES 3.1 unless on a real device that prefers Vulkan
        String argument = "-force-gles31";
        // This calls isEmulator directly rather than the cached IsEmulator, so the property probes
        // run again. Emulators and devices below API 29 get "-force-gles31" appended. Real devices
        // on API 29+ get the command line back unchanged.
        if (!isEmulator() && preferVulkan()) {
            argument = null;
        }
        if (argument != null) {
            cmdLine = appendCommandLineArgument(cmdLine, argument);
        }
        return cmdLine;
    }
}
