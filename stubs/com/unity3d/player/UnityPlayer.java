// Stands in for Unity's UnityPlayer so that the plug-in builds and runs without Unity; a Unity
// build brings the real class, and this one is left out of the jar.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	/**
	 * Logs under the tag "Unity" what would reach the game object's method.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.d("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
