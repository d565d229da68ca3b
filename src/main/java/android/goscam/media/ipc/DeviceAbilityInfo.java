/*
 * Holds a device's capability flags and two resolution values, filled either from an
 * SMsgAVIoctrlGetDeviceAbilityResp or from a JSON string. getJsonString writes each value under an
 * "ability_"-prefixed key, storing booleans as 1 or 0. The string constructor reads those same
 * keys back, so the two form a round trip for storing the capabilities as text.
 */
package android.goscam.media.ipc;

import com.tutk.IOTC.AVIOCTRLDEFs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * comment：设置设备能力信息
 */
public class DeviceAbilityInfo {

    private boolean pir, ptz, mic, speaker, temperature;
    private int resolution, resolution_sd;

    private final String PREFIX = "ability_";
    public final String PRI = PREFIX + "pri";
    public final String PTZ = PREFIX + "ptz";
    public final String MIC = PREFIX + "mic";
    public final String SPEAKER = PREFIX + "speaker";
    public final String TEMPERATURE = PREFIX + "temperature";
    public final String RESOLUTION = PREFIX + "resolution";
    public final String RESOLUTION_SD = PREFIX + "resolution_sd";


    /**
     * A null response leaves every flag false and both resolutions 0; a flag counts only when its
     * field is exactly 1, so a value of 2 gives false.
     */
    public DeviceAbilityInfo(AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp ability) {
        if (ability != null) {
            pir = ability.pir_flag == 1;
            ptz = ability.ptz_flag == 1;
            mic = ability.mic_flag == 1;
            speaker = ability.speaker_flag == 1;
            temperature = ability.temperature_flag == 1;
            resolution = ability.resolution_flag;
            resolution_sd = ability.resolution_sub_flag;
        }
    }


    /**
     * Booleans go through put(JSONObject, String, boolean) as 1 or 0, which getValue later matches
     * against "1"; a JSONException on one key is printed and that key is left out.
     */
    public String getJsonString() {
        JSONObject object = new JSONObject();
        put(object, PRI, pir);
        put(object, PTZ, ptz);
        put(object, MIC, mic);
        put(object, SPEAKER, speaker);
        put(object, TEMPERATURE, temperature);
        put(object, RESOLUTION, resolution);
        put(object, RESOLUTION_SD, resolution_sd);
        return object.toString();
    }

    public DeviceAbilityInfo(String jsonString) {
        JSONObject object = null;
        try {
            // If the text does not parse, the constructor returns early and every field keeps its
            // default of false or 0, unlike a missing key, which gives false or 720.
            object = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        pir = getValue(object, PRI);
        ptz = getValue(object, PTZ);
        mic = getValue(object, MIC);
        speaker = getValue(object, SPEAKER);
        temperature = getValue(object, TEMPERATURE);
        resolution = getInt(object, RESOLUTION);
        resolution_sd = getInt(object, RESOLUTION_SD);
    }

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
     * True only when the stored value reads back as the string "1"; an absent key or a read error
     * gives false.
     */
    private boolean getValue(JSONObject object, String key) {
        if (object.has(key)) {
            try {
                return object.getString(key).equals("1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * An absent key or a value getInt cannot read returns 720, so a JSON string without
     * ability_resolution_sd yields getResolutionSD() of 720.
     */
    private int getInt(JSONObject object, String key) {
        if (object.has(key)) {
            try {
                return object.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 720;
    }

    /**
     * 是否支持人体感应
     */
    public boolean hasPir() {
        return pir;
    }

    /**
     * 是否支持 Ptz
     */
    public boolean hasPtz() {
        return ptz;
    }

    /**
     * 是否支持 MIC
     */
    public boolean hasMic() {
        return mic;
    }

    /**
     * 是否支持 Speaker
     */
    public boolean hasSpeaker() {
        return speaker;
    }

    /**
     * 是否支持体温
     */
    public boolean hasTemperature() {
        return temperature;
    }

    /**
     * 支持的分辨率
     */
    public int getResolution() {
        return resolution;
    }

    /**
     * 辅码流 支持的分辨率
     */
    public int getResolutionSD() {
        return resolution_sd;
    }

}
