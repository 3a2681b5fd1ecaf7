// Stands in for Unity's UnityPlayerActivity so that the plug-in builds and runs without Unity; a
// Unity build brings the real class, and this one is left out of the jar.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's activity, which creates and shows the player view.
 */
public class UnityPlayerActivity extends Activity {
}
