/*
 * Holds a device's ability flags and converts them between three forms: the binary ability
 * responses from the device, a flat JSON string for storage, and plain fields. The V3 response
 * constructor copies every field itself, while the older response types and the base JSON fields
 * go to the parent class. getJsonString writes each field under an "ability_" key, and the String
 * constructor reads those keys back. Booleans are stored as 1 or 0 and read back as true only for
 * "1".
 */
package android.goscam.media.ipc;

import com.tutk.IOTC.AVIOCTRLDEFs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds light and audio-alarm flags, plus two reserved char blocks that later getters read single
 * entries from.
 */
public class DeviceAbilityInfoV3 extends DeviceAbilityInfoV2 {
	private static final String PREFIX = "ability_";
	private static final String ALIGN1 = PREFIX + "align1";
	private static final String RESERVER_DEFAULT_OFF = PREFIX + "reserver_default_off";
	private static final String RESERVER_DEFAULT_ON = PREFIX + "reserver_default_on";
	private static final String C_LIGHT_FLAG = PREFIX + "c_light_flag";
	private static final String C_AUDIO_ALARM_DETECTION_FLAG = PREFIX + "c_audio_alarm_detection_flag";

	/**
	 * Neither set nor read anywhere in this class, so it is not part of the JSON round trip.
	 */
	private boolean c_music_flag;
	private char align1;
	/**
	 * Starts as 32 zero chars; the JSON constructor replaces it with an array exactly as long as
	 * the stored string.
	 */
	private char[] reserver_default_off = new char[32];
	private char[] reserver_default_on = new char[32];// 预留默认开
	private boolean c_light_flag = false;// 红外指示灯开关
	private boolean c_audio_alarm_detection_flag = false;// 声音报警侦测

	public DeviceAbilityInfoV3(AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp resp) {
		super(resp);
	}

	public DeviceAbilityInfoV3(AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV2 resp) {
		super(resp);
	}

	/**
	 * Calls the no-argument parent constructor, so every field is filled here; a null response
	 * leaves all flags false and both reserved arrays as 32 zero chars.
	 */
	public DeviceAbilityInfoV3(AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3 respV3) {
		super();
		if (respV3 != null) {
			this.c_device_type = respV3.c_device_type;
			this.un_resolution_0_flag = respV3.un_resolution_0_flag;
			this.un_resolution_1_flag = respV3.un_resolution_1_flag;
			this.un_resolution_2_flag = respV3.un_resolution_2_flag;

			// Only the value 1 maps to true; 0, 2 or any other code gives false.
			this.c_encrypted_ic_flag = (respV3.c_encrypted_ic_flag == 1) ? true : false;
			this.c_pir_flag = (respV3.c_pir_flag == 1) ? true : false;
			this.c_ptz_flag = (respV3.c_ptz_flag == 1) ? true : false;
			this.c_mic_flag = (respV3.c_mic_flag == 1) ? true : false;
			this.c_speaker_flag = (respV3.c_speaker_flag == 1) ? true : false;
			this.c_sd_flag = (respV3.c_sd_flag == 1) ? true : false;
			this.c_temperature_flag = (respV3.c_temperature_flag == 1) ? true : false;
			this.c_timezone_flag = (respV3.c_timezone_flag == 1) ? true : false;
			this.c_night_vison_flag = (respV3.c_night_vison_flag == 1) ? true : false;
			this.ethernet_flag = (respV3.ethernet_flag == 1) ? true : false;
			// Copied as the raw value rather than turned into a boolean, unlike its neighbours.
			this.c_smart_connect_flag = respV3.c_smart_connect_flag;
			this.c_motion_detection_flag = respV3.c_motion_detection_flag == 1;
			this.c_record_duration_flag = respV3.c_record_duration_flag == 1;
			this.c_light_flag = respV3.c_light_flag == 1;
			this.c_audio_alarm_detection_flag = respV3.c_audio_alarm_detection_flag == 1;
			this.align1 = respV3.align1;
			// Assigns the response's arrays by reference, so this object and the response share
			// the same char arrays.
			this.reserver_default_off = respV3.reserver_default_off;
			this.reserver_default_on = respV3.reserver_default_on;
		}
	}

	/**
	 * The parent parses the same string for the base fields; this constructor then reads only the
	 * V3 keys.
	 */
	public DeviceAbilityInfoV3(String str) {
		super(str);
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
			// On malformed JSON the V3 fields keep their defaults: false flags, align1 zero and
			// 32-char reserved arrays.
			return;
		}

		c_light_flag = getValue(jsonObj, C_LIGHT_FLAG);
		c_audio_alarm_detection_flag = getValue(jsonObj, C_AUDIO_ALARM_DETECTION_FLAG);
		// Read back as an int code and narrowed to char, mirroring how getJsonString stores it.
		align1 = (char) getInt(jsonObj, ALIGN1);
		// A missing key keeps the 32-char default instead of an empty array.
		if (jsonObj.has(RESERVER_DEFAULT_OFF))
			reserver_default_off = jsonObj.optString(RESERVER_DEFAULT_OFF).toCharArray();
		if (jsonObj.has(RESERVER_DEFAULT_ON))
			reserver_default_on = jsonObj.optString(RESERVER_DEFAULT_ON).toCharArray();
	}

	@Override
	public String getJsonString() {
		JSONObject json = new JSONObject();
		put(json, "ability_c_device_type", c_device_type);
		put(json, "ability_un_resolution_0_flag", un_resolution_0_flag);
		put(json, "ability_un_resolution_1_flag", un_resolution_1_flag);
		put(json, "ability_un_resolution_2_flag", un_resolution_2_flag);
		put(json, "ability_c_encrypted_ic_flag", c_encrypted_ic_flag);
		put(json, "ability_c_pir_flag", c_pir_flag);
		put(json, "ability_c_ptz_flag", c_ptz_flag);
		put(json, "ability_c_mic_flag", c_mic_flag);
		put(json, "ability_c_speaker_flag", c_speaker_flag);

		put(json, "ability_c_sd_flag", c_sd_flag);
		put(json, "ability_c_temperature_flag", c_temperature_flag);
		put(json, "ability_c_timezone_flag", c_timezone_flag);
		put(json, "ability_c_night_vison_flag", c_night_vison_flag);
		put(json, "ability_ethernet_flag", ethernet_flag);

		put(json, "ability_c_smart_connect_flag", c_smart_connect_flag);
		put(json, "ability_c_motion_detection_flag", c_motion_detection_flag);
		put(json, "ability_c_record_duration_flag", c_record_duration_flag);
		put(json, C_LIGHT_FLAG, c_light_flag);
		put(json, C_AUDIO_ALARM_DETECTION_FLAG, c_audio_alarm_detection_flag);

		// No char overload of put exists, so align1 widens to int and is stored as its numeric
		// char code.
		put(json, ALIGN1, align1);
		// A null or empty array writes no key, so reading back keeps the default array.
		if( reserver_default_off != null && reserver_default_off.length>0 )
			put(json, RESERVER_DEFAULT_OFF, new String(reserver_default_off) );
		if( reserver_default_on != null && reserver_default_on.length>0 )
			put(json, RESERVER_DEFAULT_ON, new String(reserver_default_on));
		return json.toString();
	}

	private void put(JSONObject json, String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Booleans are written as 1 or 0, the same form the device responses use.
	 */
	private void put(JSONObject json, String key, boolean value) {
		int i = value ? 1 : 0;
		try {
			json.put(key, i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void put(JSONObject json, String key, int value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the key exists and its text is exactly "1"; a missing key or a value
	 * that cannot be read gives false.
	 */
	private boolean getValue(JSONObject jsonObj, String key) {
		boolean value = false;
		if (jsonObj.has(key)) {
			String temp = null;
			try {
				temp = jsonObj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
				return value;
			}
			if (temp != null) {
				value = temp.equals("1") ? true : false;
			}
		}
		return value;
	}

	/**
	 * A missing or non-integer value gives 0.
	 */
	private int getInt(JSONObject jsonObj, String key) {
		int value = 0;
		if (jsonObj.has(key)) {
			try {
				value = jsonObj.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
				return value;
			}

		}

		return value;
	}

	public boolean isC_light_flag() {
		return c_light_flag;
	}

	public void setC_light_flag(boolean c_light_flag) {
		this.c_light_flag = c_light_flag;
	}

	public boolean isC_audio_alarm_detection_flag() {
		return c_audio_alarm_detection_flag;
	}

	/**
	 * Reads element 0 of the reserved-off block, or 0 when the array is null.
	 */
	public char getBatteryFlag() {
		return reserver_default_off != null ? reserver_default_off[0] : 0;
	}

	/**
	 * Reads element 2 of the reserved-off block, which must then hold at least three chars.
	 */
	public char getManualVideoFlag() {
		return reserver_default_off != null ? reserver_default_off[2] : 0;
	}

	public void setC_audio_alarm_detection_flag(boolean c_audio_alarm_detection_flag) {
		this.c_audio_alarm_detection_flag = c_audio_alarm_detection_flag;
	}
}
