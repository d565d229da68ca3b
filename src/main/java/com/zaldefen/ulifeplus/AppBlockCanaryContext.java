/*
 * Configures BlockCanary to treat main-thread stalls over 500 ms as blocks, to write its logs to
 * "/blockcanary/performance", and to show no on-screen display.
 */
package com.zaldefen.ulifeplus;

import com.github.moduth.blockcanary.BlockCanaryContext;

public class AppBlockCanaryContext extends BlockCanaryContext {


    @Override
    public boolean isNeedDisplay() {
        return false;
    }

    @Override
    public int getConfigBlockThreshold() {
        return 500;
    }

    @Override
    public String getLogPath() {
        return "/blockcanary/performance";
    }

}
