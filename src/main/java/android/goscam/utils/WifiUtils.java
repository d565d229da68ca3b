/*
 * Text helpers for Wi-Fi names.
 */
package android.goscam.utils;

public class WifiUtils {

	/** Android reports an SSID wrapped in double quotes ("Home" with the quotes): strips them. */
	public static String removeDoubleQuotes(String string) {
		// Needs both quotes and a length of 2 or more, so a lone quote stays as it is and a pair
		// of quotes becomes an empty string; null comes back null.
		if (string != null && string.length() >= 2 && string.startsWith("\"") && string.endsWith("\"")) {
			return string.substring(1, string.length() - 1);
		}
		return string;
	}
}
