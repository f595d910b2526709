// Stand-in for CABP's CommonConfig: the fixed transport stack size of 16.
package com.github.smallinger.copperagebackport.config;

public final class CommonConfig {
    private CommonConfig() {
    }

    public static int golemTransportStackSize() {
        return 16;
    }
}
