/*
 * Stand-in for Unity's player (the host engine, not rebuilt here): it holds the activity that the
 * game runs in and writes each message that Unity would hand to a game object's script to
 * Android's log, tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	/**
	 * Stays null until set by hand; Unity's player sets it itself.
	 */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.d("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
