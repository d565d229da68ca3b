package com.zaldefen.ulifeplus.sensor;

/**
 * Sensor common status
 */
public enum SensorStatus {

    // 公用状态
    open,
    close,
    // 断线
    broken,
    // 定时开
    timing_on,
    // 定时关
    timing_off,
    offline,

    unknown;

    /**
     * Null or empty maps to unknown, and "on" and "online" both map to open.
     */
    public static SensorStatus fromString(String status) {

        SensorStatus r_status;

        if( status==null || status.isEmpty() ) {
            r_status = unknown;
        } else if( "on".equals(status) || "online".equals(status) ) {
            r_status = open;
        } else {
            // Unmatched text throws IllegalArgumentException, since valueOf never returns null.
            r_status = SensorStatus.valueOf(status);
            if( r_status==null ) {
                r_status = SensorStatus.unknown;
            }
        }

        return r_status;
    }
}
