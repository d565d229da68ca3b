/*
 * Maps a sensor type and a sensor status to a drawable resource id. A static block fills a
 * two-level table once, keyed first by SensorType ordinal and then by SensorStatus ordinal.
 * Callers either fetch a whole inner table or resolve one id with a default.
 */
package com.zaldefen.ulifeplus.utils;

import android.util.SparseArray;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.sensor.SensorStatus;
import com.zaldefen.ulifeplus.sensor.SensorType;

public class ResourceUtil {
	/**
	 * Outer key is a SensorType ordinal and inner key is a SensorStatus ordinal. Each value is a
	 * drawable id.
	 */
	private static SparseArray<SparseArray<Integer>> mArray = new SparseArray<SparseArray<Integer>>();
	
	static{
		SparseArray<Integer> mResource = new SparseArray<Integer>();
		// Close, offline and unknown all share the closed drawable, and only open gets its own
		// image.
		mResource.put(SensorStatus.close.ordinal(), R.drawable.light_close);
		mResource.put(SensorStatus.offline.ordinal(), R.drawable.light_close);	
		mResource.put(SensorStatus.unknown.ordinal(), R.drawable.light_close);
		mResource.put(SensorStatus.open.ordinal(), R.drawable.light_open);
		mArray.put(SensorType.intelligent_lighting.ordinal(), mResource);
		
		SparseArray<Integer> mResource1 = new SparseArray<Integer>();
		mResource1.put(SensorStatus.offline.ordinal(), R.drawable.socket_close);
		mResource1.put(SensorStatus.unknown.ordinal(), R.drawable.socket_close);
		mResource1.put(SensorStatus.open.ordinal(), R.drawable.socket_open);
		mResource1.put(SensorStatus.close.ordinal(), R.drawable.socket_close);
		mArray.put(SensorType.smart_socket.ordinal(), mResource1);
		
		SparseArray<Integer> mResource2 = new SparseArray<Integer>();
		mResource2.put(SensorStatus.offline.ordinal(), R.drawable.magnetic_close);
		mResource2.put(SensorStatus.unknown.ordinal(), R.drawable.magnetic_close);
		mResource2.put(SensorStatus.open.ordinal(), R.drawable.magnetic_open);
		mResource2.put(SensorStatus.close.ordinal(), R.drawable.magnetic_close);
		mArray.put(SensorType.magnetic_door_sensor.ordinal(), mResource2);
		
		SparseArray<Integer> mResource3 = new SparseArray<Integer>();
		// The add type has an entry only for unknown status. Any other status for it falls back to
		// the default drawable in getResourceId.
		mResource3.put(SensorStatus.unknown.ordinal(), R.drawable.sensor_add);
		mArray.put(SensorType.add.ordinal(), mResource3);
	}
	
	public static SparseArray<Integer> get(int key){
		// Returns null for a type ordinal that has no table.
		return mArray.get(key);
	}
	
	
	/**
	 * 获取资源
	 * @param sensorType
	 * @param sensorStatus
	 * @return
	 */
	public static int getResourceId(int sensorType, int sensorStatus){
		// Default returned when either lookup level misses. For example, type add with status open
		// finds the inner table but no open entry, so it returns this id.
		int resourceId = R.drawable.adddev_def;
		SparseArray<Integer> frist = mArray.get(sensorType);
		if(frist != null){
			Integer integer = frist.get(sensorStatus);
			if(integer != null){
				resourceId =  integer;
			}
		}
		return resourceId;
	}
}
