package com.elvator.p608;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewRootImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the app as the Android host does: resolves the manifest's launcher entry and launches it,
 * with the command line of -Dunity=... and the screen of -Dqualifiers=..., then prints what the
 * game's scripts read from the activity. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        MainActivity activity = launch(System.getProperty("unity"), null);
        System.out.println("width=" + activity.getScreenWidth() + " height=" + activity.getScreenHeight()
            + " top=" + activity.getCurrentScreenTopPadding() + " notch=" + activity.getNotchInfo()
            + " emulator=" + activity.IsEmulator() + " commandLine=" + activity.getIntent().getStringExtra("unity"));
    }

    /**
     * Launches the manifest's MAIN/LAUNCHER activity with the given command line and lets it settle.
     * A cutout, when given, is what the window reports from its first layout on.
     */
    static MainActivity launch(String commandLine, DisplayCutout cutout) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        if (commandLine != null) {
            intent.putExtra("unity", commandLine);
        }
        ActivityController<? extends MainActivity> controller =
            Robolectric.buildActivity(Class.forName(info.name).asSubclass(MainActivity.class), intent).create();
        View decor = controller.get().getWindow().getDecorView();
        if (cutout != null) {
            decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                ViewRootImpl root = decor.getViewRootImpl();
                root.getInsetsController().getState().setDisplayCutout(cutout);
                ReflectionHelpers.callInstanceMethod(root, "getWindowInsets", ClassParameter.from(boolean.class, true));
            });
        }
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
