package com.unity3d.player;

import android.app.Activity;

/** Stand-in for the Unity engine's player (not available here): only the field the Java layer sets. */
public class UnityPlayer {
	public static Activity currentActivity;
}
