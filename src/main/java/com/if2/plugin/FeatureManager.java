/*
 * Wraps a Context for two Unity-facing requests: getUUID starts an OpenUDID_manager sync, and
 * getMacAddress reads the Wi-Fi connection's MAC address.
 */
package com.if2.plugin;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

public class FeatureManager 
{
	Context context = null;
	public FeatureManager(Context context)
	{
		this.context = context;
	}
	public void getUUID()
	{
		OpenUDID_manager.sync(this.context);
	}
	public void getMacAddress()
	{
		WifiManager wifiMan = (WifiManager) this.context.getSystemService(
		        Context.WIFI_SERVICE);
		if(wifiMan!=null)
		{
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			// Delivers the address to Unity's StateController object; nothing is sent when no
			// WifiManager is available.
			UnityPlayer.UnitySendMessage("StateController","ReciveMacAddress",wifiInfo.getMacAddress());

		}
	}
}
