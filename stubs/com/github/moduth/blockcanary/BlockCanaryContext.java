/*
 * Stand-in for com.github.moduth.blockcanary.BlockCanaryContext (the BlockCanary main-thread block
 * detector), which no reachable registry serves. Only the members the app overrides, with plain
 * defaults; nothing here watches the main thread.
 */
package com.github.moduth.blockcanary;

public class BlockCanaryContext {

    public boolean isNeedDisplay() {
        return true;
    }

    public int getConfigBlockThreshold() {
        return 1000;
    }

    public String getLogPath() {
        return "/blockcanary/";
    }
}
