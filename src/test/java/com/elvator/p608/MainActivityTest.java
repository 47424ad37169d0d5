/*
 * Drives the launcher activity through Start.launch on a 1200 by 1920 mdpi screen and checks what
 * it exposes: decor padding, cutout handling, emulator detection, the Unity command line and the
 * saved top padding. Each test starts from the arm64 Samsung device that realDevice sets up. It
 * then changes the build fields, the property file named by GETPROP_FILE, SDK_INT or the saved
 * padding file before a launch. Several tests launch more than once, and each launch sees the
 * settings current at that moment.
 */
package com.elvator.p608;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h1920dp-mdpi")
public class MainActivityTest {
    /**
     * Safe top inset of 90 and a single top bounding rectangle 400,0,680,90; the left, right and
     * bottom rectangles are null.
     */
    private static final DisplayCutout CUTOUT =
        new DisplayCutout(Insets.of(0, 90, 0, 0), null, new Rect(400, 0, 680, 90), null, null);
    /**
     * Property lines for an arm64 device, which realDevice restores; X86 differs only in its ABI
     * values.
     */
    private static final String ARM = "ro.product.cpu.abi=arm64-v8a\nro.product.cpu.abilist=arm64-v8a,armeabi-v7a\n";
    private static final String X86 = "ro.product.cpu.abi=x86_64\nro.product.cpu.abilist=x86_64,x86\n";

    /**
     * Runs before every test so changed build fields or properties do not carry over; the emulator
     * test also calls it directly to reset partway through.
     */
    @Before
    public void realDevice() throws Exception {
        getprop(ARM);
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-S918B");
        ShadowBuild.setProduct("dm3qxxx");
        ShadowBuild.setHardware("qcom");
    }

    @Test
    public void startFromLauncherFitsColumnAndKeepsCommandLine() throws Exception {
        MainActivity activity = Start.launch("-logFile log.txt", null);
        assertEquals("com.elvator.p608", activity.getPackageName());
        assertNull(activity.getActionBar());
        // At mdpi, dp equal pixels, so with no top padding the decor keeps 60 on each side of the
        // 1200-wide screen and nothing on top or bottom.
        assertPadding(activity, 60, 0, 60, 0);
        assertEquals("-logFile log.txt", activity.getIntent().getStringExtra("unity"));
    }

    @Test
    public void apiPRecordsCutoutsAndPadsXiaomiToLowestBottom() throws Exception {
        MainActivity other = Start.launch(null, CUTOUT);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
            other.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // The notch string ends with the cutout rectangle's left, top, right and bottom.
        assertEquals("1,400,0,680,90", other.getNotchInfo());
        // For a maker other than Xiaomi at this API level, the cutout adds no top padding.
        assertEquals(0, other.getCurrentScreenTopPadding());

        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity xiaomi = Start.launch(null,
            new DisplayCutout(Insets.of(30, 90, 0, 0), new Rect(0, 100, 30, 160), new Rect(400, 0, 680, 90), null, null));
        assertEquals(160, xiaomi.getCurrentScreenTopPadding());
    }

    @Test
    public void belowApiPUsesNotchLibrary() throws Exception {
        // Forces the pre-P path, where the NotchScreenManager stub reads the root insets' bounding
        // rectangles after layout.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        MainActivity other = Start.launch(null, CUTOUT);
        assertEquals("1,400,0,680,90", other.getNotchInfo());
        // Below P the top padding is the cutout's bottom, 90, even for a non-Xiaomi maker.
        assertEquals(90, other.getCurrentScreenTopPadding());

        assertPadding(Start.launch(null, null), 60, 0, 60, 0);

        ShadowBuild.setManufacturer("HUAWEI");
        MainActivity huawei = Start.launch(null, CUTOUT);
        // HUAWEI gets no top padding, and the expected mode NEVER matches what
        // HuaweiNotchScreen.setNotDisplayInNotch sets.
        assertEquals(0, huawei.getCurrentScreenTopPadding());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
            huawei.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void savedTopPaddingReplacesComputedTop() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        // A saved value replaces the computed 90; the trailing newline must not stop it parsing as
        // 45.
        savePadding("45\n");
        MainActivity saved = Start.launch(null, CUTOUT);
        assertEquals(45, saved.getCurrentScreenTopPadding());
        // With 45 on top, the sides grow from 60 to 73.
        assertPadding(saved, 73, 45, 73, 0);
        savePadding("tall");
        // Text that is not a number is ignored, and the computed cutout bottom, 90, is used.
        assertEquals(90, Start.launch(null, CUTOUT).getCurrentScreenTopPadding());
        ShadowBuild.setManufacturer("samsung");
        savePadding("350");
        // A saved 350 comes back as 200, not 350.
        assertEquals(200, Start.launch(null, null).getCurrentScreenTopPadding());
    }

    @Test
    public void isEmulatorFromPropertiesAndBuildThenCached() throws Exception {
        getprop(X86);
        assertTrue(Start.launch(null, null).IsEmulator());
        // ARM ABIs with an aosp build flavor still count as an emulator.
        getprop(ARM + "ro.build.flavor=aosp_arm64-userdebug\n");
        assertTrue(Start.launch(null, null).IsEmulator());
        getprop(ARM);
        ShadowBuild.setManufacturer("Genymotion");
        assertTrue(Start.launch(null, null).IsEmulator());
        ShadowBuild.setManufacturer("unknown");
        ShadowBuild.setModel("Android SDK built for x86");
        assertTrue(Start.launch(null, null).IsEmulator());

        realDevice();
        // Launched as a real device, then the properties switch to x86; the same instance still
        // answers false, so its first answer is kept.
        MainActivity device = Start.launch(null, null);
        assertFalse(device.IsEmulator());
        getprop(X86);
        assertFalse(device.IsEmulator());
    }

    @Test
    public void rendererFlagForEmulatorsAndOldApis() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // At SDK 28 the flag is appended after a space even on a real device.
        assertEquals("-logFile a -force-gles31", Start.launch("-logFile a", null).getIntent().getStringExtra("unity"));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        assertEquals("-logFile a", Start.launch("-logFile a", null).getIntent().getStringExtra("unity"));
        getprop(X86);
        assertEquals("-logFile a -force-gles31", Start.launch("-logFile a", null).getIntent().getStringExtra("unity"));
        // With no command line, the result is the flag alone with no leading space.
        assertEquals("-force-gles31", Start.launch(null, null).getIntent().getStringExtra("unity"));
    }

    @Test
    public void publicCallsSetSaveAndReportPadding() throws Exception {
        MainActivity activity = Start.launch(null, null);
        assertEquals(1200, activity.getScreenWidth());
        assertEquals(1920, activity.getScreenHeight());
        activity.setScreenPaddingTop(75);
        // The padding set by setScreenPaddingTop shows only after the main looper runs, so it is
        // checked after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertPadding(activity, 60, 75, 60, 0);
        assertEquals(75, activity.getCurrentScreenTopPadding());

        activity.saveScreenTopPadding();
        // The file holds just the number, with no newline.
        assertEquals("75", new String(Files.readAllBytes(paddingFile().toPath())));
        assertEquals(75, Start.launch(null, null).getCurrentScreenTopPadding());
    }

    private static void getprop(String lines) throws Exception {
        // GETPROP_FILE must be set; the emulator and renderer tests only pass if the activity
        // reads its properties from this file.
        Files.write(new File(System.getenv("GETPROP_FILE")).toPath(), lines.getBytes());
    }

    private static File paddingFile() {
        // The same path that saveScreenTopPadding writes to in publicCallsSetSaveAndReportPadding.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "screen_padding.txt");
    }

    private static void savePadding(String text) throws Exception {
        Files.write(paddingFile().toPath(), text.getBytes());
    }

    private static void assertPadding(MainActivity activity, int left, int top, int right, int bottom) {
        View decor = activity.getWindow().getDecorView();
        // Compared as one joined string, so a failure shows all four sides at once.
        assertEquals(left + "," + top + "," + right + "," + bottom, decor.getPaddingLeft() + "," + decor.getPaddingTop()
            + "," + decor.getPaddingRight() + "," + decor.getPaddingBottom());
    }
}
