package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine, which loads the plug-in in a real game: the game's activity, and
 * each message to a scene object printed on one line.
 */
public final class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String argument)
    {
        System.out.println("unity: " + object + "." + method + "(" + argument + ")");
    }
}
