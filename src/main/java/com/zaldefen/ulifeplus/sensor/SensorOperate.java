package com.zaldefen.ulifeplus.sensor;

/**
 * Sensor operate status
 */
public enum SensorOperate {

    bind, // 绑定
    unbind, // 解除绑定
    get_status, // 获取状态
    unknown; // 未知状态

    /**
     * Null or empty gives unknown; any other text must exactly match a constant name or valueOf
     * throws.
     */
    public static SensorOperate fromString(String opt) {
        return (opt==null || opt.isEmpty()) ? unknown : valueOf(opt);
    }
}
