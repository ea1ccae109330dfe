package com.evdazo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.evdazo.android.MclAndroidApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device's network connection: type, own IP address and Wi-Fi network.
 */
public class Connectivity {

	/**
	 * @return the active network, or null without a connection
	 */
	@SuppressWarnings("deprecation")
	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	@SuppressWarnings("deprecation")
	public static String getNetworkTypeName(int type) {
		switch (type) {
			case ConnectivityManager.TYPE_WIFI: return "WIFI";
			case ConnectivityManager.TYPE_MOBILE: return "MOBILE";
			case ConnectivityManager.TYPE_ETHERNET: return "ETHERNET";
			case ConnectivityManager.TYPE_BLUETOOTH: return "BLUETOOTH";
			case ConnectivityManager.TYPE_VPN: return "VPN";
			default: return "UNKNOWN";
		}
	}

	/**
	 * @param useIPv4 true for the first IPv4 address, false for the first IPv6 one
	 * @return the first address of that kind on an interface other than loopback, or "" when there is none
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address.isLoopbackAddress() || (address instanceof Inet4Address) != useIPv4) {
						continue;
					}
					String host = address.getHostAddress();
					int zone = host.indexOf('%');
					return zone < 0 ? host : host.substring(0, zone);
				}
			}
		} catch (SocketException | NullPointerException e) {
			Log.e("MclDroidJava", "Cannot list the network interfaces", e);
		}
		return "";
	}

	/**
	 * @return the SSID of the Wi-Fi network, without its quotes, or "" when not on Wi-Fi
	 */
	@SuppressWarnings("deprecation")
	public static String getWifiSSID() {
		WifiManager wifiManager = (WifiManager) MclAndroidApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
			return "";
		}
		String ssid = info.getSSID();
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}
