/*
 * Static string checks and conversions for device ids, form input and zero-terminated byte fields;
 * none of them keep state.
 */
package android.goscam.utils;

import java.nio.charset.StandardCharsets;

public class StringUtils {
    private static final int TUTK_UID_LENGTH = 20;

    /**
     * The 20-character P2P UID of a device id: a longer id (domain + "0000" + UID) gives its last 20
     * characters, anything else its trimmed text; null gives null.
     */
    public static String genTutkUid(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        final String id = deviceId.trim();
        // Example: a 24-character id gives its characters 4 to 23. An id of 20 or fewer characters
        // comes back trimmed but whole, even if it is shorter than a UID.
        return id.length() > TUTK_UID_LENGTH ? id.substring(id.length() - TUTK_UID_LENGTH) : id;
    }

    /** True when s is not null and its length is within [min, max]. */
    public static boolean lengthBetween(String s, int min, int max) {
        return s != null && s.length() >= min && s.length() <= max;
    }

    /** The text of a zero-terminated byte field, up to its first zero. */
    public static String parseCString(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        // With no zero in the array, the whole array is decoded; a null array throws.
        return new String(data, 0, len, StandardCharsets.UTF_8);
    }

    /** True when any argument is null or empty. */
    public static boolean hasEmptyArgs(String... args) {
        // With no arguments the result is false; a null array itself throws.
        for (String s : args) {
            if (s == null || s.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
