/*
 * Holds a device's uid, display name, owning account, stream credentials, ownership flag and
 * connection status, and orders device lists. All constructors but the seven-argument one end in
 * the six-argument one, which starts the device as not connected. When no stream credentials are
 * given, built-in defaults are used. compareTo puts devices whose uid gives a non-null id from
 * StringUtils first, then connected before disconnected, then sorts by id and finally by name.
 */
package com.zaldefen.ulifeplus.db;

import android.goscam.anc.bin.AncDevice;
import android.goscam.utils.StringUtils;

public class Device implements Comparable<Device>{
	public String user;
	public String uid;
	public String name;
	public String info;
	private String streamUsr;
	private String streamPwd;
	public boolean isConnected;
	/**
	 * Both full constructors set the same starting value; nothing in this class reads connState.
	 */
	public int connState;
	public boolean canWakeUp;
	private boolean isOwner;
	/**
	 * Stays false unless the seven-argument constructor sets it.
	 */
	public boolean pushEnable;

	public Device(String uid, String name) {
		this(uid, name, null);
	}

	public Device(String uid, String name, String user) {
		// Fills in the default stream user and password and sets isOwner to true.
		this(uid, name, user, "admin", "zaldefen123", true);
	}

	public Device(String uid, String name, String user, String streamUsr, String streamPwd, boolean isOwner) {
		this.user = user;
		this.uid = uid;
		this.name = name;
		this.streamUsr = streamUsr;
		this.streamPwd = streamPwd;
		this.isConnected = false;
		this.connState = 32771;
		this.isOwner = isOwner;
	}

	/**
	 * Sets the same fields as the six-argument constructor plus pushEnable, but repeats the
	 * assignments instead of chaining, so a change to one must be copied to the other.
	 */
	public Device(String uid, String name, String user, String streamUsr, String streamPwd, boolean isOwner, boolean pushEnable) {
		this.user = user;
		this.uid = uid;
		this.name = name;
		this.streamUsr = streamUsr;
		this.streamPwd = streamPwd;
		this.isConnected = false;
		this.connState = 32771;
		this.isOwner = isOwner;
		this.pushEnable = pushEnable;
	}

	// the uid is the last 20 characters of the device id
	public Device(String user, AncDevice ancDevice) {
		// substring needs a dev id of at least 20 characters or it throws
		// StringIndexOutOfBoundsException; for example a 25-character id keeps characters 5 to 24.
		this(ancDevice.getDevId().substring(ancDevice.getDevId().length() - 20, ancDevice.getDevId().length()), ancDevice.getDevName(), user,
				ancDevice.getDevUsr(), ancDevice.getDevPasswd(), ancDevice.isDevOwner());
	}

	@Override
	public String toString() {
		// Leaves out connection state and pushEnable.
		return getClass().getSimpleName() + ": "
				+ "uid=" + uid + ", "
				+ "user=" + user + ", "
				+ "name=" + name + ", "
				+ "streamUsr=" + streamUsr + ", "
				+ "streamPwd=" + streamPwd + ", "
				+ "isOwner=" + isOwner;
	}

	@Override
	public int compareTo(Device o) {
		// A null argument returns 1, so null sorts before this device.
		if (null == o) {
			return 1;
		}

		// Each uid goes through StringUtils.genTutkUid; only whether the result is null and its
		// string order are used below.
		String id1 = StringUtils.genTutkUid(uid);
		String id2 = StringUtils.genTutkUid(o.uid);

		// A device with an id sorts before one without.
		if (null == id1 && id2 != null) {
			return 1;
		} else if (id1 != null && id2 == null) {
			return -1;
		} else {
			// Among devices on the same side of that split, connected ones come first.
			if (isConnected && !o.isConnected) {
				return -1;
			} else if (o.isConnected && !isConnected) {
				return 1;
			} else {
				// To reach here the ids are either both null or both non-null, so id1.equals is
				// only ever called on a non-null id; a null name sorts before any named device.
				if ((id1 == null && id2 == null) || id1.equals(id2)) {
					// same id: order by name
					if (name == null && o.name == null) {
						return 0;
					} else if (name == null && o.name != null) {
						return -1;
					} else if (name != null && o.name == null) {
						return 1;
					} else {
						return name.compareTo(o.name);
					}
				} else {
					// Example: ids A1 and B2 with equal connection state compare negative, so A1
					// is listed first.
					return id1.compareTo(id2);
				}
			}
		}
	}

	public boolean isOwner() {
		return isOwner;
	}

	/**
	 * Setters return this so calls can be chained, e.g. new Device(uid,
	 * name).setOwner(false).setName(n).
	 */
	public Device setOwner(boolean owner) {
		isOwner = owner;
		return this;
	}

	public String getName() {
		return name;
	}

	public Device setName(String name) {
		this.name = name;
		return this;
	}

	public String getStreamUsr() {
		return streamUsr;
	}

	public Device setStreamUsr(String streamUsr) {
		this.streamUsr = streamUsr;
		return this;
	}

	public String getStreamPwd() {
		return streamPwd;
	}

	public Device setStreamPwd(String streamPwd) {
		this.streamPwd = streamPwd;
		return this;
	}
}
