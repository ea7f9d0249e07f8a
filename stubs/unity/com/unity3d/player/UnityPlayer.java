/*
 * Stand-in for the game engine's UnityPlayer, which the engine supplies at run time. It holds only
 * the one member the bridge uses, so that com.tapfortap.sdk.tapfortapunity compiles and can be
 * tested here; it is left out of the packaged jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The activity the engine runs in; the engine sets it, and here a test or the example does. */
    public static Activity currentActivity;
}
