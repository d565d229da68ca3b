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
     * Null, empty or unmatched text maps to unknown, and "on" and "online" both map to open.
     */
    public static SensorStatus fromString(String status) {

        SensorStatus r_status;

        if( status==null || status.isEmpty() ) {
            r_status = unknown;
        } else if( "on".equals(status) || "online".equals(status) ) {
            r_status = open;
        } else {
            try {
                r_status = SensorStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                r_status = SensorStatus.unknown;
            }
        }

        return r_status;
    }
}
