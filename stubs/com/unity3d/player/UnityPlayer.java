package com.unity3d.player;

/**
 * Stand-in for the Unity engine, which supplies the real UnityPlayer when it loads the plug-in.
 * It prints each message that would go to a Unity GameObject.
 */
public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
