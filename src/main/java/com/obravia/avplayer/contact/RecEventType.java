package com.obravia.avplayer.contact;

/**
 * Recording and playback event codes reported by the native layer through the record callback.
 */
public enum RecEventType {

	AVRecOpenSuccess(0),          ///< av Record Open file success
	AVRecOpenErr(1),              ///< av Record Open file failed
	AVRecRetTime(2),              ///< return av Record time
	AVRecTimeEnd(3),              ///< av record time end
	AVRetPlayRecTime(4),          ///< return play back record time [param:time  flag: Total time]

	;
	
	private int value;

	RecEventType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Unknown codes map to null, which is passed on to listeners unchanged.
	 */
	public static RecEventType getType(int recType) {
		RecEventType recEventType = null;
		switch (recType) {
		case 0:
			recEventType = AVRecOpenSuccess;
			break;
		case 1:
			recEventType = AVRecOpenErr;
			break;
		case 2:
			recEventType = AVRecRetTime;
			break;
		case 3:
			recEventType = AVRecTimeEnd;
			break;
		case 4:
			recEventType = AVRetPlayRecTime;
			break;
		}
		return recEventType;
	}
}
