/*
 * Stand-in for Unity's UnityPlayer, which the game supplies at run time: it is compiled with the
 * plug-in and left out of its jar. It hands each message on as a log line, tag "UnityPlayer",
 * so that a run can read what the game would have received.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer 
{
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
	}
}
