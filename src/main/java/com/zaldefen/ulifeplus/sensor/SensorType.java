package com.zaldefen.ulifeplus.sensor;

/**
 * Sensor device type
 */
public enum SensorType {

    // 网关特定类型
    smart_socket, //微管家插座
    intelligent_lighting, //微管家灯泡
    thermometer_sensor, //微管家温度传感器
    smoke_inductor, //微管家烟雾传感器
    humidity_sensor, //微管家湿度传感器
    magnetic_door_sensor, //微管家门磁传感器
    air_sensible, //微管家空气感应器
    remote_control, // 遥控器
    smart_switch, //智能开关
    infrared_sensor, //微管家红外传感器
    add,
    time_task,
    unknown;

    /**
     * Null, empty or unlisted text gives unknown.
     */
    public static SensorType fromString(String type) {

        SensorType rType;

        if( type==null || type.isEmpty() ) {
            rType = unknown;
        } else {
            // Unknown names throw here; they are caught and fall back to unknown below.
            try {
                rType = SensorType.valueOf(type);
            } catch (IllegalArgumentException e) {
                rType = null;
            }
            if( rType==null ) {
                rType = SensorType.unknown;
            }
        }

        return rType;
    }
}
