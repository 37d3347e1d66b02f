/*
 * Stand-in for Unity's player, the host program that loads this plug-in (not rebuilt here): only the
 * member the plug-in calls, printing each message that a game object receives.
 */
package com.unity3d.player;

public class UnityPlayer {

    /**
     * No game object receives the call here, unlike Unity, which invokes the named method on it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + "(\"" + message + "\")");
    }
}
