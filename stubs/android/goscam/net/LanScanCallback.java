/*
 * Stand-in for the vendor LAN search library: the callback of LanScan (see there).
 */
package android.goscam.net;

public interface LanScanCallback {
	void onLanScanCallback(String uid, String devName, long timeMs);
}
