// Stand-in for Unity's player, which Unity itself provides in a game and no registry serves.
// It holds only what the plug-in uses, and logs each message that Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", "UnitySendMessage " + gameObject + " " + methodName + " " + message);
	}
}
