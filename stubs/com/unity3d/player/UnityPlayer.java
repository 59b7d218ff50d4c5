// Stand-in for the Unity engine's player view (Unity is not rebuilt here): a plain view group that
// the activity shows, and UnitySendMessage logs what the game's C# code would receive.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static final String TAG = "UnitySendMessage";

    public UnityPlayer(Context context)
    {
        super(context);
    }

    // Logged as "gameObject method message" under TAG.
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i(TAG, gameObject + " " + method + " " + message);
    }
}
