/*
 * Private constructor blocks outside instantiation; a private static field holds the instance.
 */
package com.zaldefen.ulifeplus.commen;

/**
 * package: com.zaldefen.ulifeplus.commen
 **/

public class LoadDevicesManager {

    private LoadDevicesManager() {

    }

    private static LoadDevicesManager sDevicesManager;

}
