/*
 * Builds request bodies and decodes response bodies for the camera's IO control messages. Each
 * request class turns its arguments into bytes in one chained IOCtrlBuf expression. Every response
 * class shares one decoding path: its static parse passes a fresh instance to
 * SMsgAVIoctrlBaseResp.read, which reads the result first and then calls that subclass's
 * readFields for the rest. Subclasses with fields override readFields and read them in wire order;
 * V3 extends V2 and calls super first so the V2 fields come before its own. Parsing never sets
 * uid. The width constants fix text field sizes for both directions.
 */
package com.tutk.IOTC;

import android.goscam.media.ipc.GosMediaBox;

import java.util.List;

/**
 * The IO control messages exchanged with a camera. A request is built by its static gen or
 * parseContent method, a response is read by its static parse (or parseContent) method.
 * <p>
 * Layout: fields are packed little-endian in the order they are declared here (int 4 bytes,
 * byte/char 1, double 8), the channel argument first; an empty body is 4 zero bytes. Text fields
 * are zero-padded to 32 bytes (64 for passwords, the NTP server and file names, 128 for picUrl).
 * A list is a count followed by its entries. Every response starts with its int result and fits
 * in 1024 bytes. parse gets the whole receive buffer, so it takes lengths from the fields, never
 * from the array length, and copies what it keeps.
 */
public interface AVIOCTRLDEFs {
    /**
     * Changing any of these widths shifts every later field of each message that uses it, in
     * requests and responses alike.
     */
    int LEN_TEXT = 32;
    int LEN_LONG_TEXT = 64;
    int LEN_URL = 128;

    /**
     * Base of every response; subclasses add public fields and override readFields.
     */
    class SMsgAVIoctrlBaseResp {
        public int result;
        /** The camera's UID, set by the receiver. */
        public String uid;

        /**
         * The result is always read before readFields, so a subclass's first field sits at offset
         * 4; the type parameter lets each parse return its own subclass without a cast.
         */
        static <T extends SMsgAVIoctrlBaseResp> T read(T resp, byte[] data) {
            IOCtrlBuf in = new IOCtrlBuf(data);
            resp.result = in.i();
            resp.readFields(in);
            return resp;
        }

        /**
         * Empty here, so a response that carries only a result stops after 4 bytes and ignores the
         * rest of the buffer.
         */
        void readFields(IOCtrlBuf in) {
        }

        /** A count, then that many text fields of n bytes (no more than a body can hold). */
        static String[] readList(IOCtrlBuf in, int n) {
            // The count is clamped to 0..1024/n: with n 64 a count of 20 yields 16 entries and a
            // negative count an empty array, so the array size never depends on an unchecked
            // count.
            final String[] list = new String[Math.max(0, Math.min(in.i(), 1024 / n))];
            for (int k = 0; k < list.length; k++) {
                list[k] = in.s(n);
            }
            return list;
        }
    }

    // ---- requests ----

    class SMsgAVIoctrlAVStream {
        /**
         * Body is only the channel, 4 bytes; many Get requests below share this shape.
         */
        public static byte[] parseContent(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    class SMsgAVIoctrlGetDeviceAuthenticationInfoReq {
        public static byte[] gen(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    class SMsgAVIoctrlSetDeviceAuthenticationInfoReq {
        /**
         * User then password, 32 + 64 = 96 bytes, with no channel in front.
         */
        public static byte[] gen(String user, String password) {
            return new IOCtrlBuf().s(user, LEN_TEXT).s(password, LEN_LONG_TEXT).bytes();
        }
    }

    class SMsgAVIoctrlSetAndriodAlarmMsgReq {
        public static byte[] gen(int clientType) {
            // The client type alone, 4 bytes.
            return new IOCtrlBuf().i(clientType).bytes();
        }
    }

    class SMsgAVIoctrlGetAlarmRingReq {
        public static byte[] parseContent() {
            // Takes no arguments, so the body is the empty one the layout defines.
            return new IOCtrlBuf().bytes();
        }
    }

    class SMsgAVIoctrlSetAlarmRingReq {
        public static byte[] parseContent(int alarmRingNo) {
            // The ring number alone, with no channel.
            return new IOCtrlBuf().i(alarmRingNo).bytes();
        }
    }

    class SMsgAVIoctrlPlayAlarmRingReq {
        public static byte[] parseContent() {
            return new IOCtrlBuf().bytes();
        }
    }

    class SMsgAVIoctrlStopAlarmRingReq {
        public static byte[] parseContent() {
            return new IOCtrlBuf().bytes();
        }
    }

    class SMsgAVIoctrlGetAlarmControlReq {
        public static byte[] parseContent(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    class SMsgAVIoctrlSetAlarmControlReq {
        public static byte[] parseContent(int channel, int enable) {
            // Channel then enable, 8 bytes.
            return new IOCtrlBuf().i(channel).i(enable).bytes();
        }
    }

    class SMsgAVIoctrlGetMotionDetectReq {
        public static byte[] parseContent(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    class SMsgAVIoctrlSetMotionDetectReq {
        public static byte[] gen(int channel, int sensitivity) {
            // Channel then sensitivity, 8 bytes.
            return new IOCtrlBuf().i(channel).i(sensitivity).bytes();
        }
    }

    class SMsgAVIoctrlGetAllParamReq {
        public static byte[] parseContent(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    class SMsgAVIoctrlGetDeviceAbilityReq {
        public static byte[] gen(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return new IOCtrlBuf().bytes();
        }
    }

    class SMsgAVIoctrlGetVideoModeReq {
        public static byte[] parseContent(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    class SMsgAVIoctrlSetVideoModeReq {
        public static byte[] parseContent(int channel, byte mode) {
            // Channel then a single mode byte, 5 bytes; no padding follows the byte.
            return new IOCtrlBuf().i(channel).b(mode).bytes();
        }
    }

    class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed) {
            // Two bytes, control then speed, with no channel before them.
            return new IOCtrlBuf().b(control).b(speed).bytes();
        }
    }

    class SMsgAVIoctrlSetStreamCtrlReq {
        public static byte[] parseContent(int channel, byte quality) {
            // Channel then one quality byte, 5 bytes.
            return new IOCtrlBuf().i(channel).b(quality).bytes();
        }
    }

    class SMsgAVIoctrlSetManualRecordReq {
        public static byte[] gen(int channel, int operate) {
            // Channel then operate, 8 bytes; SetPirDetectReq below has the same layout.
            return new IOCtrlBuf().i(channel).i(operate).bytes();
        }
    }

    class SMsgAVIoctrlSetPirDetectReq {
        public static byte[] gen(int channel, int operate) {
            return new IOCtrlBuf().i(channel).i(operate).bytes();
        }
    }

    class SMsgAVIoctrlGetPirDetectReq {
        public static byte[] gen(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    class SMsgAVIoctrlGetWifiReq {
        public static byte[] gen() {
            return new IOCtrlBuf().bytes();
        }
    }

    class SMsgAVIoctrlSetWifiReq {
        public static byte[] gen(String ssid, String password, int mode, int enctype) {
            // Offsets: ssid 0..31, password 32..95, mode at 96, enctype at 100; 104 bytes in all.
            return new IOCtrlBuf().s(ssid, LEN_TEXT).s(password, LEN_LONG_TEXT).i(mode).i(enctype).bytes();
        }
    }

    class SMsgAVIoctrlGetMonthedEventListReq {
        public static byte[] gen(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    /** type 0 lists videos, 1 pictures. */
    class SMsgAVIoctrlGetDayEventListReq {
        public static byte[] gen(String date, int type) {
            // Date text at 0..31, type at 32; 36 bytes.
            return new IOCtrlBuf().s(date, LEN_TEXT).i(type).bytes();
        }
    }

    class SMsgAVIoctrlGetRecordFileStartReq {
        public static byte[] gen(int channel, String fileName) {
            // Channel at 0, file name at 4..67; 68 bytes.
            return new IOCtrlBuf().i(channel).s(fileName, LEN_LONG_TEXT).bytes();
        }
    }

    class SMsgAVIoctrlGetRecordFileStopReq {
        public static byte[] gen(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    /** hasLose 1 with the missing packet numbers, or 0 to end the transfer. */
    class SMsgAVIoctrlFileRetransportReq {
        public static byte[] gen(int channel, boolean hasLose, List<Integer> loses) {
            // A null list is sent as count 0 whatever hasLose says. Example: channel 0, hasLose
            // true, loses [5, 9] gives the ints 0, 1, 2, 5, 9, 20 bytes.
            final int count = loses == null ? 0 : loses.size();
            IOCtrlBuf out = new IOCtrlBuf().i(channel).i(hasLose ? 1 : 0).i(count);
            for (int k = 0; k < count; k++) {
                // Each Integer is unboxed here, so a null element throws NullPointerException.
                out.i(loses.get(k));
            }
            return out.bytes();
        }
    }

    class RSMsgAVIoctrlRetransmissionReq {
        public static byte[] gen(int packetNo) {
            // The packet number alone, with no channel.
            return new IOCtrlBuf().i(packetNo).bytes();
        }
    }

    class SMsgAVIoctrlDelRecordFileReq {
        public static byte[] gen(String fileName) {
            // The file name alone, 64 bytes, with no channel in front, unlike
            // GetRecordFileStartReq.
            return new IOCtrlBuf().s(fileName, LEN_LONG_TEXT).bytes();
        }
    }

    class SMsgAVIoctrlGetStorageInfoReq {
        public static byte[] gen(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    class SMsgAVIoctrlFormatStorageReq {
        public static byte[] gen(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    class SMsgAVIoctrlGetTemperatureAlarmParamReq {
        public static byte[] parseContent(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    class SMsgAVIoctrlSetTemperatureAlarmParamReq {
        public static byte[] parseContent(int alarm_enale, int temperature_type, double curr_temperature_value,
                                          double max_alarm_value, double min_alarm_value) {
            // No channel: two ints, then three doubles at offsets 8, 16 and 24, 32 bytes in all.
            return new IOCtrlBuf().i(alarm_enale).i(temperature_type).d(curr_temperature_value)
                .d(max_alarm_value).d(min_alarm_value).bytes();
        }
    }

    class SMsgAVIoctrlGetTimeParamReq {
        public static byte[] parseContent(int channel) {
            return new IOCtrlBuf().i(channel).bytes();
        }
    }

    /** The phone's time in seconds and zone in hours, with the NTP settings the camera gave. */
    class SMsgAVIoctrlSetTimeParamReq {
        public static byte[] parseContent(int appCurTime, int ntpOpen, int euroTime, int ntpRefTime,
                                          int timeZone, String ntpServer, int ntpPort) {
            // Five ints at 0..19, the 64-byte server name at 20..83, the port at 84; 88 bytes.
            return new IOCtrlBuf().i(appCurTime).i(ntpOpen).i(euroTime).i(ntpRefTime).i(timeZone)
                .s(ntpServer, LEN_LONG_TEXT).i(ntpPort).bytes();
        }
    }

    class SMsgAVIoctrlSetAudioAlarmReq {
        public static byte[] parseContent(int sensitivity) {
            return new IOCtrlBuf().i(sensitivity).bytes();
        }
    }

    class SMsgAVIoctrlGetLightReq {
        public static byte[] parseContent() {
            return new IOCtrlBuf().bytes();
        }
    }

    class SMsgAVIoctrlSetLightReq {
        public static byte[] parseContent(int un_switch) {
            // The switch value alone, 4 bytes.
            return new IOCtrlBuf().i(un_switch).bytes();
        }
    }

    class SMsgAVIoctrlSetRcdDurationReq {
        public static byte[] parseContent(int durasecond) {
            // The duration in seconds alone, 4 bytes.
            return new IOCtrlBuf().i(durasecond).bytes();
        }
    }

    class SMsgAVIoctrlSetLightTimeReq {
        public static byte[] parseContent(int un_pir_time, int un_man_time) {
            // PIR time then manual time, 8 bytes, in the order GetLightTimeResp reads them back.
            return new IOCtrlBuf().i(un_pir_time).i(un_man_time).bytes();
        }
    }

    class SMsgAVIoctrlGetbatteryReq {
        public static byte[] gen() {
            return new IOCtrlBuf().bytes();
        }
    }

    class SMsgAVIoctrlSetbatteryAlarmReq {
        public static byte[] gen(int battery_alarm_msgpush_switch, int battery_full_alarm_switch,
                                 int battery_low_alarm_switch, int battery_deeplow_alarm_switch) {
            // Four ints in parameter order, 16 bytes; GetbatteryAlarmResp reads them back in the
            // same order.
            return new IOCtrlBuf().i(battery_alarm_msgpush_switch).i(battery_full_alarm_switch)
                .i(battery_low_alarm_switch).i(battery_deeplow_alarm_switch).bytes();
        }
    }

    // ---- responses that carry only the result ----

    class SMsgAVIoctrlSetRcdDurationResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetRcdDurationResp parse(byte[] data) {
            // Like every parse in this group, reads only the 4-byte result through the empty base
            // readFields.
            return read(new SMsgAVIoctrlSetRcdDurationResp(), data);
        }
    }

    class SMsgAVIoctrlSetStreamCtrlResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetStreamCtrlResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetStreamCtrlResp(), data);
        }
    }

    class SMsgAVIoctrlGetStreamCtrlResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlGetStreamCtrlResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetStreamCtrlResp(), data);
        }
    }

    class SMsgAVIoctrlSetMotionDetectResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetMotionDetectResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetMotionDetectResp(), data);
        }
    }

    class SMsgAVIoctrlSetWifiResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetWifiResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetWifiResp(), data);
        }
    }

    class SMsgAVIoctrlSetVideoModeResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetVideoModeResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetVideoModeResp(), data);
        }
    }

    class SMsgAVIoctrlSetAlarmControlResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetAlarmControlResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetAlarmControlResp(), data);
        }
    }

    class SMsgAVIoctrlSetAlarmRingResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetAlarmRingResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetAlarmRingResp(), data);
        }
    }

    class SMsgAVIoctrlGetAlarmRingDataResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlGetAlarmRingDataResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetAlarmRingDataResp(), data);
        }
    }

    class SMsgAVIoctrlSetAndriodAlarmMsgResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetAndriodAlarmMsgResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetAndriodAlarmMsgResp(), data);
        }
    }

    class SMsgAVIoctrlSetDeviceAuthenticationInfoResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetDeviceAuthenticationInfoResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetDeviceAuthenticationInfoResp(), data);
        }
    }

    /** Result 0, or 1 when the file comes over TCP; any other value is an error. */
    class SMsgAVIoctrlGetRecordFileStartResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlGetRecordFileStartResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetRecordFileStartResp(), data);
        }
    }

    class SMsgAVIoctrlGetRecordFileStopResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlGetRecordFileStopResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetRecordFileStopResp(), data);
        }
    }

    class SMsgAVIoctrlLockRecordFileResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlLockRecordFileResp parse(byte[] data) {
            return read(new SMsgAVIoctrlLockRecordFileResp(), data);
        }
    }

    class SMsgAVIoctrlDelRecordFileResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlDelRecordFileResp parse(byte[] data) {
            return read(new SMsgAVIoctrlDelRecordFileResp(), data);
        }
    }

    /** Result 0 on success; 2 to 6 name the reason of a failure (no card, card error, ...). */
    class SMsgAVIoctrlSetManualRecordResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetManualRecordResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetManualRecordResp(), data);
        }
    }

    class SMsgAVIoctrlFormatStorageResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlFormatStorageResp parse(byte[] data) {
            return read(new SMsgAVIoctrlFormatStorageResp(), data);
        }
    }

    class SMsgAVIoctrlFileRetransportResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlFileRetransportResp parse(byte[] data) {
            return read(new SMsgAVIoctrlFileRetransportResp(), data);
        }
    }

    class SMsgAVIoctrlSetPirDetectResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetPirDetectResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetPirDetectResp(), data);
        }
    }

    class SMsgAVIoctrlSetTimeParamResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetTimeParamResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetTimeParamResp(), data);
        }
    }

    class SMsgAVIoctrlSetTemperatureAlarmParamResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetTemperatureAlarmParamResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetTemperatureAlarmParamResp(), data);
        }
    }

    class SMsgAVIoctrlSetLightResp extends SMsgAVIoctrlBaseResp {
        /**
         * Named parseContent, not parse, like the audio-alarm, light-time and reset responses
         * below; callers must use this name.
         */
        public static SMsgAVIoctrlSetLightResp parseContent(byte[] data) {
            return read(new SMsgAVIoctrlSetLightResp(), data);
        }
    }

    class SMsgAVIoctrlSetAudioAlarmResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetAudioAlarmResp parseContent(byte[] data) {
            return read(new SMsgAVIoctrlSetAudioAlarmResp(), data);
        }
    }

    class SMsgAVIoctrlSetLightTimeResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetLightTimeResp parseContent(byte[] data) {
            return read(new SMsgAVIoctrlSetLightTimeResp(), data);
        }
    }

    class SMsgAVIoctrlResetResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlResetResp parseContent(byte[] data) {
            return read(new SMsgAVIoctrlResetResp(), data);
        }
    }

    class SMsgAVIoctrlSetbatteryAlarmResp extends SMsgAVIoctrlBaseResp {
        public static SMsgAVIoctrlSetbatteryAlarmResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSetbatteryAlarmResp(), data);
        }
    }

    // ---- responses with fields ----

    class SMsgAVIoctrlGetRcdDurationResp extends SMsgAVIoctrlBaseResp {
        public int durasecond;

        public static SMsgAVIoctrlGetRcdDurationResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetRcdDurationResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // The only field, at offset 4.
            durasecond = in.i();
        }
    }

    class SMsgAVIoctrlGetMotionDetectResp extends SMsgAVIoctrlBaseResp {
        public int sensitivity;

        public static SMsgAVIoctrlGetMotionDetectResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetMotionDetectResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // The only field, at offset 4.
            sensitivity = in.i();
        }
    }

    /** Each text is kept as its zero-terminated bytes. */
    class SMsgAVIoctrlDeviceInfoResp extends SMsgAVIoctrlBaseResp {
        public byte[] device_id, macaddr, soft_ver, firm_ver, model_num;

        public static SMsgAVIoctrlDeviceInfoResp parse(byte[] data) {
            return read(new SMsgAVIoctrlDeviceInfoResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // Five 32-byte arrays at offsets 4, 36, 68, 100 and 132; the read ends at 164.
            device_id = in.raw(LEN_TEXT);
            macaddr = in.raw(LEN_TEXT);
            soft_ver = in.raw(LEN_TEXT);
            firm_ver = in.raw(LEN_TEXT);
            model_num = in.raw(LEN_TEXT);
        }
    }

    class SMsgAVIoctrlGetWifiResp extends SMsgAVIoctrlBaseResp {
        public String ssid;

        public static SMsgAVIoctrlGetWifiResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetWifiResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // Only the ssid, 32 bytes from offset 4, is read.
            ssid = in.s(LEN_TEXT);
        }
    }

    /** reserved[0] is 1 while the alarm ring plays. */
    class SMsgAVIoctrlSpeakerProcessResp extends SMsgAVIoctrlBaseResp {
        public byte[] reserved;

        public static SMsgAVIoctrlSpeakerProcessResp parse(byte[] data) {
            return read(new SMsgAVIoctrlSpeakerProcessResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // The four bytes right after the result.
            reserved = in.raw(4);
        }
    }

    class SMsgAVIoctrlGetVideoModeResp extends SMsgAVIoctrlBaseResp {
        public int mode;

        public static SMsgAVIoctrlGetVideoModeResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetVideoModeResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // The mode is read as a 4-byte int here, though SetVideoModeReq sends it as one byte.
            mode = in.i();
        }
    }

    class SMsgAVIoctrlGetAlarmControlResp extends SMsgAVIoctrlBaseResp {
        public int enable;

        public static SMsgAVIoctrlGetAlarmControlResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetAlarmControlResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // The only field, at offset 4.
            enable = in.i();
        }
    }

    /** reserved[0] is 1 while the ring plays. */
    class SMsgAVIoctrlGetAlarmRingResp extends SMsgAVIoctrlBaseResp {
        public int alarm_ring_no;
        public byte[] reserved;

        public static SMsgAVIoctrlGetAlarmRingResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetAlarmRingResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // Ring number at 4, then the four reserved bytes at 8..11.
            alarm_ring_no = in.i();
            reserved = in.raw(4);
        }
    }

    /** reserved[0] is 1 while the ring plays. */
    class SMsgAVIoctrlPlayAlarmRingResp extends SMsgAVIoctrlBaseResp {
        public byte[] reserved;

        public static SMsgAVIoctrlPlayAlarmRingResp parse(byte[] data) {
            return read(new SMsgAVIoctrlPlayAlarmRingResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // The four bytes right after the result.
            reserved = in.raw(4);
        }
    }

    /** device_id is the camera's UID. */
    class SMsgAVIoctrlGetAllParamResq extends SMsgAVIoctrlBaseResp {
        public String device_id, macaddr, soft_ver, firm_ver, model_num, wifi_ssid;
        public int video_quality, video_mirror_mode, motion_detect_sensitivity, pir_detect_switch,
            manual_record_switch, audio_alarm_sensitivity;

        public static SMsgAVIoctrlGetAllParamResq parse(byte[] data) {
            return read(new SMsgAVIoctrlGetAllParamResq(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // Six 32-byte texts fill offsets 4..195, then six ints run from 196 to 219, so the
            // read ends at 220.
            device_id = in.s(LEN_TEXT);
            macaddr = in.s(LEN_TEXT);
            soft_ver = in.s(LEN_TEXT);
            firm_ver = in.s(LEN_TEXT);
            model_num = in.s(LEN_TEXT);
            wifi_ssid = in.s(LEN_TEXT);
            video_quality = in.i();
            video_mirror_mode = in.i();
            motion_detect_sensitivity = in.i();
            pir_detect_switch = in.i();
            manual_record_switch = in.i();
            audio_alarm_sensitivity = in.i();
        }
    }

    class SMsgAVIoctrlSendAndriodAlarmMsg extends SMsgAVIoctrlBaseResp {
        public int alarmType;
        public String picUrl;

        public static SMsgAVIoctrlSendAndriodAlarmMsg parse(byte[] data) {
            return read(new SMsgAVIoctrlSendAndriodAlarmMsg(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            alarmType = in.i();
            // alarmType at 4, then the 128-byte URL at 8..135.
            picUrl = in.s(LEN_URL);
        }
    }

    class SMsgAVIoctrlGetDeviceAuthenticationInfoResp extends SMsgAVIoctrlBaseResp {
        public byte[] user_name;

        public static SMsgAVIoctrlGetDeviceAuthenticationInfoResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetDeviceAuthenticationInfoResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // Only the 32-byte user name is read, kept as raw bytes.
            user_name = in.raw(LEN_TEXT);
        }
    }

    /** A resolution packs the width in the high 16 bits and the height in the low 16. */
    class SMsgAVIoctrlGetDeviceAbilityResp extends SMsgAVIoctrlBaseResp {
        public int resolution_flag, resolution_sub_flag;
        public byte pir_flag, ptz_flag, mic_flag, speaker_flag, temperature_flag;

        public static SMsgAVIoctrlGetDeviceAbilityResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetDeviceAbilityResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // Two ints at 4 and 8, then five flag bytes at 12..16. Under the packing above,
            // 1280x720 reads as 0x050002D0, so width is flag >>> 16 and height is flag & 0xffff.
            resolution_flag = in.i();
            resolution_sub_flag = in.i();
            pir_flag = in.b();
            ptz_flag = in.b();
            mic_flag = in.b();
            speaker_flag = in.b();
            temperature_flag = in.b();
        }
    }

    /** A flag is on when it is 1. */
    class SMsgAVIoctrlGetDeviceAbilityRespV2 extends SMsgAVIoctrlBaseResp {
        public byte c_device_type;
        public int un_resolution_0_flag, un_resolution_1_flag, un_resolution_2_flag;
        public byte c_encrypted_ic_flag, c_pir_flag, c_ptz_flag, c_mic_flag, c_speaker_flag, c_sd_flag,
            c_temperature_flag, c_timezone_flag, c_night_vison_flag, ethernet_flag, c_smart_connect_flag,
            c_motion_detection_flag, c_record_duration_flag;

        public static SMsgAVIoctrlGetDeviceAbilityRespV2 parse(byte[] data) {
            return read(new SMsgAVIoctrlGetDeviceAbilityRespV2(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // A single byte comes first, so the three ints fall at offsets 5, 9 and 13 with no
            // alignment padding; the 13 flag bytes then run from 17 to 29.
            c_device_type = in.b();
            un_resolution_0_flag = in.i();
            un_resolution_1_flag = in.i();
            un_resolution_2_flag = in.i();
            c_encrypted_ic_flag = in.b();
            c_pir_flag = in.b();
            c_ptz_flag = in.b();
            c_mic_flag = in.b();
            c_speaker_flag = in.b();
            c_sd_flag = in.b();
            c_temperature_flag = in.b();
            c_timezone_flag = in.b();
            c_night_vison_flag = in.b();
            ethernet_flag = in.b();
            c_smart_connect_flag = in.b();
            c_motion_detection_flag = in.b();
            c_record_duration_flag = in.b();
        }
    }

    /**
     * The V2 fields, then the light and sound-alarm flags and two reserved flag arrays:
     * reserver_default_off[0] is the battery, [2] manual recording.
     */
    class SMsgAVIoctrlGetDeviceAbilityRespV3 extends SMsgAVIoctrlGetDeviceAbilityRespV2 {
        public byte c_light_flag, c_audio_alarm_detection_flag;
        public char align1;
        /**
         * parse replaces both initial arrays, so these matter only for an instance built directly.
         */
        public char[] reserver_default_off = new char[32];
        public char[] reserver_default_on = new char[32];

        public static SMsgAVIoctrlGetDeviceAbilityRespV3 parse(byte[] data) {
            return read(new SMsgAVIoctrlGetDeviceAbilityRespV3(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // super reads the V2 fields first, keeping them at the V2 offsets; the V3 fields start
            // at 30: the two flags at 30 and 31, align1 at 32, and the arrays at 33..64 and
            // 65..96.
            super.readFields(in);
            c_light_flag = in.b();
            c_audio_alarm_detection_flag = in.b();
            // The mask keeps a byte above 127 from sign-extending: without it, 0x80 would become
            // char 0xFF80.
            align1 = (char) (in.b() & 0xff);
            reserver_default_off = in.chars(32);
            reserver_default_on = in.chars(32);
        }
    }

    /** Days with events, as "yyyyMMdd". */
    class SMsgAVIoctrlGetMonthedEventListResp extends SMsgAVIoctrlBaseResp {
        public String[] monthevent_list;

        public static SMsgAVIoctrlGetMonthedEventListResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetMonthedEventListResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // At most 1024 / 32 = 32 days are kept, whatever count arrives.
            monthevent_list = readList(in, LEN_TEXT);
        }
    }

    /** One piece (curr_no of total_num) of a day's files, each "name@size". */
    class SMsgAVIoctrlGetDayEventListResp extends SMsgAVIoctrlBaseResp {
        public int total_num, curr_no;
        public String[] fileList;

        public static SMsgAVIoctrlGetDayEventListResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetDayEventListResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            total_num = in.i();
            curr_no = in.i();
            // total_num at 4 and curr_no at 8; the list count follows at 12, and readList keeps at
            // most 1024 / 64 = 16 names.
            fileList = readList(in, LEN_LONG_TEXT);
        }
    }

    class SMsgAVIoctrlGetPirDetectResp extends SMsgAVIoctrlBaseResp {
        public int pir_detect_switch;

        public static SMsgAVIoctrlGetPirDetectResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetPirDetectResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // The only field, at offset 4.
            pir_detect_switch = in.i();
        }
    }

    /** Sizes in MB. */
    class SMsgAVIoctrlGetStorageInfoResp extends SMsgAVIoctrlBaseResp {
        public int used_value, unuse_value;

        public static SMsgAVIoctrlGetStorageInfoResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetStorageInfoResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // Two ints at offsets 4 and 8.
            used_value = in.i();
            unuse_value = in.i();
        }
    }

    /** The camera's time in seconds, its zone in hours, and its NTP settings. */
    class SMsgAVIoctrlGetTimeParamResp extends SMsgAVIoctrlBaseResp {
        public int DeviceCurTime, NtpOpen, EuroTime, NtpRefTime, TimeZone;
        public String NtpServer;
        public int NtpPort;

        public static SMsgAVIoctrlGetTimeParamResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetTimeParamResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // Same order as SetTimeParamReq, shifted by the 4-byte result: ints at 4..23, server
            // name at 24..87, port at 88.
            DeviceCurTime = in.i();
            NtpOpen = in.i();
            EuroTime = in.i();
            NtpRefTime = in.i();
            TimeZone = in.i();
            NtpServer = in.s(LEN_LONG_TEXT);
            NtpPort = in.i();
        }
    }

    /** temperature_type 0 is Celsius, 1 Fahrenheit. */
    class SMsgAVIoctrlGetTemperatureAlarmParamResp extends SMsgAVIoctrlBaseResp {
        public int alarm_enale, temperature_type;
        public double curr_temperature_value, max_alarm_value, min_alarm_value;

        public static SMsgAVIoctrlGetTemperatureAlarmParamResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetTemperatureAlarmParamResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // Same order as SetTemperatureAlarmParamReq, shifted by the result: ints at 4 and 8,
            // doubles at 12, 20 and 28.
            alarm_enale = in.i();
            temperature_type = in.i();
            curr_temperature_value = in.d();
            max_alarm_value = in.d();
            min_alarm_value = in.d();
        }
    }

    class SMsgAVIoctrlGetLightResp extends SMsgAVIoctrlBaseResp {
        public int un_switch;

        public static SMsgAVIoctrlGetLightResp parseContent(byte[] data) {
            return read(new SMsgAVIoctrlGetLightResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // The only field, at offset 4.
            un_switch = in.i();
        }
    }

    /** Light-on times in minutes. */
    class SMsgAVIoctrlGetLightTimeResp extends SMsgAVIoctrlBaseResp {
        public int un_pir_time, un_man_time;

        public static SMsgAVIoctrlGetLightTimeResp parseContent(byte[] data) {
            return read(new SMsgAVIoctrlGetLightTimeResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // PIR time at 4, manual time at 8, the order SetLightTimeReq sends them.
            un_pir_time = in.i();
            un_man_time = in.i();
        }
    }

    /** un_battery_state 0 high, 1 middle, 2 low, 3 no battery; un_charge_state 1 while charging. */
    class SMsgAVIoctrlGetbatteryResp extends SMsgAVIoctrlBaseResp {
        public int un_battery_state, un_charge_state;

        public static SMsgAVIoctrlGetbatteryResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetbatteryResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // Battery state at 4, charge state at 8.
            un_battery_state = in.i();
            un_charge_state = in.i();
        }
    }

    class SMsgAVIoctrlGetbatteryAlarmResp extends SMsgAVIoctrlBaseResp {
        public int battery_alarm_msgpush_switch, battery_full_alarm_switch, battery_low_alarm_switch,
            battery_deeplow_alarm_switch;

        public static SMsgAVIoctrlGetbatteryAlarmResp parse(byte[] data) {
            return read(new SMsgAVIoctrlGetbatteryAlarmResp(), data);
        }

        @Override
        void readFields(IOCtrlBuf in) {
            // Same order as SetbatteryAlarmReq, at offsets 4, 8, 12 and 16.
            battery_alarm_msgpush_switch = in.i();
            battery_full_alarm_switch = in.i();
            battery_low_alarm_switch = in.i();
            battery_deeplow_alarm_switch = in.i();
        }
    }

    // ---- other types ----

    /** Pan/tilt commands; CODE is the ordinal, as IpCamera.Ptz numbers them. */
    enum ENUM_PTZCMD {
        /**
         * Order matters: CODE comes from the ordinal, so AVIOCTRL_PTZ_STOP is 0 and
         * AVIOCTRL_PTZ_KEEP_RIGHT is 6, and inserting a constant renumbers every one after it.
         */
        AVIOCTRL_PTZ_STOP, AVIOCTRL_PTZ_KEEP_UP, AVIOCTRL_PTZ_KEEP_DOWN, AVIOCTRL_PTZ_KEEP_LEFT,
        AVIOCTRL_PTZ_KEEP_LEFT_UP, AVIOCTRL_PTZ_KEEP_LEFT_DOWN, AVIOCTRL_PTZ_KEEP_RIGHT;

        /**
         * Set once for each constant when the enum is initialised.
         */
        public final byte CODE = (byte) ordinal();
    }

    /** The 28-byte GosMediaBox.DATA_HEAD the recorder expects before each frame. */
    class RecoderVideoFrameHeader {
        public static byte[] parse(AVFrame frame, int fps, boolean isVideo) {
            GosMediaBox.DATA_HEAD head = new GosMediaBox.DATA_HEAD();
            // Audio is always marked as a key frame; video takes bit 0 of the frame's flags.
            head.iKeyFrame = !isVideo || frame.isKeyFrame() ? 1 : 0;
            head.iDataType = isVideo ? GosMediaBox.DATA_HEAD.DATATYPE_VIDEO : GosMediaBox.DATA_HEAD.DATATYPE_AUDIO;
            // Uses the data array's length, not frmSize.
            head.iDataSize = frame.frmData.length;
            // fps is used only for video; audio takes the rate decoded from the frame's flags,
            // which is 0 when the index is out of range.
            head.gs_frameRate_samplingRate = isVideo ? fps : frame.getSamplerate();
            // Widens the int without sign: a timestamp of -1 becomes 4294967295 rather than -1.
            head.lTime = (long) frame.timestamp & 0xffffffffL;
            // The frame number goes into gs_video_cap and the header's reserve2 into gs_reserved.
            head.gs_video_cap = frame.frmNo;
            head.gs_reserved = frame.reserve2;
            return GosMediaBox.DATA_HEAD.toBytes(head);
        }
    }
}
