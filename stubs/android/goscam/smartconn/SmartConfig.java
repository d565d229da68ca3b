/*
 * Stand-in for the vendor smart-config library (a native library that hands the phone's Wi-Fi
 * settings to a camera): the settings one smart-config run sends. See SmartConnection.
 */
package android.goscam.smartconn;

public class SmartConfig {
	public String usr;
	public String matchUid;
	public String ssid;
	public String pwd;
	public String bssid;
	public String phoneMac;
	public int localIp;

	/** What build() froze: the Wi-Fi settings start() sends. */
	String sentSsid, sentPwd;

	/** Freezes the settings to send; runs after the fields are set, before SmartConnection.config. */
	public void build() {
		sentSsid = ssid;
		sentPwd = pwd;
	}
}
