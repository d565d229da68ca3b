/*
 * A wall-clock time helper; the value follows the device clock, so it can jump when that is reset.
 */
package android.goscam.utils;

public class DateTimeUtils {
    /** The current time in milliseconds since the epoch (UTC). */
    public static long gmtMills() {
        return System.currentTimeMillis();
    }
}
