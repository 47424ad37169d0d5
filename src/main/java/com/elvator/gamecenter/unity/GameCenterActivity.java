/*
 * The maker's base activity for its Unity games, between the game's MainActivity and the Unity
 * player activity. Only what MainActivity uses of it is here: it is a Unity player activity, so
 * MainActivity can override updateUnityCommandLineArguments.
 */
package com.elvator.gamecenter.unity;

import com.unity3d.player.UnityPlayerActivity;

public class GameCenterActivity extends UnityPlayerActivity {
}
