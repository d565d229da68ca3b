/*
 * Wraps the system WifiManager, taken from the application context rather than the one passed in.
 * Every getter asks the manager afresh and nothing is cached. When the service is missing or
 * reports no connection, getters fall back to null, or to 0 for the IP.
 */
package android.goscam.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi connection and its saved networks.
 */
public class WifiAdmin {
	private final WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		// getSystemService may give null, which every method below checks for.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public WifiInfo getWifiInfo() {
		return mWifiManager == null ? null : mWifiManager.getConnectionInfo();
	}

	public String getBSSID() {
		WifiInfo info = getWifiInfo();
		return info == null ? null : info.getBSSID();
	}

	public int getIPAddress() {
		WifiInfo info = getWifiInfo();
		// The int exactly as WifiInfo reports it; 0 when there is no connection info.
		return info == null ? 0 : info.getIpAddress();
	}

	public String getMacAddress() {
		WifiInfo info = getWifiInfo();
		return info == null ? null : info.getMacAddress();
	}

	/** The SSID the phone is connected to, without the quotes Android adds. */
	public String getCurrentSSID() {
		WifiInfo info = getWifiInfo();
		return info == null ? null : WifiUtils.removeDoubleQuotes(info.getSSID());
	}

	/** The saved networks; empty, never null. */
	public List<WifiConfiguration> getConfiguration() {
		List<WifiConfiguration> list = mWifiManager == null ? null : mWifiManager.getConfiguredNetworks();
		// Substitutes an empty list when the manager is missing or returns null, so callers can
		// iterate without checks.
		return list == null ? new ArrayList<WifiConfiguration>() : list;
	}

	/** Connects to the saved network with this network id. */
	public void connectConfiguration(int networkId) {
		if (mWifiManager != null)
			mWifiManager.enableNetwork(networkId, true);
	}
}
