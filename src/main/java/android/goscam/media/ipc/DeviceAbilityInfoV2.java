/*
 * Turns a device ability reply into plain int and boolean fields, and converts those fields to and
 * from a JSON string. Data can arrive from either of the two response structs, or from a string
 * produced earlier by getJsonString; the setters can also fill or change it. Struct flags are
 * reduced to booleans by testing for exactly 0x01 or 1, while the device type, the three
 * resolutions and smart-connect stay raw ints. JSON holds booleans as 1 or 0 and is read back
 * through getValue and getInt, which fall back to false and 0 for any key that is missing or
 * unreadable.
 */
package android.goscam.media.ipc;

import com.tutk.IOTC.AVIOCTRLDEFs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the extended ability set; built from either response struct or from JSON written by
 * getJsonString, with all keys prefixed "ability_".
 */
public class DeviceAbilityInfoV2 {
    /**
     * Shares the "ability_" prefix with DeviceAbilityInfo, but no full key is the same, so JSON
     * from one class read by the other gives only fallback values: false and 0 here, false and 720
     * there.
     */
    private static final String PREFIX = "ability_";
    /**
     * The older-struct constructor sets this to 0x00, and the V2 constructor copies it unchanged.
     */
    protected int c_device_type;
    /**
     * The three resolution values are stored and serialized as raw ints and are never interpreted
     * in this class.
     */
    protected int un_resolution_0_flag;
    protected int un_resolution_1_flag;
    protected int un_resolution_2_flag;

    /**
     * Each boolean below is true only when its struct byte was exactly 0x01 (or 1 in the older
     * struct), or its JSON value reads as "1".
     */
    protected boolean c_encrypted_ic_flag;
    protected boolean c_pir_flag;
    protected boolean c_ptz_flag;
    protected boolean c_mic_flag;
    protected boolean c_speaker_flag;
    protected boolean c_sd_flag;
    protected boolean c_temperature_flag;
    protected boolean c_timezone_flag;
    protected boolean c_night_vison_flag;
    protected boolean ethernet_flag;
    /**
     * Unlike the neighbouring flags, this keeps the raw value, so a device value of 2 stays 2
     * through the struct, the JSON and the getter.
     */
    protected int c_smart_connect_flag;
    protected boolean c_motion_detection_flag;
    protected boolean c_record_duration_flag;

    /**
     * These keys are the format of every stored string; renaming one makes older strings lose that
     * field, which then reads back as false or 0.
     */
    protected static final String C_DEVICE_TYPE = PREFIX + "c_device_type";
    protected static final String UN_RESOLUTION_0_FLAG = PREFIX + "un_resolution_0_flag";
    protected static final String UN_RESOLUTION_1_FLAG = PREFIX + "un_resolution_1_flag";
    protected static final String UN_RESOLUTION_2_FLAG = PREFIX + "un_resolution_2_flag";

    protected static final String C_ENCRYPTED_IC_FLAG = PREFIX + "c_encrypted_ic_flag";
    protected static final String C_PIR_FLAG = PREFIX + "c_pir_flag";
    protected static final String C_PTZ_FLAG = PREFIX + "c_ptz_flag";
    protected static final String C_MIC_FLAG = PREFIX + "c_mic_flag";
    protected static final String C_SPEAKER_FLAG = PREFIX + "c_speaker_flag";
    protected static final String C_SD_FLAG = PREFIX + "c_sd_flag";
    protected static final String C_TEMPERATURE_FLAG = PREFIX + "c_temperature_flag";
    protected static final String C_TIMEZONE_FLAG = PREFIX + "c_timezone_flag";
    protected static final String C_NIGHT_VISON_FLAG = PREFIX + "c_night_vison_flag";
    protected static final String ETHERNET_FLAG = PREFIX + "ethernet_flag";
    protected static final String C_SMART_CONNECT_FLAG = PREFIX + "c_smart_connect_flag";
    protected static final String C_MOTION_DETECTION_FLAG = PREFIX + "c_motion_detection_flag";
    protected static final String C_RECORD_DURATION_FLAG = PREFIX + "c_record_duration_flag";

    /**
     * Invalid JSON returns early with every field at its Java default (false or 0). Missing keys
     * also give false or 0, never the true defaults the older-struct constructor sets.
     */
    public DeviceAbilityInfoV2(String jsonString) {
        JSONObject object = null;
        try {
            object = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            // The early return skips every assignment below, so a bad string cannot leave the
            // object partly filled.
            return;
        }
        // Each key is read on its own, so one missing or bad value only resets that field and
        // leaves the others as read.
        c_device_type = getInt(object, C_DEVICE_TYPE);
        un_resolution_0_flag = getInt(object, UN_RESOLUTION_0_FLAG);
        un_resolution_1_flag = getInt(object, UN_RESOLUTION_1_FLAG);
        un_resolution_2_flag = getInt(object, UN_RESOLUTION_2_FLAG);

        c_encrypted_ic_flag = getValue(object, C_ENCRYPTED_IC_FLAG);
        c_pir_flag = getValue(object, C_PIR_FLAG);
        c_ptz_flag = getValue(object, C_PTZ_FLAG);
        c_mic_flag = getValue(object, C_MIC_FLAG);
        c_speaker_flag = getValue(object, C_SPEAKER_FLAG);

        c_sd_flag = getValue(object, C_SD_FLAG);
        c_temperature_flag = getValue(object, C_TEMPERATURE_FLAG);
        c_timezone_flag = getValue(object, C_TIMEZONE_FLAG);
        c_night_vison_flag = getValue(object, C_NIGHT_VISON_FLAG);
        ethernet_flag = getValue(object, ETHERNET_FLAG);

        // The smart-connect flag is kept as an int rather than a boolean, so values other than 0
        // and 1 survive the round trip.
        c_smart_connect_flag = getInt(object, C_SMART_CONNECT_FLAG);
        c_motion_detection_flag = getValue(object, C_MOTION_DETECTION_FLAG);
        c_record_duration_flag = getValue(object, C_RECORD_DURATION_FLAG);
    }

    /**
     * Maps the older response onto the extended fields. Fields the older struct lacks are fixed:
     * SD, night vision, motion detection and record duration become true, smart-connect becomes 1,
     * and the rest become false or 0.
     */
    public DeviceAbilityInfoV2(AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp ability) {
        // A null struct skips the block and leaves every field false or 0, the same as the
        // no-argument constructor.
        if (ability != null) {
            // The older struct has no device type field, so the type is fixed at 0x00.
            c_device_type = 0x00;
            un_resolution_0_flag = ability.resolution_flag;
            un_resolution_1_flag = ability.resolution_sub_flag;
            // The third resolution has no source in the older struct and repeats the sub-stream
            // value.
            un_resolution_2_flag = ability.resolution_sub_flag;

            c_encrypted_ic_flag = false;
            c_pir_flag = ability.pir_flag == 1;
            c_ptz_flag = ability.ptz_flag == 1;
            c_mic_flag = ability.mic_flag == 1;
            c_speaker_flag = ability.speaker_flag == 1;

            c_sd_flag = true;
            c_temperature_flag = ability.temperature_flag == 1;
            c_timezone_flag = false;
            c_night_vison_flag = true;
            ethernet_flag = false;

            c_smart_connect_flag = 0x01;
            c_motion_detection_flag = true;
            c_record_duration_flag = true;
        }
    }

    /**
     * Each byte flag counts as true only when it equals exactly 0x01; any other nonzero value
     * reads as false.
     */
    public DeviceAbilityInfoV2(AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV2 ability) {
        // A null struct leaves all fields at false or 0 here too.
        if (ability != null) {
            c_device_type = ability.c_device_type;
            un_resolution_0_flag = ability.un_resolution_0_flag;
            un_resolution_1_flag = ability.un_resolution_1_flag;
            un_resolution_2_flag = ability.un_resolution_2_flag;

            // Example: a c_pir_flag byte of 0x02 gives false for c_pir_flag, since only 0x01
            // counts as true.
            c_encrypted_ic_flag = ability.c_encrypted_ic_flag == 0x01;
            c_pir_flag = ability.c_pir_flag == 0x01;
            c_ptz_flag = ability.c_ptz_flag == 0x01;
            c_mic_flag = ability.c_mic_flag == 0x01;
            c_speaker_flag = ability.c_speaker_flag == 0x01;

            c_sd_flag = ability.c_sd_flag == 0x01;
            c_temperature_flag = ability.c_temperature_flag == 0x01;
            c_timezone_flag = ability.c_timezone_flag == 0x01;
            c_night_vison_flag = ability.c_night_vison_flag == 0x01;
            ethernet_flag = ability.ethernet_flag == 0x01;

            // Copied unchanged, with no test against 0x01, to match the int field it fills.
            c_smart_connect_flag = ability.c_smart_connect_flag;
            c_motion_detection_flag = ability.c_motion_detection_flag == 0x01;
            c_record_duration_flag = ability.c_record_duration_flag == 0x01;
        }
    }

    /**
     * Leaves every field false or 0; the setters are the only way to fill it.
     */
    public DeviceAbilityInfoV2() {
    }

    /**
     * Booleans are written as 1 or 0 and the int fields as stored. The constructor that takes a
     * string reads this format back, so key names and encodings must change together.
     */
    public String getJsonString() {
        // A fresh object is built on each call, so the string always reflects the fields as they
        // are at that moment, including any setter changes.
        JSONObject object = new JSONObject();
        put(object, C_DEVICE_TYPE, c_device_type);
        put(object, UN_RESOLUTION_0_FLAG, un_resolution_0_flag);
        put(object, UN_RESOLUTION_1_FLAG, un_resolution_1_flag);
        put(object, UN_RESOLUTION_2_FLAG, un_resolution_2_flag);
        put(object, C_ENCRYPTED_IC_FLAG, c_encrypted_ic_flag);
        put(object, C_PIR_FLAG, c_pir_flag);
        put(object, C_PTZ_FLAG, c_ptz_flag);
        put(object, C_MIC_FLAG, c_mic_flag);
        put(object, C_SPEAKER_FLAG, c_speaker_flag);
        put(object, C_SD_FLAG, c_sd_flag);
        put(object, C_TEMPERATURE_FLAG, c_temperature_flag);
        put(object, C_TIMEZONE_FLAG, c_timezone_flag);
        put(object, C_NIGHT_VISON_FLAG, c_night_vison_flag);
        put(object, ETHERNET_FLAG, ethernet_flag);
        // Goes through the int overload, so the raw smart-connect value is written, not a 1 or 0.
        put(object, C_SMART_CONNECT_FLAG, c_smart_connect_flag);
        put(object, C_MOTION_DETECTION_FLAG, c_motion_detection_flag);
        put(object, C_RECORD_DURATION_FLAG, c_record_duration_flag);
        return object.toString();
    }

    /**
     * The boolean is written as the int 1 or 0, which getValue accepts as "1" when read back; a
     * write that throws is printed and the key is left out.
     */
    private void put(JSONObject object, String key, boolean val) {
        try {
            int value = val ? 1 : 0;
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void put(JSONObject object, String key, int value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both a numeric 1 and the string "1" are true, because getString converts the value to text
     * before the comparison.
     */
    private boolean getValue(JSONObject object, String key) {
        // The has check keeps a missing key off the exception path; it then simply gives false.
        if (object.has(key)) {
            try {
                // A stored 2, or a stored true, does not equal "1" here, so it reads back as
                // false.
                return object.getString(key).equals("1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * A missing or non-integer key yields 0 here, unlike the 720 fallback in DeviceAbilityInfo.
     */
    private int getInt(JSONObject object, String key) {
        // Starts at 0x00 so that a missing key and a failed read both return 0.
        int res = 0x00;
        if (object.has(key)) {
            try {
                // On a JSONException res keeps its 0 and only the stack trace is printed.
                res = object.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public int getC_device_type() {
        return c_device_type;
    }

    /**
     * Setters change only the field; a JSON string made earlier keeps the old value until
     * getJsonString is called again.
     */
    public void setC_device_type(int c_device_type) {
        this.c_device_type = c_device_type;
    }

    public int getUn_resolution_0_flag() {
        return un_resolution_0_flag;
    }

    public void setUn_resolution_0_flag(int un_resolution_0_flag) {
        this.un_resolution_0_flag = un_resolution_0_flag;
    }

    public int getUn_resolution_1_flag() {
        return un_resolution_1_flag;
    }

    public void setUn_resolution_1_flag(int un_resolution_1_flag) {
        this.un_resolution_1_flag = un_resolution_1_flag;
    }

    public int getUn_resolution_2_flag() {
        return un_resolution_2_flag;
    }

    public void setUn_resolution_2_flag(int un_resolution_2_flag) {
        this.un_resolution_2_flag = un_resolution_2_flag;
    }

    public boolean isC_encrypted_ic_flag() {
        return c_encrypted_ic_flag;
    }

    public void setC_encrypted_ic_flag(boolean c_encrypted_ic_flag) {
        this.c_encrypted_ic_flag = c_encrypted_ic_flag;
    }

    public boolean isC_pir_flag() {
        return c_pir_flag;
    }

    public void setC_pir_flag(boolean c_pir_flag) {
        this.c_pir_flag = c_pir_flag;
    }

    public boolean isC_ptz_flag() {
        return c_ptz_flag;
    }

    public void setC_ptz_flag(boolean c_ptz_flag) {
        this.c_ptz_flag = c_ptz_flag;
    }

    public boolean isC_mic_flag() {
        return c_mic_flag;
    }

    public void setC_mic_flag(boolean c_mic_flag) {
        this.c_mic_flag = c_mic_flag;
    }

    public boolean isC_speaker_flag() {
        return c_speaker_flag;
    }

    public void setC_speaker_flag(boolean c_speaker_flag) {
        this.c_speaker_flag = c_speaker_flag;
    }

    public boolean isC_sd_flag() {
        return c_sd_flag;
    }

    public void setC_sd_flag(boolean c_sd_flag) {
        this.c_sd_flag = c_sd_flag;
    }

    public boolean isC_temperature_flag() {
        return c_temperature_flag;
    }

    public void setC_temperature_flag(boolean c_temperature_flag) {
        this.c_temperature_flag = c_temperature_flag;
    }

    public boolean isC_timezone_flag() {
        return c_timezone_flag;
    }

    public void setC_timezone_flag(boolean c_timezone_flag) {
        this.c_timezone_flag = c_timezone_flag;
    }

    public boolean isC_night_vison_flag() {
        return c_night_vison_flag;
    }

    public void setC_night_vison_flag(boolean c_night_vison_flag) {
        this.c_night_vison_flag = c_night_vison_flag;
    }

    public boolean isEthernet_flag() {
        return ethernet_flag;
    }

    public void setEthernet_flag(boolean ethernet_flag) {
        this.ethernet_flag = ethernet_flag;
    }

    /**
     * Despite the "is" prefix this returns the raw int smart-connect value, not a boolean.
     */
    public int isC_smart_connect_flag() {
        return c_smart_connect_flag;
    }

    /**
     * Any int is accepted and written to JSON unchanged by getJsonString.
     */
    public void setC_smart_connect_flag(int c_smart_connect_flag) {
        this.c_smart_connect_flag = c_smart_connect_flag;
    }

    public boolean isC_motion_detection_flag() {
        return c_motion_detection_flag;
    }

    public void setC_motion_detection_flag(boolean c_motion_detection_flag) {
        this.c_motion_detection_flag = c_motion_detection_flag;
    }

    public boolean isC_record_duration_flag() {
        return c_record_duration_flag;
    }

    public void setC_record_duration_flag(boolean c_record_duration_flag) {
        this.c_record_duration_flag = c_record_duration_flag;
    }

    /**
     * Returns the same JSON as getJsonString, so logging an instance shows the persisted form.
     */
    @Override
    public String toString() {
        return getJsonString();
    }
}
