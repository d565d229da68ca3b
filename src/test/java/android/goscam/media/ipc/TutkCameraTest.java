/*
 * Tests TutkCamera against StubCamera, which is reset and given one registered camera before each
 * test. Every TutkCamera reports to the shared Events recorder. The tests drive the camera through
 * its public calls, then wait on two sides: on the recorder for reported event types, and on
 * StubCamera for the request types it received. waitFor polls a condition until
 * MainTestSupport.PATIENCE_MS runs out, so a missing event fails the test instead of hanging it.
 * Each camera made through camera() is disconnected in tearDown.
 */
package android.goscam.media.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.goscam.app.AppImpl;
import android.goscam.media.OnMediaEventCallback;
import android.os.SystemClock;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StubCamera;
import com.zaldefen.ulifeplus.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The camera layer (TutkCamera over the P2P SDK) against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TutkCameraTest {
    /**
     * The one UID registered in setUp with password "pw1"; the other UID used in these tests is
     * not registered.
     */
    private static final String UID = "TUTKCAM0000000000001";
    /**
     * The SD-card file name that the download tests put on the camera and fetch back.
     */
    private static final String FILE = "20160718103000.mp4";

    /**
     * One recorder shared by every camera a test creates, so event counts cover all of them.
     */
    private final Events ev = new Events();
    /**
     * Every camera made through camera(), kept so tearDown can disconnect it even when a test
     * fails midway.
     */
    private final List<TutkCamera> cameras = new ArrayList<>();
    private StubCamera cam;

    @Before
    public void setUp() {
        // Clears cameras left by an earlier test, so that one test's received requests and uploads
        // do not leak into the next.
        StubCamera.removeAll();
        cam = StubCamera.add(UID, "pw1");
        // the app reads Robolectric's clock: give it a real date (the temperature poll needs > 30 s)
        SystemClock.setCurrentTimeMillis(1721300000000L);
    }

    @After
    public void tearDown() {
        // Disconnects each camera before StubCamera is emptied.
        for (TutkCamera c : cameras) {
            c.disconnect();
        }
        StubCamera.removeAll();
        // AppImpl's network receiver outlives the test's application
        AppImpl.setOnIPCReconnectCallback(RuntimeEnvironment.getApplication(), null);
    }

    /** Records what the camera layer reports. */
    static class Events implements OnMediaEventCallback {
        /**
         * Each entry is {type, resp, args}, kept in arrival order; of(), types() and next() all
         * read this list.
         */
        final List<Object[]> events = new ArrayList<>();
        final List<AVFrame> video = new ArrayList<>();
        final List<AVFrame> audio = new ArrayList<>();
        /**
         * Per event type, how many events next() has already handed out.
         */
        private final Map<Integer, Integer> seen = new HashMap<>();

        @Override
        public synchronized void onNewVideoFrame(String uid, AVFrame frame) {
            video.add(frame);
        }

        @Override
        public synchronized void onNewAudioFrame(String uid, AVFrame frame) {
            audio.add(frame);
        }

        @Override
        public synchronized void onP2PMediaEvent(String uid, int type, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp,
                                                 Object... args) {
            events.add(new Object[]{type, resp, args});
        }

        /**
         * Returns a fresh copy, so the caller can iterate it while new events keep arriving.
         */
        synchronized List<Object[]> of(int type) {
            List<Object[]> list = new ArrayList<>();
            for (Object[] e : events) {
                if ((Integer) e[0] == type) list.add(e);
            }
            return list;
        }

        synchronized List<Integer> types() {
            List<Integer> list = new ArrayList<>();
            for (Object[] e : events) list.add((Integer) e[0]);
            return list;
        }

        /** The next event of this type not returned before. */
        Object[] next(int type) {
            // Example: the first next(961) waits for one 961 event and returns index 0, and the
            // second waits for two and returns index 1. An event that was already recorded is
            // therefore returned at once.
            int n = seen.getOrDefault(type, 0);
            waitFor("event " + type, () -> of(type).size() > n);
            seen.put(type, n + 1);
            return of(type).get(n);
        }

        @SuppressWarnings("unchecked")
        <T extends AVIOCTRLDEFs.SMsgAVIoctrlBaseResp> T resp(int type) {
            // The unchecked cast fails only when the caller reads a field of T, if the recorded
            // resp has another class.
            return (T) next(type)[1];
        }

        /**
         * Copies under the lock so that polling in waitFor never sees the list while a callback is
         * adding to it.
         */
        synchronized List<AVFrame> video() {
            return new ArrayList<>(video);
        }

        synchronized List<AVFrame> audio() {
            return new ArrayList<>(audio);
        }
    }

    /**
     * Polls every 50 ms. The condition is checked at least once, provided PATIENCE_MS is positive.
     */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + MainTestSupport.PATIENCE_MS;
        while (System.currentTimeMillis() < end) {
            if (cond.getAsBoolean()) return;
            sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so test lambdas can call sleep without declaring
            // InterruptedException.
            throw new RuntimeException(e);
        }
    }

    private TutkCamera camera(String uid, String password) {
        TutkCamera c = new TutkCamera(uid, password, true, ev);
        cameras.add(c);
        return c;
    }

    /**
     * Returns only after event 32769 has been reported. The first test checks that isConnected()
     * is true at that point.
     */
    private TutkCamera connected() {
        TutkCamera c = camera(UID, "pw1");
        c.connect();
        ev.next(32769);
        return c;
    }

    private void received(int type) {
        // Waits on StubCamera's side, so the request has actually reached the camera and was not
        // merely sent.
        assertTrue("camera got " + type, cam.waitReceived(type, MainTestSupport.PATIENCE_MS));
    }

    private int count(int type) {
        int n = 0;
        for (int t : cam.receivedTypes()) n += t == type ? 1 : 0;
        return n;
    }

    /**
     * Reads a NUL-terminated UTF-8 string from a fixed-size field. Example: with "user1" followed
     * by zeros at offset 0 and len 32, it stops at index 5 and returns "user1". With no zero byte,
     * it takes all len bytes.
     */
    private static String text(byte[] body, int offset, int len) {
        int end = offset;
        while (end < offset + len && body[end] != 0) end++;
        return new String(body, offset, end - offset, StandardCharsets.UTF_8);
    }

    /**
     * Random content means a reordered or duplicated chunk shows up in the byte comparison.
     */
    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        new Random().nextBytes(b);
        return b;
    }

    private static void write(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }

    @Test
    public void connectsReportsItsStatesAndDisconnects() {
        TutkCamera c = connected();
        List<Integer> states = new ArrayList<>(ev.types());
        // retainAll keeps the order of arrival, so the exact list check proves each state was
        // reported once and in this order.
        states.retainAll(Arrays.asList(32772, 32775, 32769));
        assertEquals(Arrays.asList(32772, 32775, 32769), states);
        assertTrue(c.isConnected());
        assertFalse(c.isOffline());
        assertTrue(c.getSessionInfo(), c.getSessionInfo().contains("mode=LAN"));
        // After connecting, the camera layer must have sent requests 255 and 962 on its own.
        received(255);
        received(962);

        c.disconnect();
        // Disconnect closes the session on the camera side as well.
        assertFalse(cam.hasSession());
        assertFalse(c.isConnected());
    }

    @Test
    public void wrongPasswordNeverConnectsAndAnUnknownCameraIsOffline() {
        TutkCamera wrong = camera(UID, "bad");
        wrong.connect();
        // A bad password yields 32774 and then 32773, but never 32769.
        ev.next(32774);
        ev.next(32773);
        assertFalse(ev.types().contains(32769));
        assertFalse(wrong.isConnected());

        TutkCamera unknown = camera("NOSUCHCAM00000000001", "pw1");
        unknown.connect();
        // An unregistered UID reports -32769 and is then seen as offline.
        ev.next(-32769);
        assertTrue(unknown.isOffline());
        assertFalse(unknown.isConnected());
    }

    @Test
    public void settingsAreKeptAndReadBack() {
        TutkCamera c = connected();
        c.setMotionDetect(60);
        // A result of 0 is the success answer. The value 60 set here is read back by the two later
        // queries.
        assertEquals(0, ev.resp(805).result);
        c.isMotionDetectEnable();
        assertEquals(60, ev.<AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectResp>resp(807).sensitivity);
        c.getAllParam();
        // The all-parameters answer must agree with the single query and echo the UID in both
        // identity fields.
        AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq all = ev.resp(961);
        assertEquals(0, all.result);
        assertEquals(60, all.motion_detect_sensitivity);
        assertEquals(UID, all.device_id);
        assertEquals(UID, all.uid);

        c.setRcdTime(60);
        assertEquals(0, ev.resp(789).result);
        c.getRcdTime();
        assertEquals(60, ev.<AVIOCTRLDEFs.SMsgAVIoctrlGetRcdDurationResp>resp(791).durasecond);
    }

    @Test
    public void manualRecordAuthenticationAndTimeRequests() {
        TimeZone zone = TimeZone.getDefault();
        // A zone with a half hour in it is used so that the offset check below shows what is sent
        // for a non-whole-hour zone. It is restored in finally so that later tests are not
        // affected.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:30"));
        try {
            // Before connecting, the call returns -2 at once.
            assertEquals(-2, camera(UID, "pw1").setAuthenticationInfo("admin", "123456"));
            TutkCamera c = connected();
            c.setManualRecord(1);
            AVIOCTRLDEFs.SMsgAVIoctrlBaseResp manual = ev.resp(984);
            assertTrue(manual instanceof AVIOCTRLDEFs.SMsgAVIoctrlSetManualRecordResp);
            assertEquals(0, manual.result);

            // Returns -1 without sending anything: count(965) below is still 1 after the valid
            // call.
            assertEquals(-1, c.setAuthenticationInfo("ab", "123456"));
            assertEquals(0, c.setAuthenticationInfo("user1", "123456"));
            assertEquals(0, ev.resp(966).result);
            assertEquals(1, count(965));
            byte[] auth = cam.lastReceived(965);
            // The request body holds the name in its first 32 bytes and the password from offset
            // 32.
            assertEquals("user1", text(auth, 0, 32));
            assertEquals("123456", text(auth, 32, 64));

            // One call leads to request 997 and to request 995, which gets reply 996.
            c.getTimeParam();
            received(997);
            assertEquals(0, ev.resp(996).result);
            byte[] time = cam.lastReceived(995);
            long phoneSec = ShadowSystem.currentTimeMillis() / 1000;
            // The first int is the phone's time in seconds, within 2 s of the clock as the test
            // reads it.
            assertEquals(phoneSec, Packet.byteArrayToInt_Little(time, 0), 2);
            // For GMT-05:30 the int at offset 16 is -5, so only the whole hours are carried there.
            assertEquals(-5, Packet.byteArrayToInt_Little(time, 16));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void videoAndAudioFramesArriveWhileStarted() {
        TutkCamera c = connected();
        c.startVideo();
        received(511);
        // The start request's first int names the AV channel the camera opened.
        assertEquals(c.avchannel, Packet.byteArrayToInt_Little(cam.lastReceived(511), 0));
        waitFor("video frames", () -> ev.video().size() >= 12);
        c.stopVideo();
        received(767);
        List<AVFrame> frames = ev.video();
        assertTrue(frames.get(0).isKeyFrame());
        // Frame numbers must be consecutive from the first frame, which must be a key frame, and
        // each payload must match what StubCamera generates for that number. Any gap or corrupted
        // frame fails here.
        for (int i = 0; i < frames.size(); i++) {
            AVFrame f = frames.get(i);
            assertEquals(frames.get(0).frmNo + i, f.frmNo);
            assertArrayEquals(StubCamera.videoFrameData(f.frmNo, f.isKeyFrame()), f.frmData);
        }

        c.startAudio();
        received(768);
        waitFor("audio frames", () -> ev.audio().size() >= 3);
        // Every audio frame is checked, not only the first, for the AAC codec at 16000 Hz.
        for (AVFrame f : ev.audio()) {
            assertTrue(f.isAACCodec());
            assertEquals(16000, f.getSamplerate());
        }
        c.stopAudio();
        received(769);
    }

    @Test
    public void aDroppedSessionEndsTheVideoOnceAndAReconnectStreamsAgain() {
        TutkCamera c = connected();
        c.startVideo();
        waitFor("video frames", () -> ev.video().size() >= 3);
        // Closes the session under the camera layer, as a dropped link would, without calling
        // disconnect().
        IOTCAPIs.IOTC_Session_Close(c.sessionId);
        ev.next(33024);
        // Exactly one event 21 even though video was running, so the drop ends the stream once.
        assertEquals(1, ev.of(21).size());

        c.disconnect();
        // disconnect() resets both handles to -1, which lets the same object connect again.
        assertEquals(-1, c.sessionId);
        assertEquals(-1, c.avchannel);
        int frames = ev.video().size();
        c.connect();
        c.startVideo();
        // Counting from the frames seen before the reconnect proves that new frames arrived.
        waitFor("video frames again", () -> ev.video().size() >= frames + 3);
    }

    @Test
    public void abilitiesTemperatureAndQualityChange() {
        // Changed before connecting, so the abilities answer reflects it.
        cam.ability.c_ptz_flag = 0;
        TutkCamera c = connected();
        c.getDeviceAbility();
        assertTrue(ev.resp(1287) instanceof AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3);
        DeviceAbilityInfoV3 abilities = c.getCameraAbilities();
        assertFalse(abilities.isC_ptz_flag());
        assertTrue(abilities.isC_temperature_flag());
        assertEquals(1, abilities.getBatteryFlag());
        // as the app keeps them in its database and reads them back
        assertEquals(1, new DeviceAbilityInfoV3(abilities.getJsonString()).getBatteryFlag());
        // an older camera's answer (970) carries the PIR and temperature flags as well
        AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp older = new AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp();
        older.pir_flag = older.temperature_flag = 1;
        DeviceAbilityInfoV3 olderAbilities = new DeviceAbilityInfoV3(older);
        assertTrue(olderAbilities.isC_pir_flag() && olderAbilities.isC_temperature_flag());

        // Starting video also triggers request 1001 and reply 1002, which carries the temperature.
        c.startVideo();
        received(1001);
        assertEquals(25.5, ev.<AVIOCTRLDEFs.SMsgAVIoctrlGetTemperatureAlarmParamResp>resp(1002)
                .curr_temperature_value, 0.001);

        waitFor("video frames", () -> ev.video().size() >= 3);
        c.setQuality(IpCamera.Quality.sd);
        received(800);
        // Byte 4 of the quality request is 1 for sd.
        assertEquals(1, cam.lastReceived(800)[4]);
        assertEquals(0, ev.resp(801).result);
        // Waits until the newest frame is in the new quality, and more than the first 3 frames
        // have arrived.
        waitFor("SD frames", () -> {
            List<AVFrame> v = ev.video();
            return v.get(v.size() - 1).videoQuality == 1 && v.size() > 3;
        });
        List<AVFrame> frames = ev.video();
        int first = 0;
        while (frames.get(first).videoQuality == 0) first++;
        // the P-frames sent in the new quality before a key frame were dropped
        assertTrue(frames.get(first).isKeyFrame());
        for (AVFrame f : frames.subList(first, frames.size())) {
            assertEquals(1, f.videoQuality);
        }
    }

    @Test
    public void talkAndRingFilesAreUploadedInChunks() throws IOException {
        TutkCamera c = connected();
        File temp = new File(AppImpl.getWorkingDir("temp"), "speaker_temp.aac");
        // Deleted so the first startSpeaker finds no recorded file.
        temp.delete();
        c.startSpeaker();

        byte[] talk = randomBytes(3 * 1024);
        write(temp.getPath(), talk);
        c.startSpeaker();
        received(848);
        ev.next(849);
        received(849);
        // the first start had no recorded file and sent nothing
        assertEquals(1, count(848));
        // 3072 bytes at no more than 512 per chunk need at least 6 upload frames, each carrying
        // codec 144.
        assertUploaded(talk, 144);

        File ring = new File(AppImpl.getWorkingDir("temp"), "ring.aac");
        byte[] song = randomBytes(1500);
        write(ring.getPath(), song);
        c.startUploadAlarmRing(ring.getPath());
        received(954);
        received(956);
        // The payloads of cam.uploads() must now join to exactly the song, so at this point it
        // holds only the ring's frames.
        assertUploaded(song, 144);
    }

    /**
     * Each upload frame has a 24-byte header: a little-endian short codec at 0 and the value 12 at
     * byte 2. The payload after it is at most 512 bytes. Example: a 1500-byte file arrives as at
     * least 3 frames whose payloads, joined in order, must equal the file.
     */
    private void assertUploaded(byte[] expected, int codec) {
        byte[] all = new byte[0];
        for (byte[] frame : cam.uploads()) {
            assertTrue(frame.length - 24 <= 512);
            assertEquals(codec, Packet.byteArrayToShort_Little(frame, 0));
            assertEquals(12, frame[2]);
            int at = all.length;
            all = Arrays.copyOf(all, at + frame.length - 24);
            System.arraycopy(frame, 24, all, at, frame.length - 24);
        }
        assertArrayEquals(expected, all);
    }

    @Test
    public void alarmsArriveUnlessPushIsDisabled() {
        TutkCamera c = connected();
        // Alarm type 3 and its picture URL must come through unchanged in event 964, tagged with
        // the camera's UID.
        cam.raiseAlarm(3, "http://127.0.0.1/p.jpg");
        AVIOCTRLDEFs.SMsgAVIoctrlSendAndriodAlarmMsg alarm = ev.resp(964);
        assertEquals(3, alarm.alarmType);
        assertEquals("http://127.0.0.1/p.jpg", alarm.picUrl);
        assertEquals(UID, alarm.uid);

        c.setPushEnable(false);
        cam.raiseAlarm(3, "http://127.0.0.1/q.jpg");
        // The getAllParam round trip acts as a barrier: a second alarm sent before it would have
        // been reported by the time 961 arrives.
        c.getAllParam();
        ev.next(961);
        assertEquals(1, ev.of(964).size());
    }

    private String startDownload(TutkCamera c, byte[] data) {
        cam.putSdFile(FILE, data);
        // An empty name is refused and returns false.
        assertFalse(c.getRecordFileStart(""));
        assertTrue(c.getRecordFileStart(FILE));
        assertEquals(0, ev.resp(976).result);
        String path = new File(AppImpl.getWorkingDir("event_list"), FILE).getPath();
        // Removes a file left by an earlier run, so the content check reads only this download.
        new File(path).delete();
        assertTrue(c.downloadEvent(FILE, path));
        return path;
    }

    private void waitProgress(int percent) {
        waitFor("progress " + percent, () -> {
            // The first argument of a progress event (26) is the percentage reached.
            for (Object[] e : ev.of(26)) if ((Integer) ((Object[]) e[2])[0] >= percent) return true;
            return false;
        });
    }

    @Test
    public void downloadLeavesTheFileUnderItsName() throws IOException {
        TutkCamera c = connected();
        byte[] data = randomBytes(25000);
        String path = startDownload(c, data);
        ev.next(27);
        int last = 0;
        // Progress values must rise strictly and end at 100.
        for (Object[] e : ev.of(26)) {
            int p = (Integer) ((Object[]) e[2])[0];
            assertTrue(p > last);
            last = p;
        }
        assertEquals(100, last);
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        // The finished file has its own name, and no "bak" file is left beside it.
        assertFalse(new File(path + "bak").exists());
    }

    @Test
    public void aStoppedDownloadRemovesThePartialFile() {
        // Set before the download starts, so StubCamera stops sending partway, after progress 81
        // has been reported.
        cam.stallDownloadAfter = 2;
        TutkCamera c = connected();
        String path = startDownload(c, randomBytes(25000));
        waitProgress(81);
        // A second download while one is running returns false.
        assertFalse(c.downloadEvent(FILE, path));
        c.stopDownloadEvent();
        received(977);
        ev.next(978);
        assertEquals(1, ev.of(28).size());
        // Event 28 reports the partial file as path + "bak", and both the partial and the final
        // file are removed.
        assertEquals(path + "bak", ((Object[]) ev.of(28).get(0)[2])[0]);
        assertFalse(new File(path + "bak").exists());
        assertFalse(new File(path).exists());
    }

    @Test
    public void aStalledDownloadResumesToTheCompleteFile() throws IOException {
        cam.stallDownloadAfter = 2;
        TutkCamera c = connected();
        byte[] data = randomBytes(25000);
        String path = startDownload(c, data);
        waitProgress(81);
        // Gives the download time to settle into the stall before the clock jump.
        sleep(300);
        // more than 10 s pass on the app's clock without a packet
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 11000);
        TutkCamera.RestartDownloadInfo info = (TutkCamera.RestartDownloadInfo) ((Object[]) ev.next(29)[2])[0];
        assertNotNull(info);
        assertEquals(FILE, info.getFileName());

        // Cleared so the resumed transfer runs to the end.
        cam.stallDownloadAfter = 0;
        assertTrue(c.getRecordFileStart(info.getFileName()));
        assertEquals(0, ev.resp(976).result);
        // Resumes from the count and num saved at the stall, with no new downloadEvent.
        assertTrue(c.restartdownload(info.getFileName(), info.getFilePath(), info.getCount(), info.getNum()));
        ev.next(27);
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(path + "bak").exists());
        // Neither the partial file nor a second "bak" suffix from resuming is left behind.
        assertFalse(new File(path + "bakbak").exists());
    }
}
