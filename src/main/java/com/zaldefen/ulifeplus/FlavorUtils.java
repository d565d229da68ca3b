/*
 * Both static methods have empty bodies, so calling them has no effect.
 */
package com.zaldefen.ulifeplus;

public class FlavorUtils {


    public static void testBindDev(String devUid, boolean bOwnerOrSharing) {
    }

    public static void reloadDeviceList() {
    }
}
