// Stand-in for the Unity engine's player, which is not rebuilt here: a message meant for a Unity
// object is written to the log instead.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
