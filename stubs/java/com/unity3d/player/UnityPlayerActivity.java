/*
 * Stand-in for the Unity engine's player activity; the engine itself is not rebuilt. At creation
 * it takes the start command line from the launching intent's "unity" extra, lets the subclass
 * change it through updateUnityCommandLineArguments, keeps the result in the intent under the same
 * name and logs it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        Log.i("Unity", "Command line: " + cmdLine);
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
