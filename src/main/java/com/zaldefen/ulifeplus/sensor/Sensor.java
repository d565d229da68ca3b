/*
 * Parcelable holder for one sensor's type, status, current operation, id and name, so it can pass
 * between Android components. Enums travel as ordinals and are rebuilt with values()[n], so the
 * declaration order of SensorType, SensorStatus and SensorOperate defines the parcel format.
 */
package com.zaldefen.ulifeplus.sensor;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sensor device object
 */
public class Sensor implements Parcelable {


    public SensorStatus status; // 操作状态
    public SensorOperate operate; // 当前操作
    public String sensorId; // 传感器ID
    public String name; // 传感器名称
    public SensorType type; // 传感器类型


    public Sensor(Cursor c) {

    }

    public Sensor(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in the exact write order (type, status, operate, sensorId, name); one shifted read
     * misassigns every later field.
     */
    public void readFromParcel(Parcel in) {
        this.type = SensorType.values()[in.readInt()];
        this.status = SensorStatus.values()[in.readInt()];
        this.operate = SensorOperate.values()[in.readInt()];
        this.sensorId = in.readString();
        this.name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null enum is written as unknown's ordinal, e.g. 12 for SensorType and 6 for
        // SensorStatus, so reading gives unknown, not null.
        if (type == null) {
            dest.writeInt(SensorType.unknown.ordinal());
        } else {
            dest.writeInt(type.ordinal());
        }
        if (status == null) {
            dest.writeInt(SensorStatus.unknown.ordinal());
        } else {
            dest.writeInt(status.ordinal());
        }
        if (operate == null) {
            dest.writeInt(SensorOperate.unknown.ordinal());
        } else {
            dest.writeInt(operate.ordinal());
        }

        // A null string is written as "", so a round trip turns null into an empty string.
        if (sensorId == null)
            dest.writeString("");
        else
            dest.writeString(sensorId);

        if (name == null)
            dest.writeString("");
        else
            dest.writeString(name);
    }

    public static final Parcelable.Creator<Sensor> CREATOR = new Creator<Sensor>() {

        @Override
        public Sensor[] newArray(int size) {
            return new Sensor[size];
        }

        @Override
        public Sensor createFromParcel(Parcel source) {
            return new Sensor(source);
        }
    };

}
