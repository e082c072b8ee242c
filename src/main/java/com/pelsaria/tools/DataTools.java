/*
 * Reads the Wi-Fi DHCP gateway through the application context and formats its four bytes as text.
 */
package com.pelsaria.tools;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public class DataTools {

	/**
	 * Wi-Fi 网关地址 (a.b.c.d), "" when there is none
	 */
	public static String getCurrentGate(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return "";
		}
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		if (dhcpInfo == null || dhcpInfo.gateway == 0) {
			return "";
		}
		// Lowest byte first: 0x0100007f gives 127.0.0.1. The & 0xff also drops the sign bits that
		// >> copies in.
		int gate = dhcpInfo.gateway;
		// the int holds the address little-endian
		return (gate & 0xff) + "." + ((gate >> 8) & 0xff) + "."
				+ ((gate >> 16) & 0xff) + "." + ((gate >> 24) & 0xff);
	}
}
