/*
 * Drives a camera through the TUTK IOTC and AV libraries. A TutkConnecter thread opens the session
 * and AV channel and publishes them in sessionId and avchannel. It also sends the TutkPacket
 * requests that the many public request methods queue. A TutkCmdReceiver thread reads the replies,
 * parses each by its ioctrl type and hands it to dispatchEvent. The audio, video, download and
 * upload threads wait until sessionId and avchannel are non-negative, then move frames or file
 * packets and report through dispatchEvent and the frame dispatchers. Every thread credits its
 * traffic to calculateBytesIn or calculateBytesOut, which keep per-second totals for an optional
 * BytesCalculator.
 */
package android.goscam.media.ipc;

import android.goscam.app.AppImpl;
import android.goscam.dbg.dbg;
import android.goscam.media.AACRecorder;
import android.goscam.media.AACRecorderCallback;
import android.goscam.media.DSP;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.utils.DateTimeUtils;
import android.goscam.utils.StringUtils;
import android.text.TextUtils;
import android.text.format.Time;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TutkCamera extends IpCamera {
    /**
     * Index passed to avClientStart2 for the main AV channel in createAvChannel.
     * TutkDownloader.createDownloadChannel passes DEFAULT_DOWNLOAD_CHANNEL instead, so a file
     * download runs on its own AV channel inside the same IOTC session while the live streams keep
     * channel 0.
     */
    private static final int DEFAULT_AV_CHANNEL = 0;
    private static final int DEFAULT_DOWNLOAD_CHANNEL = 3;
    /**
     * Sixteen-byte audio frame header sent with every avSendAudioData call in onAACFrameOutput.
     * onAACStreamStart fills all of it, and each frame then rewrites only bytes 8 to 11. Being
     * static, it is one array shared by every TutkCamera instance.
     */
    private static final byte[] AUDIO_FRAME_INFO = new byte[16];
    /**
     * Compile-time switches. Where the code reads them, they only add log lines for session setup,
     * channel setup and audio and video receive errors.
     */
    private static final boolean DBG_TUTK_SESSION = true;
    private static final boolean DBG_TUTK_CHANNEL = true;
    private static final boolean DBG_VIDEO_THREAD = true;
    private static final boolean DBG_VIDEO_STREAM_ERROR = true;
    private static final boolean DBG_TUTK_IOCTRL_RCV = true;
    private static final boolean DBG_TUTK_IOCTRL_SND = false;
    /**
     * Shared connection state, where -1 means none. TutkConnecter writes these while connecting,
     * including the negative result of a failed attempt, and resets them in freeSession and
     * freeChannel. The stream, receiver and uploader threads poll them in checkAvChannelAlive and
     * copy them when they start.
     */
    public int sessionId = -1;
    public int avchannel = -1;
    /**
     * AV index and last timestamp for the AAC speech path. onAACFrameOutput drops every frame
     * while speachChannel is negative, and onAACStreamStart puts its low byte into header byte 3.
     */
    protected int speachChannel = -1;
    protected int speachTs = 0;
    /**
     * Worker threads. The stream and downloader objects are made on first use and then reused. The
     * uploader is replaced for each upload. disconnect drops the connecter, so the next connect
     * builds a new one.
     */
    private TutkConnecter mConnecter;
    private TutkAudioStream mAudioStream;
    private TutkVideoStream mVideoStream;
    private TutkDownloader mDownloader;
    private TutkUploader mUploader;
    private GosMediaBox mGMBox;
    public TutkCamera(String uid, String user, String password, OnMediaEventCallback cb) {
        this(uid, user, password, false, cb);
    }
    /**
     * Main constructor. The uid goes through StringUtils.genTutkUid before the base class keeps it
     * as p2pId. IOTCAPIs.init runs under the class lock, so two cameras built on different threads
     * never enter it at once; its result is kept in supported.
     */
    public TutkCamera(String uid, String user, String password, boolean pushEnable,OnMediaEventCallback cb) {
        super(StringUtils.genTutkUid(uid), cb);
        synchronized (TutkCamera.class) {
            supported = IOTCAPIs.init();
        }
        this.p2pUser = user;
        this.p2pPasswd = password;
        // Leaves mPushEnable equal to pushEnable. When the flag holds the opposite value, the
        // compare-and-set flips it; when it already holds pushEnable, the failed set changes
        // nothing. Example: pushEnable true with the flag false gives compareAndSet(false, true),
        // which succeeds.
        boolean b = mPushEnable.compareAndSet(pushEnable == true ? false : true, pushEnable);
    }
    /**
     * Optional receiver of per-second traffic totals. While it is null, the counters still run but
     * nothing is reported.
     */
    private BytesCalculator bytesCalculator;

    public boolean isCanWakeUp() {
        return mCanWakeUp;
    }

    public void setCanWakeUp(boolean canWakeUp) {
        mCanWakeUp = canWakeUp;
    }

    private boolean mCanWakeUp;

    public void setBytesCalculator(BytesCalculator calc) {
        bytesCalculator = calc;
    }

    /**
     * Per-second accumulators. lastSecOut and lastSecIn hold the start of the current second in
     * epoch milliseconds, rounded down to a whole second.
     */
    private int bytesOutPerSec = 0;
    private int bytesInPerSec = 0;
    private long lastSecOut = 0;
    private long lastSecIn = 0;

    /**
     * Adds outSize to the current one-second bucket. Once 1000 ms have passed since lastSecOut,
     * the finished bucket is reported under the label currentSec - 1000, and a new bucket starts
     * with outSize. Example: with lastSecOut at 5000 ms, a call at 6200 ms with 12 gives
     * currentSec 6000. It reports (5000, total so far), then sets lastSecOut to 6000 and the
     * bucket to 12. After a longer gap, the report is still labelled one second before currentSec.
     */
    private void calculateBytesOut(int outSize) {
        if (System.currentTimeMillis() - lastSecOut >= 1000) {
            long currentSec = (System.currentTimeMillis() / 1000) * 1000;
            if (bytesCalculator != null) {
                bytesCalculator.onBytesOut(currentSec - 1000, bytesOutPerSec);
            }
            lastSecOut = currentSec;
            bytesOutPerSec = outSize;
        } else {
            bytesOutPerSec += outSize;
        }
    }

    /**
     * Inbound counterpart of calculateBytesOut, fed by the audio, video and receiver threads with
     * received byte counts. The same bucket rules and labels apply.
     */
    private void calculateBytesIn(int inSize) {
        if (System.currentTimeMillis() - lastSecIn >= 1000) {
            long currentSec = (System.currentTimeMillis() / 1000) * 1000;
            if (bytesCalculator != null) {
                bytesCalculator.onBytesIn(currentSec - 1000, bytesInPerSec);
            }
            lastSecIn = currentSec;
            bytesInPerSec = inSize;
        } else {
            bytesInPerSec += inSize;
        }
    }

    /**
     * Deprecated form that supplies admin as the user name.
     */
    @Deprecated
    public TutkCamera(String uid, String password, OnMediaEventCallback e) {
        this(uid, "admin", password, e);
    }

    /**
     * Same as above with the push flag; the user name is again admin.
     */
    public TutkCamera(String uid, String password, boolean pushEnable, OnMediaEventCallback e) {
        this(uid, "admin", password, pushEnable, e);
    }

    @Override
    public void addEventCallback(OnMediaEventCallback cb) {
        super.addEventCallback(cb);
    }

    @Override
    public void removeEventCallback(OnMediaEventCallback cb) {
        super.removeEventCallback(cb);
    }

    @Override
    public P2PVendor getP2PVendor() {
        return P2PVendor.TUTK;
    }

    @Override
    public String getP2PVersion() {
        return IOTCAPIs.version;
    }

    @Override
    public String getSessionInfo() {
        // Text built by TutkConnecter.checkSession from the remote address, port, mode, NAT type
        // and IOTC version. It is null with no connecter, and null until a check succeeds with a
        // remote address starting with a digit.
        return mConnecter != null ? mConnecter.mSessionInfo : null;
    }

    @Override
    public boolean isConnected() {
        return mConnecter != null ? mConnecter.isConnected() : false;
    }

    @Override
    protected boolean checkSession(String p2pid) {
        return mConnecter != null ? mConnecter.checkSession(p2pid) : false;
    }

    @Override
    public int getConnectionMode() {
        // Returns -1 without a connecter. Otherwise returns the Mode value recorded by
        // checkSession, which that method labels P2P, RLY or LAN for 0, 1 and 2.
        return mConnecter != null ? mConnecter.getConnectionMode() : -1;
    }

    @Override
    public int getConnectionState() {
        // 32771 is also the value a new TutkConnecter starts with, so a camera with no connecter
        // reports the same state as one that has not begun connecting.
        return mConnecter != null ? mConnecter.getConnectionState() : 32771;
    }

    @Override
    public boolean isOffline() {
        // -32769 is the state written by TutkConnecter.setDisconnectedState. createSession writes
        // it for errors it does not retry, and checkIfReconnect writes it when a send reports a
        // lost session.
        return getConnectionState() == -32769;
    }

    @Override
    public void connect() {
        dbg.calledBy();
        if (!isConnected()) {
            disconnect();
        }
        if (mConnecter == null) {
            mConnecter = new TutkConnecter(this);
        }
        mConnecter.start();
    }

    @Override
    public void disconnect() {
        if (mAudioStream != null) {
            mAudioStream.stop();
        }

        if (mVideoStream != null) {
            mVideoStream.stop();
        }
        if (mDownloader != null) {
            dbg.d("kai test stopDownload disconnect");
            // stopAndStopDownload also deletes an unfinished file and sends event 28 with its
            // path.
            mDownloader.stopAndStopDownload();
        }
        if (mConnecter != null) {
            mConnecter.freeSession(mConnecter.getCamera().p2pId);
            mConnecter.freeChannel();
            mConnecter.stop();
            mConnecter.setDisconnectedState(p2pId);
        }

        mConnecter = null;
    }

    /**
     * Like the other request methods below, this only queues a TutkPacket for the connecter thread
     * to send, and drops the request when no connecter is running. The reply, here type 968, is
     * parsed in TutkCmdReceiver.dispatchResponseEvent and reaches listeners through dispatchEvent.
     */
    @Override
    public void getAuthenticationInfo() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data =
                AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAuthenticationInfoReq.gen(avchannel);
            mConnecter.send(new TutkPacket(967, data));
        }
    }

    /**
     * Returns -1 when the user fails lengthBetween(4, 31) or the password fails lengthBetween(6,
     * 63). Returns -2 when both pass but no connecter is running, and 0 once the request is
     * queued. A 0 only means queued; the device answer arrives later as type 966.
     */
    @Override
    public int setAuthenticationInfo(String p2pUser, String p2pPasswd) {
        int ret = 0;
        if (!StringUtils.lengthBetween(p2pUser, 4, 31)
            || !StringUtils.lengthBetween(p2pPasswd, 6, 63)) {
            ret = -1;
        } else if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data =
                AVIOCTRLDEFs.SMsgAVIoctrlSetDeviceAuthenticationInfoReq.gen(p2pUser, p2pPasswd);
            mConnecter.send(new TutkPacket(965, data));
        } else {
            ret = -2;
        }
        return ret;
    }

    @Deprecated
    @Override
    public void resetPassword(String oldPwd, String newPwd) {
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Width, height, bit rate and frame rate are fields of the video thread; each getter returns 0
     * while that thread is not running.
     */
    @Override
    public int getVideoWidth() {
        return mVideoStream != null && mVideoStream.isRunning() ? mVideoStream.width : 0;
    }

    @Override
    public int getVideoHeight() {
        return mVideoStream != null && mVideoStream.isRunning() ? mVideoStream.height : 0;
    }

    @Override
    public int getVideoBitRate() {
        return mVideoStream != null && mVideoStream.isRunning() ? mVideoStream.bitrate : 0;
    }

    @Override
    public int getVideoFrameRate() {
        return mVideoStream != null && mVideoStream.isRunning() ? mVideoStream.fps : 0;
    }

    /**
     * Fixed values; nothing here reads them from the device.
     */
    @Override
    public int getAudioBitRate() {
        return 44100;
    }

    @Override
    public int getAudioSampleRate() {
        return 16000;
    }

    @Override
    public boolean isVideoOn() {
        return mVideoStream != null && mVideoStream.isRunning();
    }

    /**
     * The same TutkVideoStream object is reused across start and stop. Its run waits on
     * isPlayingVideo, so a new start request is not sent while an earlier run is still sending its
     * stop request.
     */
    @Override
    public void startVideo() {
        if (mVideoStream == null) {
            mVideoStream = new TutkVideoStream(this);
        }
        mVideoStream.start();
    }

    @Override
    public void stopVideo() {
        if (mVideoStream != null) {
            mVideoStream.stop();
            // channel is the copy the thread took when it connected. It stays -1 if run never got
            // that far, and then no stop request is sent. 767 is the type the thread itself logs
            // as IPCAM_STOP when it exits.
            if (mVideoStream.channel != -1) {
                byte[] vstream = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(mVideoStream.channel);
                AVAPIs.avSendIOCtrl(mVideoStream.channel, 767, vstream);
            }
        }
    }

    @Override
    public boolean isAudioOn() {
        return mAudioStream != null && mAudioStream.isRunning();
    }

    /**
     * Reuses one TutkAudioStream object. Its run sends type 768, logged as AUDIOSTART, until the
     * device accepts it.
     */
    @Override
    public void startAudio() {
        if (mAudioStream == null) {
            mAudioStream = new TutkAudioStream(this);
        }
        mAudioStream.start();
    }

    @Override
    public void stopAudio() {
        byte[] astream = null;
        if (mAudioStream != null) {
            mAudioStream.stop();
            // Sends type 769, the type the audio thread logs as AUDIOSTOP, on the channel the
            // thread last read.
            if (mAudioStream.channel != -1) {
                astream = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(mAudioStream.channel);
                AVAPIs.avSendIOCtrl(mAudioStream.channel, 769, astream);
            }
        }
    }

    /**
     * mUploader serves both two-way talk and alarm-ring upload, so the mIsSpeaker flag tells the
     * two apart.
     */
    @Override
    public boolean isSpeaking() {
        return mUploader != null && mUploader.mIsSpeaker && mUploader.isRunning();
    }

    /**
     * Streams the file speaker_temp.aac in the temp working directory. The previous uploader is
     * stopped and unregistered first, so only the new one reacts to type 850 and 955 replies. The
     * new one is registered because its onP2PMediaEvent ends the upload when the device answers
     * with result -1.
     */
    @Override
    public void startSpeaker() {
        final String pathToUpload = AppImpl.getWorkingDir("temp").concat("speaker_temp.aac");
        if (mUploader != null) {
            mUploader.stop();
            removeEventCallback(mUploader);
        }
        mUploader = new TutkUploader(this, pathToUpload, true);
        addEventCallback(mUploader);
        mUploader.start();
    }

    @Override
    public void stopSpeaker() {
        if (mUploader != null) {
            mUploader.stop();
            removeEventCallback(mUploader);
        }
    }

    /**
     * Same compare-and-set as in the constructor, so the flag ends equal to enable.
     * TutkCmdReceiver reads the flag and drops type 964 alarm messages while push is off.
     */
    @Override
    public void setPushEnable(boolean enable) {
        boolean b = mPushEnable.compareAndSet(enable == true ? false : true, enable);
    }

    /**
     * The connecter calls this with 1 each time it comes up, so the device learns the client type
     * after every reconnect. Reply type 963.
     */
    @Override
    public void setClientType(final int clientType) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data =
                AVIOCTRLDEFs.SMsgAVIoctrlSetAndriodAlarmMsgReq.gen(clientType);
            mConnecter.send(new TutkPacket(962, data));
        }
    }


    /**
     * Sends the same type 952 request as getAlarmRingIndex; the reply is parsed as type 953.
     */
    @Override
    public void isAlarmRingPlaying() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingReq.parseContent();
            mConnecter.send(new TutkPacket(952, data));
        }
    }

    /**
     * Reply type 958 is parsed as SMsgAVIoctrlPlayAlarmRingResp.
     */
    @Override
    public void startPlayAlarmRing() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlPlayAlarmRingReq.parseContent();
            mConnecter.send(new TutkPacket(957, data));
        }
    }

    /**
     * Sends type 959 with a PlayAlarmRingReq body; setMusicStop sends the same type with a
     * StopAlarmRingReq body.
     */
    @Override
    public void stopPlayAlarmRing() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlPlayAlarmRingReq.parseContent();
            mConnecter.send(new TutkPacket(959, data));
        }
    }

    /**
     * The body carries the current avchannel value. Reply type 949.
     */
    @Override
    public void isAlarmCtrlEnabled() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmControlReq.parseContent(avchannel);
            mConnecter.send(new TutkPacket(948, data));
        }
    }

    /**
     * enable becomes 1 or 0 in the body. Reply type 947.
     */
    @Override
    public void setAlarmCtrl(boolean enable) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetAlarmControlReq.parseContent(avchannel, enable ? 1 : 0);
            mConnecter.send(new TutkPacket(946, data));
        }
    }


    /**
     * Reply type 807.
     */
    @Override
    public void isMotionDetectEnable() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(avchannel);
            mConnecter.send(new TutkPacket(806, data));
        }
    }

    /**
     * sensitivity is passed to the request builder unchanged. Reply type 805.
     */
    @Override
    public void setMotionDetect(int sensitivity) {
        dbg.i("setMotionDetect:", sensitivity);
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.gen(avchannel, sensitivity);
            mConnecter.send(new TutkPacket(804, data));
        }
    }

    /**
     * Reply type 953, shared with isAlarmRingPlaying and getMusicState.
     */
    @Override
    public void getAlarmRingIndex() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingReq.parseContent();
            mConnecter.send(new TutkPacket(952, data));
        }
    }

    /**
     * Reply type 951; setMusicToPlay sends the same request.
     */
    @Override
    public void setAlarmRingIndex(int alaramRingIndex) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetAlarmRingReq.parseContent(alaramRingIndex);
            mConnecter.send(new TutkPacket(950, data));

        }
    }

    /**
     * Each call replaces the uploader, stopping the previous one first. The file at path is opened
     * in the TutkUploader constructor, so a missing file makes run return at once.
     */
    @Override
    public void startUploadAlarmRing(String path) {
        if (mUploader != null) {
            mUploader.stop();
        }
        mUploader = new TutkUploader(this, path, false);
        addEventCallback(mUploader);
        mUploader.start();
    }

    /**
     * Clearing mUploader after unregistering makes isSpeaking false until a new upload starts.
     */
    @Override
    public void stopUploadAlarmRing() {
        if (mUploader != null) {
            mUploader.stop();
            removeEventCallback(mUploader);
            mUploader = null;
        }
    }

    /**
     * Type 960 is one of the two types the connecter puts back at the head of its queue when a
     * send fails. Reply type 961.
     */
    @Override
    public void getAllParam() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamReq.parseContent(avchannel);
            mConnecter.send(new TutkPacket(960, data));
        }
    }

    /**
     * The type 970 reply also replaces the camera abilities, which the video thread reads before
     * polling temperature.
     */
    @Override
    public void getDeviceAbility() {
        if (mConnecter != null && mConnecter.isRunning()) {
            byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityReq.gen(avchannel);
            mConnecter.send(new TutkPacket(969, data));
        }
    }

    /**
     * Reply type 817.
     */
    @Override
    public void getDeviceInfo() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent();
            mConnecter.send(new TutkPacket(816, data));
        }
    }

    @Override
    public void getRecordingTimeLen(int length) {
    }

    @Override
    public void setRecordingTimeLen(int length) {

    }

    /**
     * Reply type 883.
     */
    @Override
    public void getVideoMode() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq.parseContent(avchannel);
            mConnecter.send(new TutkPacket(882, data));
        }
    }

    /**
     * mode is cast to a byte, so only its low 8 bits are sent. Reply type 881.
     */
    @Override
    public void setVideoMode(int mode) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(avchannel, (byte) mode);
            mConnecter.send(new TutkPacket(880, data));
        }
    }

    /**
     * Builds the fixed part of AUDIO_FRAME_INFO when recording starts. Bytes 0-1 hold 144
     * little-endian, byte 2 holds 12, byte 3 the speech channel, bytes 4-7 zero, bytes 8-11 the
     * start timestamp and bytes 12-15 zero. TutkUploader.fillUploadInfo puts the same 144 and 12
     * into codec_id and flags.
     */
    @Override
    public void onAACStreamStart() {
        dbg.e("recorder start 001!!!");
        // The cast keeps the low 32 bits of the epoch milliseconds, so the value wraps and can be
        // negative.
        speachTs = (int) System.currentTimeMillis();
        final byte[] codec = Packet.shortToByteArray_Little((short) 144);  //编码id协议
        System.arraycopy(codec, 0, AUDIO_FRAME_INFO, 0, 2);
        AUDIO_FRAME_INFO[2] = 12;
        AUDIO_FRAME_INFO[3] = (byte) speachChannel;
        AUDIO_FRAME_INFO[4] = 0;

        final byte[] reserve1 = new byte[3];
        System.arraycopy(reserve1, 0, AUDIO_FRAME_INFO, 5, 3);

        final byte[] ts = Packet.intToByteArray_Little(speachTs);
        System.arraycopy(ts, 0, AUDIO_FRAME_INFO, 8, 4);

        final byte[] reserve2 = Packet.intToByteArray_Little(0);
        System.arraycopy(reserve2, 0, AUDIO_FRAME_INFO, 12, 4);

        dbg.i("recorder start!!!");
    }

    @Override
    public void onAACFrameOutput(byte[] data) {
        // The timestamp is refreshed from DateTimeUtils.gmtMills before the checks, so it advances
        // even for dropped frames.
        speachTs = (int) DateTimeUtils.gmtMills();

        // Frames are dropped, not queued, while either index is negative.
        if (sessionId < 0 || speachChannel < 0) {
            dbg.w("speak: fail !!!channelId : " + speachChannel + ", sessionId=" + sessionId);
            return;
        }
        // Writes the timestamp little-endian by hand, in the same byte order intToByteArray_Little
        // used at start. Example: 0x12345678 gives bytes 78 56 34 12 at offsets 8 to 11.
        AUDIO_FRAME_INFO[8] = (byte) (speachTs & 0x000000FF);
        AUDIO_FRAME_INFO[9] = (byte) (speachTs >>> 8 & 0x000000FF);
        AUDIO_FRAME_INFO[10] = (byte) (speachTs >>> 16 & 0x000000FF);
        AUDIO_FRAME_INFO[11] = (byte) (speachTs >>> 24 & 0x000000FF);

        // The library's return value, not data.length, is what is credited to the outbound
        // counter.
        final int ret = AVAPIs.avSendAudioData(speachChannel, data, data.length, AUDIO_FRAME_INFO, 16);
        calculateBytesOut(ret);
        dbg.i("avSendAudioData : " + data.length + ", ret=" + ret);
    }

    @Override
    public void onAACStreamStop() {
        dbg.e("recorder stop!!!");
    }

    /**
     * Both public overloads reduce to the byte command code.
     */
    @Override
    public void sendPtzCtrl(Ptz ptz) {
        sendPtzCtrl(ptz.CODE);
    }

    @Override
    public void sendPtzCtrl(AVIOCTRLDEFs.ENUM_PTZCMD ptz) {
        sendPtzCtrl(ptz.CODE);

    }

    /**
     * Sends type 4097; dispatchResponseEvent passes a type 4097 reply on with no parsed body.
     */
    @Override
    protected void sendPtzCtrl(byte ptzCMD) {
        dbg.i("ptz=" + ptzCMD);
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent(ptzCMD, (byte) 1);//ptz暂不支持多速度，采用默认速度
            mConnecter.send(new TutkPacket(4097, data));
        }
    }

    /**
     * Channel 0 is fixed in the body here rather than avchannel. Reply type 801.
     */
    @Override
    public void setQuality(Quality quality) {
        dbg.i("quality=" + quality, quality.CODE);
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, quality.CODE);
            mConnecter.send(new TutkPacket(800, data));
        }
    }

    /**
     * operate 0 is logged as close and any other value as open. Reply type 984.
     */
    @Override
    public void setManualRecord(int operate) {
        dbg.i("manaulRecord=" + ((operate == 0) ? "close" : "open"));
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetManualRecordReq.gen(0, operate);
            mConnecter.send(new TutkPacket(983, data));
        }
    }
    /**
     * Same 0-or-other rule as setManualRecord, with channel 0 fixed. Reply type 992.
     */
    @Override
    public void SetPirdetect(int operate) {
        dbg.i("SetPirdetect=" + ((operate == 0) ? "close" : "open"));
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetPirDetectReq.gen(0, operate);
            mConnecter.send(new TutkPacket(991, data));
        }
    }

    /**
     * Reply type 994.
     */
    @Override
    public void getPridetect() {
        dbg.i("getPridetect");
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetPirDetectReq.gen(0);
            mConnecter.send(new TutkPacket(993, data));
        }
    }

    /**
     * Reply type 837.
     */
    @Override
    public void getWifiParams() {
        dbg.i("getWifiParams");
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetWifiReq.gen();
            mConnecter.send(new TutkPacket(836, data));
        }
    }

    /**
     * Only the SSID is logged; the password goes into the body. The two trailing zeros are passed
     * to the builder unchanged. Reply type 835.
     */
    @Override
    public void setWifiParams(String ssid, String password) {
        dbg.i("setWifiParams:" + "ssid=" + ssid);
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.gen(ssid, password, 0, 0);
            mConnecter.send(new TutkPacket(834, data));
        }
    }

    @Override
    public void snapshot(int count, int interval) {

    }

    @Override
    public void snapshotRemote(int count, int interval) {

    }

    @Override
    public void startSdcardRecording(int duration, int count, int interval) {

    }

    @Override
    public void stopSdcardRecording() {

    }

    @Override
    public void startRemoteRecording(int duration, int count, int interval) {

    }

    @Override
    public void stopRemoteRecording() {

    }


    /**
     * date and type go to the builder unchanged. Reply type 974.
     */
    @Override
    public void getEventListByDay(String date, int type) {
        dbg.i("getEventListByDay:" + date + " type:" + type);
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetDayEventListReq.gen(date, type);
            mConnecter.send(new TutkPacket(973, data));
        }
    }

    /**
     * Asks for the month list with channel 0. Type 971 is put back at the head of the send queue
     * when a send fails. Reply type 972.
     */
    @Override
    public void getEventList() {
        dbg.i("getEventListByMonth");
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetMonthedEventListReq.gen(0);
            mConnecter.send(new TutkPacket(971, data));
        }
    }

    /**
     * Returns true only when the request was queued, which needs a non-empty name, a running
     * connecter and no download in progress. Reply type 976.
     */
    @Override
    public boolean getRecordFileStart(String fileName) {
        boolean b = false;
        if (!TextUtils.isEmpty(fileName)
            && mConnecter != null && mConnecter.isRunning() && (mDownloader == null || !mDownloader.isDownloading())) {
            dbg.i("getGetRecordFileStart:" + fileName);
            // the device knows the file without the local "bak" suffix
            if (fileName.endsWith("bak")) {
                fileName = fileName.substring(0, fileName.length() - "bak".length());
            }
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetRecordFileStartReq.gen(0, fileName);
            mConnecter.send(new TutkPacket(975, data));
            b = true;
        }
        return b;
    }

    /**
     * Creates the downloader on first use with double-checked locking on this camera, then returns
     * what TutkDownloader.download returns. That is false while a download runs or while a
     * previous save file is still set. Returns false for an empty name or path.
     */
    @Override
    public boolean downloadEvent(String fileName, String savePath) {
        boolean b = false;
        if (!TextUtils.isEmpty(savePath)
            && !TextUtils.isEmpty(fileName)) {
            if (mDownloader == null) {
                synchronized (this) {
                    if (mDownloader == null) {
                        mDownloader = new TutkDownloader(this);
                    }
                }
            }
            b = mDownloader.download(savePath, fileName);
        }
        return b;
    }
    /**
     * Same as downloadEvent, but sets isTCPDownload first; in that mode the downloader
     * acknowledges each packet with hasReceivePacNum. The flag stays set on the reused downloader
     * for later downloads.
     */
    public boolean downloadEvent(String fileName, String savePath,boolean isTCPDownload) {
        boolean b = false;
        if (!TextUtils.isEmpty(savePath)
                && !TextUtils.isEmpty(fileName)) {
            if (mDownloader == null) {
                synchronized (this) {
                    if (mDownloader == null) {
                        mDownloader = new TutkDownloader(this);
                    }
                }
            }
            mDownloader.isTCPDownload = isTCPDownload;
            b = mDownloader.download(savePath, fileName);
        }
        return b;
    }

    /**
     * Resumes a download. curNum seeds the highest packet already written, so packets numbered
     * curNum or lower are skipped and only curNum+1 up to the total are listed as missing. count
     * seeds the bytes already written, from which progress is computed. Example: curNum 40 and
     * count 409600 continue at packet 41. These are the values of the RestartDownloadInfo that
     * stopDownloadChannel sends with event 29.
     */
    public boolean restartdownload(String fileName, String savePath,int count,int curNum) {
        boolean b = false;
        if (!TextUtils.isEmpty(savePath)
            && !TextUtils.isEmpty(fileName)) {
            if (mDownloader == null) {
                synchronized (this) {
                    if (mDownloader == null) {
                        mDownloader = new TutkDownloader(this);
                    }
                }
            }
            mDownloader.mCurrentNum = curNum;
            mDownloader.mCount = count;
            b = mDownloader.download(savePath, fileName);
        }
        return b;
    }
    /**
     * Stores loses in mLastLostPackets and count in mCount before starting; mCurrentNum keeps
     * whatever value it had.
     */
    public boolean restartdownloadVer(String fileName, String savePath,int count,List<Integer> loses) {
        boolean b = false;
        if (!TextUtils.isEmpty(savePath)
                && !TextUtils.isEmpty(fileName)) {
            if (mDownloader == null) {
                synchronized (this) {
                    if (mDownloader == null) {
                        mDownloader = new TutkDownloader(this);
                    }
                }
            }
            mDownloader.mLastLostPackets = loses;
            mDownloader.mCount = count;
            b = mDownloader.download(savePath, fileName);
        }
        return b;
    }


    /**
     * Reads the downloader's running flag while holding this camera's lock, the same lock used
     * when the downloader is created.
     */
    @Override
    public boolean isDownloading() {
        boolean ret = false;
        if (mDownloader != null) {
            synchronized (this) {
                ret = mDownloader.isDownloading();
            }
        }
        return ret;
    }

    /**
     * Has no effect before a first download has created the downloader.
     */
    @Override
    public void stopDownloadEvent() {
        if (mDownloader != null) {
            mDownloader.stopAndStopDownload();
        }
    }

    /**
     * hasLose true carries up to 100 packet numbers from doReTransport; hasLose false with null is
     * sent once at the end of TutkDownloader.run. Channel 0 is fixed in the body. The type 990
     * reply is routed to onReTransport, not to listeners.
     */
    @Override
    public void getReTransport(boolean hasLose, List<Integer> loses) {
        dbg.i("kai test getReTransport: ", hasLose, " size:" + (loses == null ? 0 : loses.size()));
        dbg.i("getReTransport: ", hasLose, " size:" + (loses == null ? 0 : loses.size()));
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlFileRetransportReq.gen(0, hasLose, loses);
            mConnecter.send(new TutkPacket(989, data));
        }
    }

    /**
     * Sent only in TCP download mode, carrying the highest packet number written. It goes out
     * after each packet is written and again whenever a packet at or below that number arrives.
     * Type 1288.
     */
    public void hasReceivePacNum(int pacNo) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.RSMsgAVIoctrlRetransmissionReq.gen(pacNo);
            mConnecter.send(new TutkPacket(1288, data));
        }
    }

    /**
     * Result 0 releases the downloader from its wait in doReTransport. Any other result ends the
     * download through stopAndStopDownload, which deletes the partial file and sends event 28.
     * Nothing happens without a downloader.
     */
    @Override
    protected void onReTransport(AVIOCTRLDEFs.SMsgAVIoctrlBaseResp baseResp) {
        if (mDownloader != null) {
            AVIOCTRLDEFs.SMsgAVIoctrlFileRetransportResp resp = (AVIOCTRLDEFs.SMsgAVIoctrlFileRetransportResp) baseResp;
            if (resp.result == 0) {
                mDownloader.onReTransport();
            } else {
                dbg.d("kai test stopDownload onReTransport error");
                dbg.e("onReTransport : error");
                mDownloader.stopAndStopDownload();
            }

        }
    }

    /**
     * Also sent by both downloader stop paths. Reply type 978.
     */
    @Override
    public void getRecordFileStop() {
        dbg.i("getRecordFileStop");
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetRecordFileStopReq.gen(0);
            mConnecter.send(new TutkPacket(977, data));
        }
    }

    /**
     * Reply type 982.
     */
    @Override
    public void delRecordFile(String fileName) {
        dbg.i("delRecordFile:" + fileName);
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlDelRecordFileReq.gen(fileName);
            mConnecter.send(new TutkPacket(981, data));
        }
    }

    /**
     * Channel 0 fixed. Reply type 986.
     */
    @Override
    public void getStorageInfo() {
        dbg.i("getStorageInfo");
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetStorageInfoReq.gen(0);
            mConnecter.send(new TutkPacket(985, data));
        }
    }

    /**
     * Channel 0 fixed. Reply type 988.
     */
    @Override
    public void formatStorage() {
        dbg.i("formatStorage");
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlFormatStorageReq.gen(0);
            mConnecter.send(new TutkPacket(987, data));
        }
    }

    /**
     * Reply type 1002.
     */
    @Override
    public void getTemp() {
        dbg.i("getTemp");
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetTemperatureAlarmParamReq.parseContent(0);
            mConnecter.send(new TutkPacket(1001, data));
        }
    }

    /**
     * The third body value is fixed at -1.0, between the type and the two limits. Reply type 1000.
     */
    @Override
    public void setTemp(int alarm_enale, int temperature_type, double max_alarm_value, double min_alarm_value) {
        dbg.i("setTemp");
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetTemperatureAlarmParamReq.parseContent(alarm_enale, temperature_type, -1.0, max_alarm_value, min_alarm_value);
            mConnecter.send(new TutkPacket(999, data));
        }
    }

    /**
     * dispatchResponseEvent hands the type 998 reply straight to setTimeParam. This one call
     * therefore ends with the device clock and offset being set from the phone.
     */
    public void getTimeParam() {
        dbg.i("getTimeParam");
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetTimeParamReq.parseContent(0);
            mConnecter.send(new TutkPacket(997, data));
        }
    }

    public void setVoiceDetectionLev(int voiceLevel) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetAudioAlarmReq.parseContent(voiceLevel);
            mConnecter.send(new TutkPacket(1007, data));
        }
    }

    /**
     * Sends the phone time as whole seconds since the epoch, cast to int, and an hour offset
     * parsed from the Z pattern of SimpleDateFormat. The other fields are taken unchanged from the
     * device's own reply. Example: +0800 gives 8 and -0500 gives -5. Nothing is sent when the
     * offset cannot be parsed.
     */
    public void setTimeParam(AVIOCTRLDEFs.SMsgAVIoctrlGetTimeParamResp resp) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final long currentTimeMillis = System.currentTimeMillis();
            final SimpleDateFormat dateFormat = new SimpleDateFormat("Z", Locale.ENGLISH);
            final Date date = new Date(currentTimeMillis);
            final String format = dateFormat.format(date);
            final int appCurTime = (int) (currentTimeMillis / 1000);
            int timeZoneOffset = 8;
            int timeZomenAbs = parseTimeZomenAbs(format);
            if (timeZomenAbs == -1) {
                return;
            }
            // parseTimeZomenAbs returns the hours without a sign; the sign is taken from the
            // format string.
            if (format.contains("+")) timeZoneOffset = timeZomenAbs;
            else if (format.contains("-")) timeZoneOffset = 0 - timeZomenAbs;
            final byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetTimeParamReq.parseContent(appCurTime, resp.NtpOpen,
                resp.EuroTime, resp.NtpRefTime, timeZoneOffset, resp.NtpServer, resp.NtpPort);
            mConnecter.send(new TutkPacket(995, data));
        }
    }

    /**
     * Reads the two characters after the sign, so +0800 gives 08 and then 8. Returns -1 for an
     * empty string or when those characters are not a number.
     */
    private int parseTimeZomenAbs(String timezoneStr) {
        int timezoneInt = -1;
        if (!TextUtils.isEmpty(timezoneStr)) {
            final String substring = timezoneStr.substring(1);
            final String trim = substring.substring(0, 2);
            try {
                timezoneInt = Integer.valueOf(trim);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return timezoneInt;
    }

    /**
     * Reply type 1006.
     */
    public void getLightState() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = AVIOCTRLDEFs.SMsgAVIoctrlGetLightReq.parseContent();
            mConnecter.send(new TutkPacket(1005, datas));
        }
    }

    /**
     * un_switch goes into the body unchanged. Reply type 1004.
     */
    public void setLightState(int un_switch) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = AVIOCTRLDEFs.SMsgAVIoctrlSetLightReq.parseContent(un_switch);
            mConnecter.send(new TutkPacket(1003, datas));
        }
    }

    /**
     * Sends type 952 with a one-byte zero body, the same type getAlarmRingIndex sends with its
     * generated body.
     */
    public void getMusicState() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = new byte[1];
            mConnecter.send(new TutkPacket(952, datas));
        }
    }

    /**
     * Same request as setAlarmRingIndex. Reply type 951.
     */
    public void setMusicToPlay(int song) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = AVIOCTRLDEFs.SMsgAVIoctrlSetAlarmRingReq.parseContent(song);
            mConnecter.send(new TutkPacket(950, datas));
        }
    }

    public void setMusicStop() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = AVIOCTRLDEFs.SMsgAVIoctrlStopAlarmRingReq.parseContent();
            mConnecter.send(new TutkPacket(959, datas));
        }
    }

    /**
     * Same request as startPlayAlarmRing. Reply type 958.
     */
    public void setMusicPlay() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = AVIOCTRLDEFs.SMsgAVIoctrlPlayAlarmRingReq.parseContent();
            mConnecter.send(new TutkPacket(957, datas));
        }
    }

    /**
     * Sends a one-byte zero body. Reply type 1016.
     */
    public void setDevReset() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = new byte[1];
            mConnecter.send(new TutkPacket(1015, datas));
        }
    }
    /**
     * Reply type 789.
     */
    public void setRcdTime(int durasecond) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = AVIOCTRLDEFs.SMsgAVIoctrlSetRcdDurationReq.parseContent(durasecond);
            mConnecter.send(new TutkPacket(788, datas));
        }
    }
    /**
     * Sends a one-byte zero body. Reply type 791.
     */
    public void getRcdTime() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = new byte[1];
            mConnecter.send(new TutkPacket(790, data));
        }
    }
    /**
     * Sends a one-byte zero body. Reply type 1014.
     */
    public void getLightOnTime() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] data = new byte[1];
            mConnecter.send(new TutkPacket(1013, data));
        }
    }

    /**
     * Both times go into the body unchanged. Reply type 1012.
     */
    public void setLightTime(int pirTime, int manTime) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = AVIOCTRLDEFs.SMsgAVIoctrlSetLightTimeReq.parseContent(pirTime, manTime);
            mConnecter.send(new TutkPacket(1011, datas));
        }
    }

    /**
     * Reply type 1137.
     */
    public void getBatteryState() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = AVIOCTRLDEFs.SMsgAVIoctrlGetbatteryReq.gen();
            mConnecter.send(new TutkPacket(1136, datas));
        }
    }

    /**
     * Sends a one-byte zero body. Reply type 1141.
     */
    public void getBatteryAlarmState() {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = new byte[1];
            mConnecter.send(new TutkPacket(1140, datas));
        }
    }

    /**
     * The four switches go into the body in this order. Reply type 1139.
     */
    public void setBatteryAlarmState(int battery_alarm_msgpush_switch,
                                     int battery_full_alarm_switch, int battery_low_alarm_switch, int battery_deeplow_alarm_switch) {
        if (mConnecter != null && mConnecter.isRunning()) {
            final byte[] datas = AVIOCTRLDEFs.SMsgAVIoctrlSetbatteryAlarmReq.gen(battery_alarm_msgpush_switch, battery_full_alarm_switch,
                battery_low_alarm_switch, battery_deeplow_alarm_switch);
            mConnecter.send(new TutkPacket(1138, datas));
        }
    }

    /**
     * Debug writer that dumps the start of a video stream to a fixed file. The first call only
     * opens the file, and that frame is dropped. Later calls write a 4-byte header, made of three
     * bytes of little-endian frame size and a key-frame flag, followed by the frame data. Once 3
     * MiB of frame data is counted, the file is flushed and closed and the writer stops for good.
     */
    public static class NVH264Writer {
        private final static long MAX_H264_FILE_LENGTH = 3 * 1024 * 1024L;
        private FileOutputStream mFos;
        private long mFosLengthCounter = 0;
        private boolean mFosStarted = false;
        private boolean mNeedSaveFile = true;
        private final byte[] mH264Head = new byte[4];

        public void saveH264File(final AVFrame frame) {
            if (!mNeedSaveFile) return;
            if (mFosStarted) {
                try {
                    if (mFosLengthCounter >= NVH264Writer.MAX_H264_FILE_LENGTH) {
                        mFos.flush();
                        mFos.close();
                        mNeedSaveFile = false;
                        dbg.i("ben-file saved.");
                    } else {
                        // Example: a size of 0x012345 is written as 45 23 01, since the header
                        // keeps only 24 bits of size. The counter adds frame bytes only, not the 4
                        // header bytes.
                        final int length = frame.frmSize;
                        mH264Head[0] = (byte) (length & 0xff);
                        mH264Head[1] = (byte) ((length >> 8) & 0xff);
                        mH264Head[2] = (byte) ((length >> 16) & 0xff);
                        mH264Head[3] = (byte) (frame.isKeyFrame() ? 1 : 0);
                        mFos.write(mH264Head);
                        mFos.write(frame.frmData);
                        mFosLengthCounter += length;
                        dbg.i("ben-raise: " + mFosLengthCounter, Integer.toHexString(length));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // If opening fails, mFosStarted stays false and the next frame tries again.
                    mFos = new FileOutputStream(new File("/sdcard/ben-netview.h264"));
                    dbg.i("ben-netview-h264-file-created");
                    mFosStarted = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * second is the start of the reported second in epoch milliseconds. The totals include the
     * fixed header sizes that callers add to payload lengths.
     */
    public static interface BytesCalculator {
        public void onBytesOut(long second, int bytesOut);

        public void onBytesIn(long second, int bytesIn);
    }

    /**
     * One queued ioctrl request: type is passed to avSendIOCtrl as the ioctrl type and data as its
     * body. Being an inner class, each packet is tied to the TutkCamera that builds it.
     */
    public class TutkPacket {
        public int type;
        public byte data[];

        public TutkPacket(int type, byte[] data) {
            this.data = data;
            this.type = type;
        }
    }

    /**
     * Common base for the worker threads. The inherited session and channel fields hold each
     * thread's own copy of the connection, and the run loops watch the inherited running flag.
     */
    private static abstract class TutkThread extends IpCamera.P2PThread<TutkCamera> {
        public TutkThread(TutkCamera camera, int session, int channel) {
            super(camera, session, channel);
        }

        public TutkThread(TutkCamera camera) {
            super(camera, -1, -1);
        }

        @Override
        protected boolean restartable() {
            return false;
        }

        /**
         * Hook for checkAvChannelAlive. False makes the wait give up after its first back-off
         * cycle; TutkCmdReceiver returns true to wait without limit.
         */
        protected boolean checkAvChannelAliveAllowTimeout() {
            return false;
        }

        /**
         * Waits until the camera publishes a non-negative sessionId and avchannel. It sleeps 1, 2,
         * 4, 8 and 16 seconds, 31 in all, then starts the cycle again. Without AllowTimeout, the
         * first finished cycle dispatches eventType with count 1 and returns false. With it, the
         * count rises up to 10, is reset to 1, and the wait goes on. An exception, such as an
         * interruption during sleep, returns false.
         */
        protected boolean checkAvChannelAlive(final String thread, final String p2pId, final int eventType) {
            // 线程启动时连接还没建立,先作延时等待
            int retry = 1, timeoutCounter = 0;
            boolean connected = false;
            try {
                while ((getCamera().sessionId < 0 || getCamera().avchannel < 0)
                    && !Thread.interrupted()) {
                    dbg.i(thread + " waiting for connection...", getCamera().sessionId,
                        getCamera().avchannel, p2pId,
                        "retryCount=" + timeoutCounter, "retry=" + retry);
                    Thread.sleep(retry * 1000);
                    retry *= 2;
                    if (retry >= 32) {
                        retry = 1;
                        timeoutCounter++;
                        if (!checkAvChannelAliveAllowTimeout()) {
                            getCamera().dispatchEvent(p2pId, eventType, null, timeoutCounter);
                            dbg.i("dispatchEvent:", p2pId, eventType, timeoutCounter);
                            return false;
                        } else if (timeoutCounter >= 10) {
                            timeoutCounter = 1;
                        }
                    }
                }
                connected = true;
            } catch (Exception e) {
                dbg.e(e);
            }
            return connected;
        }

        /**
         * Sleeps and only logs an interruption. The exception clears the thread's interrupt flag,
         * so loops that test Thread.interrupted go on until running is cleared.
         */
        protected void sleep(String tag, long time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                dbg.i(tag, time);
            }
        }

        /**
         * Fixed 10 ms pause used between retries.
         */
        protected void sleepLittle() {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the camera's audio. It waits for the connection, asks the device to start audio,
     * then reads frames, dispatching them and writing them to the GMB recording while that is on.
     * On exit it sends the stop request when audio is off.
     */
    private static class TutkAudioStream extends TutkThread {
        /**
         * Receive buffer size passed to avRecvAudioData; each frame is then copied out at its
         * exact length.
         */
        static final int AUDIO_BUF_SIZE = 1024;
        private int sleepCount = 0;
        private int continueCount = 0;
        private int restartCount = 0;

        private void initCount() {
            sleepCount = continueCount = restartCount = 0;
        }

        public TutkAudioStream(TutkCamera camera) {
            super(camera);
        }

        @Override
        public void start() {
            super.start();
        }

        @Override
        protected boolean interruptOnStop() {
            return false;
        }

        @Override
        public void run() {
            final String _thread = Thread.currentThread().getName() + "-audio";
            final String p2pId = getCamera().p2pId;
            dbg.i(_thread, " Start", p2pId);

            byte[] audioBuffer = new byte[AUDIO_BUF_SIZE];
            final byte[] frameInfo = new byte[24];
            // Receives the frame number from avRecvAudioData.
            final int[] no = new int[1];
            int ret = -1;
            // checkAvChannelAlive dispatches event 8 when the connection is not up after its first
            // 31-second cycle.
            if (!checkAvChannelAlive(_thread, p2pId, 8)) {
                running = false;
                return;
            }
            session = getCamera().sessionId;
            channel = getCamera().avchannel;
            dbg.i("audio: ", session, channel);
            // Type 768, logged as AUDIOSTART, is sent every 100 ms until a send returns
            // non-negative. When the attempt count reaches five, the thread dispatches event 10
            // and clears running, which also skips the receive loop.
            int cmd = 768;
            byte[] astream = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel);
            int sendCmdCount = 0;
            if (channel >= 0) {
                while (running && !Thread.interrupted() && ret < 0) {
                    ret = AVAPIs.avSendIOCtrl(channel, cmd, astream);
                    sendCmdCount++;
                    // Each ioctrl send here is credited as 12 outbound bytes.
                    getCamera().calculateBytesOut(12);
                    dbg.d("ioctrl-send: " + p2pId, session, channel, "AUDIOSTART:768", ret, "running=" + running);
                    if (sendCmdCount >= 5) {
                        getCamera().dispatchEvent(p2pId, 10, null);
                        running = false;
                    }
                    sleep(_thread, 100);
                }
            }
            // Calls nativeDspCtrl(1), the value setAudioGain uses for mode 1, before the first
            // read.
            DSP.nativeDspCtrl(1);
            while (running && !Thread.interrupted()) {
                final TutkCamera camera = getCamera();
                if (camera == null) {
                    break;
                }
                // Re-reads avchannel on each pass, so a reset to -1 by the connecter ends the
                // loop.
                channel = camera.avchannel;
                if (channel < 0) {
                    break;
                }
                // A negative avCheckAudioBuf result ends the thread. A result below 3 waits 120 ms
                // and checks again before any read.
                ret = AVAPIs.avCheckAudioBuf(channel);
                if (ret < 0) {
                    dbg.w(_thread, "avCheckAudioBuf=" + ret);
                    break;
                }
                if (ret < 3) {
                    sleep(_thread, 120);
                    continue;
                }
                // -20010, -20015 and -20016 end the thread with event 22 and the code. -20012,
                // -20013 and -20014 only skip this turn, and other non-positive values are logged.
                ret = AVAPIs.avRecvAudioData(channel, audioBuffer, AUDIO_BUF_SIZE, frameInfo, 24, no);
                if (ret == -20010) {
                    dbg.i(String.format("[%s] Session cant be used anymore", _thread));
                    camera.dispatchEvent(p2pId, 22, null, ret);
                    break;
                } else if (ret == -20012) {
                    // no data yet
                } else if (ret == -20014) {
                    if (DBG_VIDEO_STREAM_ERROR) {
                        dbg.e(String.format("[%s] Audio frame losed", _thread));
                    }
                } else if (ret == -20013) {
                    // incomplete frame is skipped
                } else if (ret == -20015) {
                    dbg.e(String.format("[%s] AV_ER_SESSION_CLOSE_BY_REMOTE", _thread));
                    camera.dispatchEvent(p2pId, 22, null, ret);
                    break;
                } else if (ret == -20016) {
                    dbg.e(String.format("[%s] AV_ER_REMOTE_TIMEOUT_DISCONNECT", _thread));
                    camera.dispatchEvent(p2pId, 22, null, ret);
                    break;
                } else if (ret > 0) {
                    final int len = ret;
                    camera.calculateBytesIn(len);
                    // The frame is copied because audioBuffer and frameInfo are reused by the next
                    // read.
                    final byte[] data = new byte[len];
                    System.arraycopy(audioBuffer, 0, data, 0, len);
                    final AVFrame avFrame = new AVFrame(no[0], (byte) 0, frameInfo, data, len, 0);
                    GosMediaBox.DATA_HEAD mDATA_HEAD = new GosMediaBox.DATA_HEAD();
                    camera.dispatchAudioFrame(p2pId, avFrame);
                    // Audio passes false to checkGMBRecording, and is always marked as a key frame
                    // with data type 1, where video writes type 0. The 28-byte DATA_HEAD goes
                    // before the data. The timestamp is masked to an unsigned 32-bit value, so -1
                    // becomes 4294967295.
                    if (camera.checkGMBRecording(false)) {
                        mDATA_HEAD.iKeyFrame = 1;
                        mDATA_HEAD.iDataSize = len;
                        mDATA_HEAD.iDataType = 1 ;
                        mDATA_HEAD.gs_frameRate_samplingRate = avFrame.getSamplerate();
                        mDATA_HEAD.lTime = (long) avFrame.timestamp & 0xffffffffL;
                        mDATA_HEAD.gs_video_cap = avFrame.frmNo;
                        mDATA_HEAD.gs_reserved = avFrame.reserve2;
                        camera.writeGMBFrame(GosMediaBox.DATA_HEAD.toBytes(mDATA_HEAD), 28, data, len);
                    }
                    // mBytesCounter holds the bytes received in the current one-second window. The
                    // window starts at the first frame and restarts whenever 1000 ms have passed.
                    continueCount++;
                    if (mCurrTimeMs == 0) {
                        mBytesCounter = 0;
                        mCurrTimeMs = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - mCurrTimeMs >= 1000) {
                        mCurrTimeMs = System.currentTimeMillis();
                        mBytesCounter = 0;
                    }
                    mBytesCounter += len;
                } else {
                    dbg.i("nothing to do for ret:", ret);
                }
            }
            dbg.i(String.format("[%s] Exit", _thread));
            final TutkCamera camera = getCamera();
            if (camera != null) {
                channel = camera.avchannel;
                // The stop request 769 is sent only when the camera reports audio off, that is,
                // when this stream no longer reports itself running.
                if (channel >= 0 && !camera.isAudioOn()) {
                    cmd = 769;
                    astream = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel);
                    ret = AVAPIs.avSendIOCtrl(channel, cmd, astream);
                    camera.calculateBytesOut(12);
                    dbg.d("ioctrl-send: " + p2pId, session, channel, "AUDIOSTOP:769", ret);
                }
            }
        }

        /**
         * Resends the start request 768 on the current channel and counts the restart.
         */
        private void restart(String _thread, byte[] astream) {
            dbg.w("restart audioThread");
            AVAPIs.avSendIOCtrl(channel, 768, astream);
            restartCount++;
        }

        /**
         * Maps audioGainMode to nativeDspCtrl: -1 gives 0 and 1 gives 1. Mode 0 gives 1 unless the
         * connection mode is 2, labelled LAN in checkSession, where it gives 0. Other modes leave
         * the setting unchanged.
         */
        private void setAudioGain(IpCamera camera) {
            switch (camera.audioGainMode) {
                case -1:
                    DSP.nativeDspCtrl(0);
                    break;
                case 0:
                    DSP.nativeDspCtrl(camera.getConnectionMode() != 2 ? 1 : 0);
                    break;
                case 1:
                    DSP.nativeDspCtrl(1);
                    break;
                default:
                    break;
            }

        }

        long mBytesCounter = 0;
        long mCurrTimeMs = 0;
    }

    /**
     * Receives video frames. It waits for the connection and for any earlier run's stop, then
     * sends the start request and reads frames with avRecvFrameData2. P-frames that break
     * continuity are dropped and the rest are dispatched. On exit it sends the stop request and
     * event 33024.
     */
    private static class TutkVideoStream extends TutkThread {

        /**
         * Largest frame the receive buffer holds. A larger frame makes avRecvFrameData2 return
         * -20001, which ends the stream.
         */
        static final int TUTK_VIDEO_PKT_CONTENT_SIZE = 300 * 1024;
        /**
         * True while an exiting run sends its stop request. A new run on the same object waits in
         * 100 ms steps until it turns false.
         */
        private final AtomicBoolean isPlayingVideo = new AtomicBoolean(false);

        /**
         * Frame number and quality of the last accepted frame, -1 at the start of each run. A
         * P-frame can therefore pass only after a frame has been accepted, unless its number is 0
         * and its quality -1.
         */
        private int lastFrameNo = -1;
        private int lastFrameQuality = -1;
        private int currentFrameQuality = 0;
        private byte[] mTutkPktHeader;
        private byte[] mTutkPktContent;
        private int[] mTutkPktNum;
        private CParser m_parse;
        private String p2pId;
        public int quality;
        public int width;
        public int height;
        public int bitrate;
        public int fps;

        public TutkVideoStream(TutkCamera camera) {
            super(camera);
        }

        @Override
        protected boolean interruptOnStop() {
            return false;
        }

        private NVH264Writer writer;

        @Override
        public void run() {
            // Buffers are allocated on each run and passed to dispatchVideoFrameOldImpl for every
            // frame.
            mTutkPktHeader = new byte[24];
            mTutkPktContent = new byte[TUTK_VIDEO_PKT_CONTENT_SIZE];
            int[] expected = new int[1];
            int[] actual1 = new int[1];
            int[] actual2 = new int[1];
            mTutkPktNum = new int[1];
            final String _thread = Thread.currentThread().getName() + "-video";
            p2pId = getCamera().p2pId;
            dbg.i(_thread, " Start", p2pId);

            lastFrameNo = -1;
            lastFrameQuality = -1;
            currentFrameQuality = 0;
            int ret = -1;
            // Event 3 comes from checkAvChannelAlive when the connection is not up; the thread
            // then returns without sending anything.
            if (!checkAvChannelAlive(_thread, p2pId, 3)) {
                return;
            }
            session = getCamera().sessionId;
            channel = getCamera().avchannel;
            dbg.i("video: " + p2pId, "session=" + session, "ch=" + channel);
            while (isPlayingVideo.get()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (channel >= 0) {
                // Type 511 start request, retried every 100 ms while it fails. Each time the count
                // passes 10, event 21 is dispatched and counting restarts without a pause. A
                // device that keeps refusing therefore gets event 21 about every 11 attempts,
                // roughly 1.1 s.
                int cmd = 511;
                int count = 0;
                byte[] vstream = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel);
                while (ret < 0 && running) {
                    if (count > 10) {
                        getCamera().dispatchEvent(p2pId, 21, null, ret);
                        count = 0;
                        continue;
                    }
                    sleep(_thread, 100);
                    ret = AVAPIs.avSendIOCtrl(channel, cmd, vstream);
                    count++;
                }
                // Only one 12-byte send is credited, however many attempts were made.
                getCamera().calculateBytesOut(12);
            }
            // Polls temperature only when the cached abilities set the temperature flag.
            // lastGetTempTime moves only when a poll is sent, so without the flag the check
            // repeats on every loop pass.
            if (mGetCurTempTask==null){
                mGetCurTempTask = new Runnable() {
                    @Override
                    public void run() {
                        DeviceAbilityInfoV3 deviceAbilityInfoV3 = getCamera().getCameraAbilities();
                        if (deviceAbilityInfoV3 != null && deviceAbilityInfoV3.isC_temperature_flag()) {
                            lastGetTempTime = System.currentTimeMillis();
                            getCamera().getTemp();
                        }
                    }
                };
            }
            while (running && !Thread.interrupted()) {
                // Clears the header so bytes from the previous frame cannot remain when the
                // library writes fewer.
                Arrays.fill(mTutkPktHeader, (byte) 0);
                ret = AVAPIs.avRecvFrameData2(channel, mTutkPktContent, TUTK_VIDEO_PKT_CONTENT_SIZE,
                    actual1, expected, mTutkPktHeader, 24, actual2, mTutkPktNum);
                // poll the temperature at most every 30 seconds while streaming
                if (System.currentTimeMillis() - lastGetTempTime > 30 * 1000) {
                    mGetCurTempTask.run();
                }
                // A positive result is the frame size in mTutkPktContent, and mTutkPktNum holds
                // the frame number.
                if (ret > 0) {
                    dispatchVideoFrameOldImpl(ret, mTutkPktHeader, mTutkPktContent, mTutkPktNum);
                } else {
                    // Errors that should end the stream send event 21 and end the loop.
                    if (checkVideoStreamError(_thread, ret)) {
                        break;
                    }
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            dbg.i(String.format("[%s] %s Exit", _thread, p2pId));

            // Sets isPlayingVideo while sending the stop request 767, then calls stop and
            // dispatches event 33024, so a start from a new run cannot cross this stop. This block
            // also runs when the loop ended on an error.
            if (channel >= 0) {
                isPlayingVideo.compareAndSet(false, true);
                int cmd = 767;
                byte[] vstream = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel);
                ret = AVAPIs.avSendIOCtrl(channel, cmd, vstream);
                getCamera().calculateBytesOut(12);
                stop();
                getCamera().dispatchEvent(p2pId, 33024, null);
                dbg.d("ioctrl-send: " + p2pId, session, channel, "IPCAM_STOP:767", ret);
                isPlayingVideo.compareAndSet(true, false);
            }
        }

        private long lastGetTempTime = 0;
        private Runnable mGetCurTempTask;

        /**
         * Returns true when the loop must end. -20012 means no frame yet and pauses 30 ms; only an
         * interruption of that pause ends the stream. -20013 and -20014, part or all of a frame
         * lost, are logged and skipped. -20015, -20016, -20017, -20010 and -20001 dispatch event
         * 21 with the code and end the stream. Other codes are only logged.
         */
        private boolean checkVideoStreamError(String _thread, int ret) {
            boolean breakFunc = false;
            if (ret == -20012) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    dbg.e(String.format("[%s] frame number[%d], %s, %s", _thread, mTutkPktNum[0], p2pId, e));
                    dbg.d("_thread=" + _thread + ",frame=" + mTutkPktNum[0] + ",number=" + p2pId);
                    e.printStackTrace();
                    getCamera().dispatchEvent(p2pId, 21, null, ret);
                    breakFunc = true;
                }
            } else if (ret == -20014) {
                if (DBG_VIDEO_STREAM_ERROR) {
                    dbg.w(_thread, p2pId, "The whole frame is lost during receiving ", ret);
                    dbg.d("kai check The whole frame is lost during receivingframeNo=" + mTutkPktNum[0]);
                }
            } else if (ret == -20013) {
                if (DBG_VIDEO_STREAM_ERROR) {
                    dbg.w(_thread, p2pId, "Some parts of a frame are lost during receiving,frameNo=" + mTutkPktNum[0], ret);
                    dbg.d("kai check Some parts of a frame are lost during receivin,frameNo=" + mTutkPktNum[0]);

                }
            } else if (ret == -20016
                || ret == -20015
                || ret == -20017) {
                dbg.e(_thread, p2pId, "This IOTC session is disconnected because remote site has no any response after a specified timeout expires.", ret);
                dbg.d("This IOTC session is disconnected because remote site has no any response after a specified timeout expires.");
                getCamera().dispatchEvent(p2pId, 21, null, ret);
                breakFunc = true;
            } else if (ret == -20010) {
                dbg.e(_thread, p2pId, "The IOTC session of specified AV channel is not valid", ret);
                dbg.d("The IOTC session of specified AV channel is not valid");
                getCamera().dispatchEvent(p2pId, 21, null, ret);
                breakFunc = true;
            } else if (ret == -20001) {
                dbg.e(_thread, p2pId, "The buffer to receive frame is too small to store one frame", ret);
                dbg.d("The buffer to receive frame is too small to store one frame");
                getCamera().dispatchEvent(p2pId, 21, null, ret);
                breakFunc = true;
            } else {
                dbg.e(String.format("[%s] %s, ret=%d ", _thread, p2pId, ret));
                dbg.d("_thread=" + _thread + ",number=" + p2pId + ",ret=" + ret);
            }
            return breakFunc;
        }

        private static final boolean ENABLE_PACKET_PARSER = false;
        private static final boolean ENABLE_PACKET_PARSER_SORT = false;
        private final boolean mNeedIFrm = true;
        /**
         * State for the parser path in dispatch: the frame number and timestamp of the current and
         * last accepted frame, and per-second byte and packet counts.
         */
        private int mFrmNum = 0;
        private int mLastFrmNum = -1;
        private int mFrmTs = 0;
        private int mLastFrmTs = -1;
        private boolean mNotIFrame = true;
        private int mExpFrmSize = 0;
        private long mCurrTimeMs = 0, mCurrTimeHeld = 0;
        private int mPktCount = 0, mBytesCount = 0;

        /**
         * Parser-based dispatch. Traffic is counted per second, with the window first anchored at
         * a time within 100 ms after a whole second. The parsed frame's quality and size come from
         * its FRAMEINFO header, and its payload starts 24 bytes into pHeader.
         */
        @Deprecated
        private void dispatch(int ret, byte[] header, byte[] content, int[] pktNum) {
            if (mCurrTimeHeld == 0) {
                mCurrTimeMs = System.currentTimeMillis();
                if (mCurrTimeMs % 1000 <= 100) {
                    mCurrTimeHeld = mCurrTimeMs;
                }
            }
            mCurrTimeMs = System.currentTimeMillis();
            if (mCurrTimeMs - mCurrTimeHeld >= 1000) {
                final Time t = new Time();
                t.set(mCurrTimeHeld);
                dbg.w("bytes=" + mBytesCount, "pkts=" + mPktCount, t.format2445());
                mCurrTimeHeld = mCurrTimeMs;
                mBytesCount = mPktCount = 0;
            }
            mBytesCount += ret;
            ++mPktCount;

            if (CParserUtils.ANC_SP_InputData(m_parse, content, ret) >= 0) {
                CParser.ANC_FRAME_INFO stFrameInfo = CParserUtils.ANC_SP_GetNextFrame(m_parse);
                if (stFrameInfo != null && stFrameInfo.nLength != 0 && stFrameInfo.nFrameLength != 0) {
                    mNotIFrame = (stFrameInfo.nSubType != 0);
                    mFrmNum = stFrameInfo.nRequence;
                    mFrmTs = stFrameInfo.nTimeStamp;
                    currentFrameQuality = CParser.FRAMEINFO_t.getReserve2(stFrameInfo.pHeader, 0);
                    mExpFrmSize = CParser.FRAMEINFO_t.getByteNum(stFrameInfo.pHeader, 0);

                    // A P-frame must follow the last accepted number. A P-frame with a new quality
                    // sets the size and rate, 1280x720 at 8 fps for quality 0 and 640x480 at 10
                    // fps otherwise, and is then dropped. lastFrameQuality changes only when a
                    // frame is accepted, so P-frames keep being dropped until the next I-frame.
                    if (mNotIFrame) {
                        if (mFrmNum != mLastFrmNum + 1) {
                            dbg.w(String.format("skip: last(%d)=>now(%d)", mLastFrmNum, mFrmNum));
                            return;
                        }
                        if (lastFrameQuality != currentFrameQuality) {
                            dbg.i("video-quality changed: last=" + lastFrameQuality, "currentFrameQuality=" + currentFrameQuality);
                            switch (currentFrameQuality) {
                                case 0:
                                    this.width = 1280;
                                    this.height = 720;
                                    this.fps = 8;
                                    break;
                                default:
                                    this.width = 640;
                                    this.height = 480;
                                    this.fps = 10;
                                    break;
                            }
                            return;
                        }
                    }
                    mLastFrmNum = mFrmNum;
                    mLastFrmTs = mFrmTs;

                    lastFrameQuality = currentFrameQuality;

                    byte[] data = new byte[stFrameInfo.nFrameLength];
                    System.arraycopy(stFrameInfo.pHeader, 24, data, 0, stFrameInfo.nFrameLength);
                    AVFrame frame = new AVFrame(mFrmNum, (byte) 0, stFrameInfo.pHeader, data, stFrameInfo.nFrameLength, lastFrameQuality);
                    if (frame.isKeyFrame()) {
                        dbg.d("video-got iframe: ", frame);
                    }
                    this.quality = currentFrameQuality;
                    this.bitrate = frame.videoBitRate;
                    this.getCamera().dispatchVideoFrame(p2pId, frame);
                }
            }
        }

        /**
         * Formats each byte as two lower-case hex digits and a space, so {0x0A, 0xFF} gives "0a ff
         * ". null gives an empty string.
         */
        public static String toHexString(final byte[] d) {
            StringBuffer ss = new StringBuffer();
            if (d != null) {
                for (int i = 0; i < d.length; ++i) {
                    String s = Integer.toHexString(d[i] & 0xFF);
                    if (s.length() == 1) {
                        s = "0" + s;
                    }
                    ss.append(s + " ");
                }
            }
            return ss.toString();
        }

        /**
         * Called for each received frame. P-frames pass only when their number is exactly one
         * above lastFrameNo and their quality matches. Both fields change only on accepted frames,
         * so after a gap every P-frame is dropped until an I-frame resets them. Example: with last
         * 100, frames 102 and 103 are dropped, I-frame 110 is kept and 111 passes.
         */
        private void dispatchVideoFrameOldImpl(int ret, byte[] header, byte[] content, int[] pktNum) {
            getCamera().calculateBytesIn(ret);
            boolean notIframe = !AVFrame.isKeyFrame(header);
            currentFrameQuality = AVFrame.getReserve2(header);
            GosMediaBox.DATA_HEAD mDATA_HEAD = new GosMediaBox.DATA_HEAD();
            // drop P-frames that do not follow the last frame or whose quality changed
            if (notIframe) {
                if (pktNum[0] - 1 != lastFrameNo) {
                    return;
                }
                if (lastFrameQuality != currentFrameQuality) {
                    dbg.w(getCamera().p2pId, "video-quality changed: last=" + lastFrameQuality, "currentFrameQuality=" + currentFrameQuality);
                    return;
                }
            }
            lastFrameNo = pktNum[0];
            lastFrameQuality = currentFrameQuality;
            // The content buffer is reused by the next read, so each frame gets its own copy.
            byte[] data = new byte[ret];
            System.arraycopy(content, 0, data, 0, ret);
            AVFrame frame = new AVFrame(pktNum[0], (byte) 0, header, data, ret, lastFrameQuality);
            this.quality = currentFrameQuality;
            this.bitrate = frame.videoBitRate;

            // Whether the frame is a key frame is passed to checkGMBRecording. The written header
            // uses the thread's fps field as the rate and type 0 for video.
            if (getCamera().checkGMBRecording(frame.isKeyFrame())) {
                mDATA_HEAD.iKeyFrame = frame.isKeyFrame() ? 1 : 0;
                mDATA_HEAD.iDataSize = ret;
                mDATA_HEAD.iDataType = 0;
                mDATA_HEAD.gs_frameRate_samplingRate = this.fps;
                mDATA_HEAD.lTime = (long) frame.timestamp & 0xffffffffL;
                mDATA_HEAD.gs_video_cap = frame.frmNo;
                mDATA_HEAD.gs_reserved = frame.reserve2;
                getCamera().writeGMBFrame(GosMediaBox.DATA_HEAD.toBytes(mDATA_HEAD), 28, data, ret);
            }
            getCamera().dispatchVideoFrame(p2pId, frame);
        }

        private FileOutputStream fileOutputStream;
    }

    /**
     * Reads ioctrl replies on the main channel and turns them into events. It lets
     * checkAvChannelAlive wait without limit, so it can be started before the connection exists.
     */
    private static class TutkCmdReceiver extends TutkThread {
        TutkCmdReceiver(TutkCamera camera) {
            super(camera);
        }

        @Override
        protected boolean checkAvChannelAliveAllowTimeout() {
            return true;
        }

        /**
         * Compares the session and channel this thread copied at start; the connecter replaces the
         * receiver when they differ after a reconnect.
         */
        public boolean isConnectionChanged(int session, int channel) {
            return (this.session != session || this.channel != channel);
        }

        /**
         * Parses the reply by type and dispatches it with the camera's p2pId in resp.uid. Unknown
         * types, 956 and 4097 are dispatched with a null body. Type 964 is dropped while push is
         * off, and type 990 goes only to onReTransport. Type 998 calls setTimeParam and is
         * dispatched with a null body. Types 970, 1285 and 1287 also replace the camera abilities.
         * data is the receiver's reused 1024-byte buffer.
         */
        private void dispatchResponseEvent(String uid, String _thread, int ioType, byte[] data, int dataLen) {
            dbg.i("ioctrl-receiver", uid, _thread, "ioctrl=" + ioType, "length=" + dataLen);
            AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp = null;
            switch (ioType) {
                case 789:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetRcdDurationResp.parse(data);
                    break;
                case 791:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetRcdDurationResp.parse(data);
                    break;
                case 801:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlResp.parse(data);
                    break;
                case 803:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlResp.parse(data);
                    break;
                case 805:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectResp.parse(data);
                    break;
                case 807:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectResp.parse(data);
                    break;
                case 817:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp.parse(data);
                    break;
                case 835:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetWifiResp.parse(data);
                    break;
                case 837:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetWifiResp.parse(data);
                    break;
                case 850:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSpeakerProcessResp.parse(data);
                    break;
                case 881:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeResp.parse(data);
                    break;
                case 883:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeResp.parse(data);
                    break;
                case 947:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetAlarmControlResp.parse(data);
                    break;
                case 949:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmControlResp.parse(data);
                    break;
                case 951:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetAlarmRingResp.parse(data);
                    break;
                case 953:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingResp.parse(data);
                    break;
                case 955:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingDataResp.parse(data);
                    break;
                case 956:
                case 4097:
                    break;
                case 958:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlPlayAlarmRingResp.parse(data);
                    break;
                case 961:
                    final AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq respAllParam = AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq.parse(data);
                    resp = respAllParam;
                    break;
                case 963:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetAndriodAlarmMsgResp.parse(data);
                    break;
                case 964:
                    dbg.d("kaikai IOTYPE_USER_IPCAM_SEND_ANDROID_MOTION_ALARM");
                    if (getCamera().mPushEnable.get() == false) {
                        return;
                    }
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSendAndriodAlarmMsg.parse(data);
                    break;
                case 966:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetDeviceAuthenticationInfoResp.parse(data);
                    break;
                case 968:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAuthenticationInfoResp.parse(data);
                    break;
                case 970:
                    dbg.i("### 能力集1: " + "IOTYPE_USER_IPCAM_GET_DEVICE_ABILITY_RESP");
                    final AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp respAbilities = AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp.parse(data);
                    dbg.w("video-size: src", getCamera().getVideoWidth(), getCamera().getVideoHeight());
                    // The video size is logged before and after the abilities are replaced.
                    getCamera().setCameraAbilities(new DeviceAbilityInfoV3(respAbilities));
                    dbg.w("video-size: abilities", respAbilities.resolution_flag, respAbilities.resolution_sub_flag, getCamera().mVideoWidthHD + "x" + getCamera().mVideoHeightHD, getCamera().mVideoWidthSD + "x" + getCamera().mVideoHeightSD);
                    resp = respAbilities;
                    break;
                case 972:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetMonthedEventListResp.parse(data);
                    break;
                case 974:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetDayEventListResp.parse(data);
                    break;
                case 976:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetRecordFileStartResp.parse(data);
                    break;
                case 978:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetRecordFileStopResp.parse(data);
                    break;
                case 980:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlLockRecordFileResp.parse(data);
                    break;
                case 982:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlDelRecordFileResp.parse(data);
                    break;
                case 984:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetManualRecordResp.parse(data);
                    break;
                case 986:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetStorageInfoResp.parse(data);
                    break;
                case 988:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlFormatStorageResp.parse(data);
                    break;
                case 990:
                    getCamera().onReTransport(AVIOCTRLDEFs.SMsgAVIoctrlFileRetransportResp.parse(data));
                    return;
                case 992:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetPirDetectResp.parse(data);
                    break;
                case 994:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetPirDetectResp.parse(data);
                    break;
                case 996:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetTimeParamResp.parse(data);
                    break;
                case 998:
                    final AVIOCTRLDEFs.SMsgAVIoctrlGetTimeParamResp paramResp = AVIOCTRLDEFs.SMsgAVIoctrlGetTimeParamResp.parse(data);
                    if (paramResp != null) getCamera().setTimeParam(paramResp);
                    break;
                case 1000:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetTemperatureAlarmParamResp.parse(data);
                    break;
                case 1002:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetTemperatureAlarmParamResp.parse(data);
                    break;
                case 1004:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetLightResp.parseContent(data);
                    break;
                case 1006:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetLightResp.parseContent(data);
                    break;
                case 1008:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetAudioAlarmResp.parseContent(data);
                    break;
                case 1012:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetLightTimeResp.parseContent(data);
                    break;
                case 1014:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetLightTimeResp.parseContent(data);
                    break;
                case 1016:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlResetResp.parseContent(data);
                    break;
                case 1137:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetbatteryResp.parse(data);
                    break;
                case 1139:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlSetbatteryAlarmResp.parse(data);
                    break;
                case 1141:
                    resp = AVIOCTRLDEFs.SMsgAVIoctrlGetbatteryAlarmResp.parse(data);
                    break;
                case 1285:
                    dbg.i("### 能力集2: " + "IOTYPE_USER_IPCAM_GET_DEVICE_ABILITY1_RESP");
                    AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV2 respAbilitiesV2 = AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV2.parse(data);
                    resp = respAbilitiesV2;
                    getCamera().setCameraAbilities(new DeviceAbilityInfoV3(respAbilitiesV2));
                    break;
                case 1287:
                    dbg.i("### 能力集3: " + "IOTYPE_USER_IPCAM_GET_DEVICE_ABILITY1_RESP");
                    AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3 respAbilitiesV3 = AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3.parse(data);
                    resp = respAbilitiesV3;
                    getCamera().setCameraAbilities(new DeviceAbilityInfoV3(respAbilitiesV3));
                    break;
                default:
                    dbg.e("miss!!!", uid, _thread, "ioctrl=" + ioType, "length="+dataLen);
                    break;
            }
            if (resp != null) {
                resp.uid = getCamera().p2pId;
            }
            getCamera().dispatchEvent(uid, ioType, resp);
        }

        private void handleIOCtrlError(int ret) {
            switch (ret) {
                default:
                    break;
            }
        }

        @Override
        protected boolean interruptOnStop() {
            return false;
        }

        /**
         * Loops on avRecvIOCtrl with a 5000 ms timeout, on the channel copied at start. It pauses
         * 800 ms after a reply or an empty read and 1000 ms after an error, so it handles at most
         * about one reply per 0.8 s. An interruption during the pause is logged, and the loop goes
         * on while running holds.
         */
        @Override
        public void run() {
            final String _thread = Thread.currentThread() + "-recv";
            final String p2pId = getCamera().p2pId;
            if (!checkAvChannelAlive(_thread, p2pId, 23)) {
                dbg.e(p2pId, _thread, "fail to run...");
                return;
            }
            session = getCamera().sessionId;
            channel = getCamera().avchannel;
            int timeout = 5000;
            final int[] pnIOCtrlType = new int[1];
            final byte[] abIOCtrlData = new byte[1024];

            while (running && !Thread.interrupted()) {
                long nTimeSleeping;
                final int ret = AVAPIs.avRecvIOCtrl(channel, pnIOCtrlType, abIOCtrlData, abIOCtrlData.length, timeout);
                try {
                    if (ret > 0) {
                        getCamera().calculateBytesIn(ret);
                        dispatchResponseEvent(p2pId, _thread, pnIOCtrlType[0], abIOCtrlData, ret);
                        nTimeSleeping = 800;
                    } else if (ret == 0) {
                        nTimeSleeping = 800;
                    } else {
                        // No error code has its own handling; an error only leads to the 1000 ms
                        // pause before the next read.
                        handleIOCtrlError(ret);
                        nTimeSleeping = 1000;
                    }
                    pnIOCtrlType[0] = -1;
                    Thread.sleep(nTimeSleeping);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    dbg.e(p2pId, _thread, e);
                }
            }
        }
    }

    /**
     * Downloads one recorded file on its own AV channel. Each packet carries a 28-byte header and
     * is written at its offset in a RandomAccessFile. Missing packet numbers are tracked and then
     * requested in rounds of retransmission.
     */
    private static class TutkDownloader extends TutkThread {
        /**
         * CAN_RETRANS_TIMES limits the rounds, and DOWNLOAD_TIME_OUT is the silence in ms that
         * ends a round's receive. TUTK_FILEPKT_CONTENT_SIZE is the largest accepted payload.
         * WAIT_RETRANS_TIME is the wait for a retransmission request to be accepted, and also the
         * silence that pauses the first pass for resume. RETRANS_PACKAGES_BUFFER_SIZE caps packet
         * numbers per request.
         */
        private static final int CAN_RETRANS_TIMES = 30;
        private static final int DOWNLOAD_TIME_OUT = 3000;
        private static final int TUTK_FILEPKT_CONTENT_SIZE = 10240;
        private static final int
            WAIT_RETRANS_TIME = 10000;
        private static final int
            RETRANS_PACKAGES_BUFFER_SIZE = 100;
        /**
         * mCurrentNum and mCount seed run with the highest packet already written and the bytes
         * already written. restartdownload sets them and stopAndStopDownload clears them.
         */
        public int mCurrentNum;
        private String fileName;
        /**
         * True from a retransmission request until onReTransport or a timeout clears it.
         */
        private AtomicBoolean mWaitRetransport;
        private File mSaveFile;
        private RandomAccessFile mAccessFile;
        private int hasReTransTimes;
        public int mCount;
        /**
         * Set once the file is complete; stopAndStopDownload then keeps the file and sends no
         * event 28.
         */
        private boolean hasDownloaded;
        private String p2pId;
        public List<Integer> mLastLostPackets;
        /**
         * Guards stopAndStopDownload so its cleanup and event 28 happen at most once per run.
         */
        private boolean mHasSentDownloadFailed = false;
        public boolean isTCPDownload;


        public TutkDownloader(TutkCamera camera) {
            super(camera);
            // Takes the connecter's session at this time; run reads it again.
            session = getCamera().sessionId;
            channel = -1;
        }

        /**
         * A download starts only when the thread is idle and no save file is pending. The data is
         * written to savePath plus "bak" until it is complete; a resumed download passes the
         * partial "bak" file itself, which is continued.
         */
        public boolean download(String savePath, String fileName) {
            boolean ret = false;
            if (!running && mSaveFile == null) {
                this.fileName = fileName;
                // Example: /x/clip.mp4 is saved as /x/clip.mp4bak, and a path already ending in
                // bak is used as it is.
                mSaveFile = new File(savePath.endsWith("bak") ? savePath : savePath + "bak");
                start();

                ret = true;
            }
            return ret;
        }

        /**
         * This can run only once per run(), because mHasSentDownloadFailed is reset only in run().
         * It deletes a partial file and sends event 28 with its path, unless the download has
         * completed.
         */
        public void stopAndStopDownload() {
            if (mHasSentDownloadFailed) {
                return;
            }
            String path = null;
            // The thread is told to stop before the file is closed, and the file is closed before
            // a partial copy is deleted.
            this.stop();
            synchronized (this) {
                try {
                    // Clears the resume seeds, so the next plain download lists every packet from
                    // 1 as missing.
                    mCount = 0;
                    mCurrentNum = 0;
                    releaseAccessFile();
                    if (mSaveFile != null) {
                        path = mSaveFile.getAbsolutePath();
                        if (!hasDownloaded) {
                            mSaveFile.delete();
                        }
                        mSaveFile = null;
                        running = false;
                    }
                    if (getCamera() != null) {
                        getCamera().getRecordFileStop();
                    }
                    AVAPIs.avClientStop(channel);
                    channel = -1;
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
            mHasSentDownloadFailed = true;
            if (!hasDownloaded) {
                getCamera().dispatchEvent(p2pId, 28, null, path);
            }
        }

        /**
         * Pauses a stalled download so it can be resumed. The partial file is kept, the channel
         * closed, and event 29 sent with a RestartDownloadInfo of curNum, count, the path ending
         * in bak and the name without it, so clip.mp4bak is reported as clip.mp4. mSaveFile is
         * cleared, so download accepts a new call, and no event 28 is sent.
         */
        public void stopDownloadChannel(int curNum, int count) {

            synchronized (this) {
                this.stop();
                releaseAccessFile();
                if (getCamera() != null) {
                    getCamera().getRecordFileStop();
                }
                AVAPIs.avClientStop(channel);
                channel = -1;
                String path = mSaveFile.getAbsolutePath();
                String name = mSaveFile.getName();
                mSaveFile = null;
                if (getCamera() != null) {
                    if (name.endsWith("bak")) {
                        name = name.substring(0, name.length() - "bak".length());
                    }
                    getCamera().dispatchEvent(p2pId, 29, null,
                        new RestartDownloadInfo(curNum, count, path, name));
                }
            }
        }

        /**
         * Closes and forgets the file handle; the file itself stays on disk.
         */
        private void releaseAccessFile() {
            if (mAccessFile != null) {
                try {
                    mAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mAccessFile = null;
            }
        }

        public boolean isDownloading() {
            return running;
        }

        @Override
        protected boolean interruptOnStop() {
            return false;
        }

        /**
         * Called from TutkCamera.onReTransport when the device accepts a request. It flips the
         * wait flag only from true to false.
         */
        public void onReTransport() {
            if (mWaitRetransport != null) {
                mWaitRetransport.compareAndSet(true, false);
            }
        }

        public boolean isHasDownloaded() {
            return hasDownloaded;
        }

        @Override
        public void run() {
            // Per-run state is reset first, including the once-only guard of stopAndStopDownload.
            hasDownloaded = false;
            hasReTransTimes = 0;
            mHasSentDownloadFailed = false;
            final String _thread = Thread.currentThread().getName() + "-download";
            p2pId = getCamera().p2pId;
            dbg.i(_thread, " Start", p2pId);
            dbg.d(_thread + "start" + p2pId);
            session = getCamera().sessionId;
            String p2pUser = IpCamera.getStringNotNull(getCamera().p2pUser);
            String p2pPasswd = IpCamera.getStringNotNull(getCamera().p2pPasswd);
            // When no channel opens, event 28 is sent with the save path, and stopAndStopDownload
            // cleans up.
            if (!createDownloadChannel(p2pId, p2pUser, p2pPasswd)) {
                if (mSaveFile != null) {
                    getCamera().dispatchEvent(p2pId, 28, null, mSaveFile.getAbsolutePath());
                }
                stopAndStopDownload();
                return;
            }
            int[] nActualFrameSize = new int[1];
            int[] nExpectedFrameNumber = new int[1];
            int[] nOutFrmSize = new int[1];
            int[] nOutFrmNum = new int[1];
            byte[] mTutkPktContent = new byte[TUTK_FILEPKT_CONTENT_SIZE];
            byte[] mTutkPktHeader = new byte[FilePktHeader.SIZEOF_FILEPKTHEADER];
            FilePktHeader header = new FilePktHeader(mTutkPktHeader);
            if (mSaveFile == null) {
                dbg.d("kai test stopDownload saveFile error");
                stopAndStopDownload();
            }
            if (mSaveFile != null && mSaveFile.getParentFile() == null) {
                mSaveFile.mkdir();
            }
            try {
                if (mSaveFile != null) {
                    if (!mSaveFile.exists()) {
                        mSaveFile.createNewFile();
                    }
                }
                // Opening in rw mode keeps the existing contents, so a resumed partial file keeps
                // its bytes.
                mAccessFile = new RandomAccessFile(mSaveFile, "rw");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mAccessFile != null) {
                // needSetLength makes the first valid packet fix the file length and the total
                // packet count. count and currentNum start from the resume seeds and carry over
                // between packets.
                boolean needSetLength = true;
                int total_num = 0;
                int file_length = 0;
                int count = mCount;
                int currentNum = mCurrentNum;
                int progress = 0;
                long timeOut = 0;
                // Packet numbers still missing; packets are numbered from 1 to total_packet_num.
                Set<Integer> hasNoReceivePackets = new HashSet<Integer>();
                while (running && !Thread.interrupted()) {
                    int ret = AVAPIs.avRecvFrameData2(channel, mTutkPktContent, TUTK_FILEPKT_CONTENT_SIZE,
                        nActualFrameSize, nExpectedFrameNumber,
                        mTutkPktHeader, FilePktHeader.SIZEOF_FILEPKTHEADER, nOutFrmSize, nOutFrmNum);
                    if (ret > 0) {
                        // Any received packet clears the silence timer.
                        timeOut = 0;
                        header.reset(mTutkPktHeader);
                        dbg.d("headerInfo=" + header);
                        // Rejects packets whose length is negative or larger than the buffer, or
                        // whose range goes past the file length. The sum is taken as long, so an
                        // offset near 2^31 plus a length cannot wrap to a small value.
                        if (!isPacketInBounds(header)) {
                            dbg.w("downloader: invalid packet header", header);
                            continue;
                        }

                        file_length = header.total_file_length;
                        if (needSetLength) {
                            try {
                                mAccessFile.setLength(header.total_file_length);
                            } catch (IOException e) {
                                e.printStackTrace();

                            }
                            needSetLength = false;

                            total_num = header.total_packet_num;
                            // Filled only once, with every number after currentNum up to the
                            // total. Example: a resume at 40 of 100 lists 41 to 100.
                            if (hasNoReceivePackets.size() == 0) {
                                for (int i = currentNum + 1; i < total_num + 1; i++) {
                                    hasNoReceivePackets.add(i);
                                }
                            }
                        }
                        //根据包号和偏移量来进行写入
                        if (header.curr_packet_no <= currentNum) {
                            if(isTCPDownload){
                                getCamera().hasReceivePacNum(currentNum);
                            }
                            continue;
                        }
                        // Only a packet above currentNum gets here. currentNum is the highest
                        // number written, not a count, so an out-of-order packet at or below it
                        // was skipped above and stays in the missing set for retransmission. In
                        // TCP mode, that skipped case re-acknowledges the highest number.
                        currentNum = header.curr_packet_no;
                        // Copies exactly the packet length out of the reused buffer.
                        byte[] toWriteOut = new byte[header.curr_packet_length];
                        System.arraycopy(mTutkPktContent, 0, toWriteOut, 0, header.curr_packet_length);
                        try {
                            count = writeFile(header, count, toWriteOut);
                            hasNoReceivePackets.remove(currentNum);
                            if(isTCPDownload){
                                getCamera().hasReceivePacNum(currentNum);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        progress = updatePorgress(file_length, count, progress);
                        // The download is complete when progress reaches 100 or nothing is
                        // missing. The file is then renamed, event 27 sent, and cleanup runs
                        // without event 28.
                        if (progress == 100 || hasNoReceivePackets.size() == 0) {
                            hasDownloaded = true;
                            finishDownloadedFile();
                            stopAndStopDownload();
                            return;
                        } else {
                            // After the last packet number, the loop falls through to the break
                            // and on to the retransmission phase.
                            if (header.total_packet_num != header.curr_packet_no) {
                                continue;
                            }
                        }
                    } else if (ret == -20012) {
                        // -20012 means no data yet, and the first one starts the timer. After 10 s
                        // without data, stopDownloadChannel pauses the download and offers a
                        // resume with the current number and count.
                        if (timeOut == 0) {
                            timeOut = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - timeOut >= WAIT_RETRANS_TIME) {
                            stopDownloadChannel(currentNum, count);
                            return;
                        }
                        dbg.w("downloader: ret=", ret, "sid=", session, "ch=", channel);
                        continue;
                    } else if (ret == -20015 || ret == -20016) {
                        // A remote close or a remote timeout ends the first pass and moves on to
                        // retransmission.
                        dbg.d("kai test stopDownload ret = AV_ER_SESSION_CLOSE_BY_REMOTE||AV_ER_REMOTE_TIMEOUT_DISCONNECT");
                    } else {
                        // Other negative results only start the timer; the 10 s check is made in
                        // the -20012 branch.
                        if (timeOut == 0) {
                            timeOut = System.currentTimeMillis();
                        }
                        continue;
                    }

                    break;
                }
                // When no valid packet set the totals or no packet was written, the download ends
                // through stopAndStopDownload with event 28.
                if (total_num == 0 || currentNum == 0) {
                    dbg.d("kai test stopDownload 包全丢了");
                    stopAndStopDownload();
                    return;
                }
                // request the missing packets until none is left or retransmission gives up
                while (hasNoReceivePackets.size() > 0 && running && !Thread.interrupted()) {

                    // Each round asks for up to 100 missing packets. A return of -1 means either
                    // the download finished or it gave up after more than CAN_RETRANS_TIMES (30)
                    // rounds.
                    count = doReTransport(mTutkPktContent, nExpectedFrameNumber, nActualFrameSize,
                        nOutFrmSize, nOutFrmNum, mTutkPktHeader, header, count, file_length, progress, hasNoReceivePackets);
                    // doReTransport returns the updated byte count for the next round. It returns
                    // 0 after the acceptance wait timed out and the download was stopped.
                    if (count == -1) {
                        break;
                    }
                }
                // hasDownloaded set by doReTransport means the file is complete. It is renamed and
                // event 27 sent before the end-of-retransmission request and cleanup.
                if (hasDownloaded) {
                    finishDownloadedFile();
                }
                getCamera().getReTransport(false, null);
                stopAndStopDownload();
            } else {
                dbg.i("create file fail");
                stopAndStopDownload();
            }
        }

        /**
         * True only when the timer is armed and more than 3000 ms have passed.
         */
        private boolean isTimeout(long timeOut) {
            boolean ret = false;
            if (timeOut != 0 && System.currentTimeMillis() - timeOut > DOWNLOAD_TIME_OUT) {
                ret = true;
                dbg.d("传输超时," + (System.currentTimeMillis() - timeOut));
            }
            return ret;
        }

        private boolean isPacketInBounds(FilePktHeader header) {
            return header.total_file_length >= 0
                && header.curr_packet_length >= 0
                && header.curr_packet_length <= TUTK_FILEPKT_CONTENT_SIZE
                && header.curr_packet_offset >= 0
                && (long) header.curr_packet_offset + header.curr_packet_length <= header.total_file_length;
        }

        /**
         * Seeks to the packet's own offset, so packets arriving in any order land in place; count
         * grows by the packet length.
         */
        private int writeFile(FilePktHeader header, int count, byte[] toWriteOut) throws IOException {
            if (mAccessFile != null) {
                mAccessFile.seek(header.curr_packet_offset);
                mAccessFile.write(toWriteOut);
                count += header.curr_packet_length;
            }
            return count;
        }

        /**
         * One retransmission round. hasReTransTimes starts at 0 and a round is allowed while it is
         * at most 30, so 31 rounds run. The 32nd call stops the download and returns -1.
         */
        private int doReTransport(byte[] mTutkPktContent, int[] nExpectedFrameNumber, int[] nActualFrameSize,
                                  int[] nOutFrmSize, int[] nOutFrmNum, byte[] mTutkPktHeader, FilePktHeader header, int count, int file_length, int progress, Set<Integer> hasNoReceivePackets) {
            dbg.d("第" + hasReTransTimes + "次重传");
            if (hasReTransTimes <= CAN_RETRANS_TIMES) {
                hasReTransTimes++;
            } else {
                stopAndStopDownload();
                return -1;
            }
            long timeOut = 0;
            int waitReTransTimes = WAIT_RETRANS_TIME;
            // Only the first RETRANS_PACKAGES_BUFFER_SIZE entries, in set iteration order, go into
            // one request. The remaining entries wait for the next round.
            List<Integer> list = hasNoReceivePackets.size() > RETRANS_PACKAGES_BUFFER_SIZE ? new ArrayList<Integer>(RETRANS_PACKAGES_BUFFER_SIZE) : new ArrayList<Integer>(hasNoReceivePackets.size());
            Iterator<Integer> it = hasNoReceivePackets.iterator();
            for (int i = 0; it.hasNext() && i < RETRANS_PACKAGES_BUFFER_SIZE; i++) {
                Integer next = it.next();
                list.add(next);
            }
            getCamera().getReTransport(true, list);
            dbg.d("启动重传");
            // Arms the wait flag, creating it on first use. It then waits in 20 ms steps, up to
            // 10000 ms, for onReTransport to clear it; on timeout the download is stopped and 0
            // returned.
            if (mWaitRetransport == null) {
                mWaitRetransport = new AtomicBoolean(true);
            } else {
                mWaitRetransport.compareAndSet(false, true);

            }
            // wait for the device to acknowledge the retransmission request
            while (mWaitRetransport.get() && running && !Thread.interrupted()) {
                try {
                    if (waitReTransTimes > 0) {
                        dbg.d("接收命令延时：" + waitReTransTimes);
                        Thread.sleep(20);
                        waitReTransTimes -= 20;
                    } else {
                        stopAndStopDownload();
                        return 0;
                    }

                } catch (InterruptedException e) {
                    // After an interruption, the download is stopped before the wait loop checks
                    // running again.
                    stopAndStopDownload();

                    e.printStackTrace();
                }
            }

            dbg.d("开始重传");
            // Receives until 3000 ms pass without data after a failed read. Each valid packet is
            // written and removed from the missing set, whether or not it was in this round's
            // list. Returns -1 when the file is complete, otherwise the byte count for the next
            // round.
            while (running && !Thread.interrupted()) {
                int ret = AVAPIs.avRecvFrameData2(channel, mTutkPktContent, TUTK_FILEPKT_CONTENT_SIZE,
                    nActualFrameSize, nExpectedFrameNumber,
                    mTutkPktHeader, FilePktHeader.SIZEOF_FILEPKTHEADER, nOutFrmSize, nOutFrmNum);
                if (ret < 0 && isTimeout(timeOut)) {
                    break;
                }
                if (ret > 0) {
                    timeOut = 0;
                    header.reset(mTutkPktHeader);
                    dbg.i("headerInfo:", header);
                    if (!isPacketInBounds(header)) {
                        dbg.w("downloader: invalid packet header", header);
                        continue;
                    }
                    byte[] toWriteOut = new byte[header.curr_packet_length];
                    System.arraycopy(mTutkPktContent, 0, toWriteOut, 0, header.curr_packet_length);
                    try {
                        count = writeFile(header, count, toWriteOut);
                        hasNoReceivePackets.remove(header.curr_packet_no);
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }
                    dbg.d("重新接收:" + header.curr_packet_no + ",count:" + count + ",curr length:" + header.curr_packet_length);
                    progress = updatePorgress(file_length, count, progress);
                    if (progress == 100 || hasNoReceivePackets.size() == 0) {
                        hasDownloaded = true;
                        return -1;
                    }
                    continue;

                }
                if (timeOut == 0) {
                    timeOut = System.currentTimeMillis();
                }
            }
            return count;
        }

        /** Renames the file from its "bak" suffix to its final name and reports completion (27). */
        private void finishDownloadedFile() {
            if (mSaveFile != null) {
                String path = mSaveFile.getAbsolutePath();
                // Strips the last three characters. download always adds the bak suffix, so this
                // yields the name without it.
                File file = new File(path.substring(0, path.length() - "bak".length()));
                mSaveFile.renameTo(file);
            }
            getCamera().dispatchEvent(p2pId, 27, null, 100);
        }

        /**
         * Percentage of file_length written, by float division, reported as event 26 only when it
         * rises. Example: 5120 of 10240 bytes gives 50. Returns the previous value when either
         * count or length is 0.
         */
        private int updatePorgress(int file_length, int count, int progress) {
            int currProgress = 0;
            if (count != 0 && file_length != 0) {
                currProgress = (int) (((float) count / file_length) * 100);
                if (progress < currProgress) {
                    progress = currProgress;
                    getCamera().dispatchEvent(p2pId, 26, null, progress);
                }
            }
            return progress;
        }

        /**
         * Opens the download AV channel on the current session, with index
         * DEFAULT_DOWNLOAD_CHANNEL and resend value 1. retry starts at 1 and rises after each
         * failure, so at most 9 attempts are made, 10 ms apart. An exception clears running and
         * fails.
         */
        private boolean createDownloadChannel(String p2pId, String p2pUser, String p2pPasswd) {
            int[] outServiceType = new int[1];
            int[] resend = {1};
            int retry = 1;
            int timeout = 20;

            while (running && channel < 0 && !Thread.interrupted()) {
                if (retry >= 10) {
                    return false;
                }
                try {
                    channel = AVAPIs.avClientStart2(session, p2pUser, p2pPasswd, timeout, outServiceType, DEFAULT_DOWNLOAD_CHANNEL, resend);
                    dbg.d(p2pId, "sid=" + session, "ch=" + channel, "srvType=" + outServiceType[0],
                            "nResend="+resend[0]);
                    if (channel < 0) {
                        retry++;
                        sleepLittle();
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dbg.e(p2pId, "sid=" + session, "ch=" + channel, e);
                    running = false;
                }
            }

            return running && channel >= 0;
        }

        /**
         * Header of a file packet: 28 bytes, seven little-endian ints. They are the total packets
         * at offset 0, packet number at 4, file length at 8, packet length at 12, packet offset at
         * 16, and two reserved ints at 20 and 24.
         */
        @SuppressWarnings("unused")
        private static class FilePktHeader {
            public static final int SIZEOF_FILEPKTHEADER = 28;
            int total_packet_num;
            int curr_packet_no;
            int total_file_length;
            int curr_packet_length;
            int curr_packet_offset;
            int[] reserved = null;

            FilePktHeader(byte[] data) {
                reserved = new int[2];
                reset(data);
            }

            /**
             * Re-reads every field from the buffer, so one object serves all packets.
             */
            public void reset(byte[] data) {
                total_packet_num = Packet.byteArrayToInt_Little(data, 0);
                curr_packet_no = Packet.byteArrayToInt_Little(data, 4);
                total_file_length = Packet.byteArrayToInt_Little(data, 8);
                curr_packet_length = Packet.byteArrayToInt_Little(data, 12);
                curr_packet_offset = Packet.byteArrayToInt_Little(data, 16);

                reserved[0] = Packet.byteArrayToInt_Little(data, 20);
                reserved[1] = Packet.byteArrayToInt_Little(data, 24);
            }

            @Override
            public String toString() {
                return String.format("total_packet_num:%s curr_packet_no:%s total_file_length:%s " +
                    "curr_packet_length:%s curr_packet_offset:%s isLast:%s",
                    total_packet_num, curr_packet_no, total_file_length,
                    curr_packet_length, curr_packet_offset, total_packet_num == curr_packet_no);
            }
        }
    }

    /**
     * Connection thread. It builds the session and AV channel, starts the reply receiver, and
     * sends one queued request per pass. On an idle pass it checks the session; when that check or
     * a send shows the link is gone, both are freed and the next pass reconnects.
     */
    private static class TutkConnecter extends TutkThread {
        /**
         * isConnected is true while connected. mConnectState holds the last state dispatched,
         * starting at 32771.
         */
        private final AtomicBoolean isConnected = new AtomicBoolean(false);
        private final AtomicInteger mConnectState = new AtomicInteger(32771);
        private int connectedMode = -1;
        private TutkCmdReceiver mReceiver;
        private String mSessionInfo;
        /**
         * Retry count and delay multiplier for createSession, both reset to 1 at each call.
         */
        private int mRetryCounter = 1, mRetryDelayed = 0;
        /**
         * Concurrent queue of pending requests, filled by send from any thread and drained by run.
         */
        private final ConcurrentLinkedDeque<TutkPacket> mSendList = new ConcurrentLinkedDeque<TutkPacket>();

        TutkConnecter(TutkCamera camera) {
            super(camera);
        }

        /**
         * Sets the state to -32769 without dispatching an event.
         */
        public void setDisconnectedState(String p2pId) {
            mConnectState.set(-32769);
        }

        public int getConnectionMode() {
            return connectedMode;
        }

        public boolean isConnected() {
            return isConnected.get();
        }

        public int getConnectionState() {
            return mConnectState.get();
        }

        /**
         * The state value is also the event code dispatched to listeners.
         */
        private void updateConnectionState(final String p2pId, int state) {
            mConnectState.set(state);
            if (getCamera() != null) {
                getCamera().dispatchEvent(p2pId, state, null);
            }
        }

        /**
         * Codes -24, -23, -22, -19 and -16 are not retried; any other failure is.
         */
        private boolean checkIfRecreateSession(String p2pId, int sessionErrorCode) {
            switch (sessionErrorCode) {
                case -24:
                case -23:
                case -22:
                case -19:
                case -16:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Connects by UID until a session exists, writing each result to camera.sessionId. A
         * retried failure dispatches 32771, waits 1000 × multiplier + 3000 ms, and dispatches
         * 32770. The multiplier goes 1, 3, 9, 27, giving waits of 4, 6, 12 and 30 s. After ten
         * failures it stops growing, and each further failure dispatches 33024. Success dispatches
         * 32772 and records the mode through checkSession. The loop ends at once when session is
         * already non-negative.
         */
        private boolean createSession(String p2pId) {
            mRetryCounter = mRetryDelayed = 1;
            while (running && session < 0 && !Thread.interrupted()) {
                sleepLittle();

                try {
                    int localSN = IOTCAPIs.IOTC_Get_SessionID();
                    dbg.i(p2pId, "IOTC_Get_SessionID=" + localSN);
                    if (DBG_TUTK_SESSION) {
                        dbg.d(p2pId, "sid=" + localSN, "ch=" + channel, "IOTC_Get_SessionID=" + localSN);
                    }
                    session = IOTCAPIs.IOTC_Connect_ByUID_Parallel(p2pId, localSN);
                    if (DBG_TUTK_SESSION) {
                        dbg.d(p2pId, "sid=" + session, "ch=" + channel, "IOTC_Connect_ByUID_Parallel=" + session);
                    }
                    getCamera().sessionId = session;
                    if (session < 0) {
                        if (checkIfRecreateSession(p2pId, session)) {
                            updateConnectionState(p2pId, 32771);
                            dbg.i("IOTC_CreateSeesion_sleep:" + (1000 * mRetryDelayed + 3000));
                            Thread.sleep(1000 * mRetryDelayed + 3000);
                            updateConnectionState(p2pId, 32770);

                        } else {
                            // An error that is not retried marks the camera disconnected and stops
                            // the connecter.
                            updateConnectionState(getCamera().p2pId, -32769);
                            dbg.w("checkIfReconnect -> IOTYPE_P2P_DISCONNECTED");
                            isConnected.set(false);
                            running = false;
                        }

                        if (mRetryCounter > 10) {
                            dbg.d("createSession重试超时");
                            getCamera().dispatchEvent(p2pId, 33024, null);
                        } else {
                            mRetryDelayed *= 3;
                            mRetryCounter++;

                        }

                    } else {
                        updateConnectionState(p2pId, 32772);
                        checkSession(p2pId);
                        break;
                    }
                } catch (InterruptedException e) {
                    // An interruption is logged, and the loop tries again while running holds.
                    e.printStackTrace();
                    dbg.e(p2pId, "sid=" + session, "ch=" + channel, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    dbg.e(p2pId, "sid=" + session, "ch=" + channel, e);
                    running = false;
                }
            }
            return running && session >= 0;
        }

        /**
         * Opens the main AV channel. Each failure dispatches 32774, waits retry seconds, then
         * dispatches 32773. retry goes 1, 2, 4, 8, 16 and stays at 16, and each failure from then
         * on also dispatches 33024. Success dispatches 32775. The loop ends at once when channel
         * is already non-negative. resend here is -1, where downloads use 1.
         */
        private boolean createAvChannel(String p2pId, String p2pUser, String p2pPasswd) {
            int[] outServiceType = new int[1];
            int[] resend = {-1};
            int retry = 1;
            int timeout = 20;

            while (running && channel < 0 && !Thread.interrupted()) {
                sleepLittle();
                try {
                    channel = AVAPIs.avClientStart2(session, p2pUser, p2pPasswd, timeout, outServiceType,
                        DEFAULT_AV_CHANNEL, resend);
                    if (DBG_TUTK_CHANNEL) {
                        dbg.d(p2pId, "sid=" + session, "ch=" + channel, "avClientStart2=" + channel, "srvType=" + outServiceType[0]
                                , "resend="+resend[0]);
                    }
                    getCamera().avchannel = channel;
                    if (channel < 0) {
                        updateConnectionState(p2pId, 32774);
                        Thread.sleep(retry * 1000);
                        updateConnectionState(p2pId, 32773);
                        if (retry <= 8) {
                            retry *= 2;
                        } else {
                            dbg.d("createAvChannel重试超时");
                            getCamera().dispatchEvent(p2pId, 33024, null);
                        }
                    } else {
                        updateConnectionState(p2pId, 32775);
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    dbg.e(p2pId, "sid=" + session, "ch=" + channel, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    dbg.e(p2pId, "sid=" + session, "ch=" + channel, e);
                    running = false;
                }
            }
            return running && channel >= 0;
        }

        /**
         * Asks the library about the session. On success with a remote address starting with a
         * digit, it stores the mode and builds mSessionInfo, with the mode indexing P2P, RLY or
         * LAN. A failure dispatches event 29 and returns false, which makes run free both session
         * and channel.
         */
        public boolean checkSession(String p2pId) {
            boolean b = true;
            final St_SInfo stInfo = new St_SInfo();
            int ret = IOTCAPIs.IOTC_Session_Check(session, stInfo);
            String[] mode = {"P2P", "RLY", "LAN"};
            if (ret == 0) {
                if (stInfo.RemoteIP[0] >= '0' && stInfo.RemoteIP[0] <= '9') {
                    String info = "remote=" + new String(stInfo.RemoteIP).trim()
                        + ", port=" + stInfo.RemotePort
                        + ", mode=" + mode[stInfo.Mode]
                        + ", NAT=" + (int) stInfo.NatType
                        + ", IOTCVersion=" + Integer.toHexString(stInfo.IOTCVersion);
                    connectedMode = stInfo.Mode;
                    mSessionInfo = info;
                }
            } else {
                dbg.i("checkSession-> ret = " + ret);
                getCamera().dispatchEvent(p2pId, 29, null);
                b = false;
            }
            return b;
        }

        /**
         * Sends type 255 with two zero bytes, logged as INNER_SND_DATA_DELAY, and credits it as 6
         * bytes.
         */
        private void sendDataDelay(String p2pId) {
            byte[] delay = new byte[2];

            int ret = AVAPIs.avSendIOCtrl(channel, 255, delay);
            getCamera().calculateBytesOut(6);
            dbg.d("ioctrl-send: " + p2pId, session, channel, "INNER_SND_DATA_DELAY:255", ret, delay[0], delay[1]);
        }

        /**
         * Sends a PTZ command at speed 1 straight on the channel, outside the queue.
         */
        private void checkPtz(String p2pId, int prev) {
            final byte[] cmd = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) prev, (byte) 1);
            int ret = AVAPIs.avSendIOCtrl(channel, 4097, cmd);
            getCamera().calculateBytesOut(12);
            dbg.d("ioctrl-send: " + p2pId, session, channel, "ptz:4097", ret);
        }

        private void getCameraInfo(String p2pId, int prev) {
            final byte[] cmd = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) prev, (byte) 1);
            int ret = AVAPIs.avSendIOCtrl(channel, 4097, cmd);
            getCamera().calculateBytesOut(12);
            dbg.d("ioctrl-send: " + p2pId, session, channel, "ptz:4097", ret);
        }

        /**
         * Only queues the packet; a later pass of run on the connecter thread sends it, in queue
         * order.
         */
        public void send(TutkPacket ctrl) {
            mSendList.add(ctrl);
        }

        /**
         * Each pass calls createSession and createAvChannel. They return at once while both exist,
         * so after a reset the same loop rebuilds them.
         */
        @Override
        public void run() {
            if (getCamera() == null) {
                running = false;
                dbg.e("getCamera = null!");
                return;
            }
            String p2pId = getCamera().p2pId;
            if (p2pId == null) {
                running = false;
                dbg.e("p2pId = null!");
                return;
            }
            dbg.d("[p2p-start]: " + p2pId);

            String p2pUser = IpCamera.getStringNotNull(getCamera().p2pUser);
            String p2pPasswd = IpCamera.getStringNotNull(getCamera().p2pPasswd);
            int emptyCounter = 0;
            isConnected.compareAndSet(true, false);

            while (running && !Thread.interrupted()) {
                final TutkCamera camera = getCamera();
                if (camera == null) {
                    break;
                }
                if (!createSession(p2pId)) {
                    break;
                }
                if (!createAvChannel(p2pId, p2pUser, p2pPasswd)) {
                    break;
                }

                // A receiver is started on the first connection, and replaced when session or
                // channel differ from its copies.
                if (mReceiver == null || mReceiver.isConnectionChanged(session, channel)) {
                    if (mReceiver != null) {
                        mReceiver.stop();
                    }
                    mReceiver = new TutkCmdReceiver(camera);
                    mReceiver.start();
                }
                // Runs once per connection: dispatches 32769, sends the delay command and queues
                // client type 1.
                if (isConnected.compareAndSet(false, true)) {
                    updateConnectionState(p2pId, 32769);
                    sendDataDelay(p2pId);
                    getCamera().setClientType(1);
                }

                try {
                    TutkPacket sndPack = null;
                    try {
                        // send() adds from other threads. An empty list throws, and that is
                        // treated as having nothing to send.
                        sndPack = mSendList.removeFirst();
                    } catch (Exception e) {
                    }

                    // Idle pass. A failed session check frees everything so the next pass
                    // reconnects; otherwise it waits 800 ms.
                    if (sndPack == null) {
                        if (!checkSession(p2pId)) {
                            resetChannelAndSession(p2pId);
                            continue;
                        }
                        Thread.sleep(800);

                        // Every third idle pass credits 0 bytes, so a finished per-second bucket
                        // is still reported while nothing is sent.
                        if (++emptyCounter > 2) {
                            camera.calculateBytesOut(0);
                            emptyCounter = 0;
                        }
                    } else {
                        // A return of 0 credits the body plus 4 bytes. A failure may put the
                        // packet back and may reset the connection. A success is followed by a 100
                        // ms pause before the next send.
                        int ret = AVAPIs.avSendIOCtrl(channel, sndPack.type, sndPack.data);
                        if (ret == 0) {
                            camera.calculateBytesOut(sndPack.data.length + 4);
                        }
                        if (ret < 0) {
                            checkIfResent(channel, sndPack, ret);
                            if (checkIfReconnect(channel, sndPack, ret)) {
                                resetChannelAndSession(p2pId);
                            }
                        } else {
                            Thread.sleep(100);
                            handleIOCtrlSendOK(channel, sndPack);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    dbg.e(p2pId, "sid=" + session, "ch=" + channel, e);
                }
            }

            // On exit the receiver is stopped, queued requests are discarded, and the channel and
            // session are freed.
            if (mReceiver != null) {
                mReceiver.stop();
            }
            mSendList.clear();
            freeChannel();
            freeSession(p2pId);
        }

        /**
         * Frees the channel before the session. Clearing isConnected makes the next connection
         * dispatch 32769 and send the delay and client-type commands again.
         */
        private void resetChannelAndSession(String p2pId) {
            freeChannel();
            freeSession(p2pId);
            isConnected.compareAndSet(true, false);
            dbg.i("IOTC_reconnect:session->-1,channel->-1");
        }

        private void freeChannel() {
            if (channel >= 0) {
                AVAPIs.avClientStop(channel);
                dbg.i("avClientStop", channel);
                final TutkCamera camera = getCamera();
                // A late free leaves a newer connection's channel alone.
                if (camera != null && camera.avchannel == channel) {
                    camera.avchannel = -1;
                }
                channel = -1;
            }
        }

        /**
         * Stops any connect in progress for this session and then closes it. camera.sessionId is
         * cleared only when it still holds this session.
         */
        private void freeSession(String p2pId) {
            if (session >= 0) {
                int ret = IOTCAPIs.IOTC_Connect_Stop_BySID(session);
                dbg.i("IOTC_Connect_Stop_BySID: " + ret, p2pId);

                IOTCAPIs.IOTC_Session_Close(session);
                final TutkCamera camera = getCamera();
                if (camera != null && camera.sessionId == session) {
                    camera.sessionId = -1;
                }
                session = -1;
            }
        }

        private void handleIOCtrlSendOK(int chIndex, TutkPacket pkg) {
        }

        /**
         * Only types 960 and 971 are put back at the head of the queue, to be sent on the next
         * pass; other failed requests are dropped.
         */
        private void checkIfResent(int avIndex, TutkPacket pkt, int errType) {
            switch (pkt.type) {
                case 960:
                case 971:
                    mSendList.addFirst(pkt);
                    break;
                default:
                    break;
            }
        }

        /**
         * -20015, -20016 and -20010 mark the camera disconnected with -32769 and ask for a reset.
         * -20021 and all other codes keep the connection.
         */
        private boolean checkIfReconnect(int avIndex, TutkPacket pkt, int errType) {
            switch (errType) {
                case -20021:
                    return false;
                case -20016:
                case -20015:
                case -20010: {
                    updateConnectionState(getCamera().p2pId, -32769);
                    dbg.w("checkIfReconnect -> IOTYPE_P2P_DISCONNECTED");
                    isConnected.set(false);
                    return true;
                }
                default:
                    return false;
            }
        }
    }

    /**
     * Sends a file as audio frames on a separate IOTC channel, either as two-way talk (mIsSpeaker)
     * or as an alarm-ring upload. It asks the device to start and serves the channel with
     * avServStart. It then streams the file in paced chunks, and finally sends the stop request
     * and closes its channels.
     */
    private static class TutkUploader extends TutkThread implements OnMediaEventCallback {
        /**
         * Frame header size. Pauses are 50 ms per file chunk and 62 ms per speech chunk. Chunks
         * are 300 bytes for speech when the connection mode is not 2, 512 bytes for speech on mode
         * 2, and 512 bytes for files. The last constant is the pause after the last chunk before
         * stopping.
         */
        private static final int AUDIO_FRAME_HEAD_SIZE = 24;
        private static final int UPLOAD_INTERVAL = 50;
        private static final int AUDIOFRAME_INTERVAL = 62;
        private static final int UPLOADBUFF_AUDIO_ONLAN = 512;
        private static final int UPLOADBUFF_AUDIO = 300;
        private static final int UPLOADBUFF_FILE = 512;
        private static final int DELAY_STOP_UPLOADER = 2000;
        /**
         * One static header for every uploader, filled by fillUploadInfo and fillUploadTimestamp.
         */
        private static final CParser.FRAMEINFO_t AUDIO_FRAME_INFO = new CParser.FRAMEINFO_t();
        private int PACKET_SIZE = 1024;
        private InputStream mInputStream;
        private byte[] mBuffer;
        private long mFileLength;
        private int mUploadChannel = -1;
        private int mSvrChannel = -1;
        private int mFrameTiemstamp = 0;
        private boolean mIsSpeaker;

        /**
         * Opens the file here. An empty path, or a missing or unreadable file, leaves mInputStream
         * null, so run returns at once.
         */
        public TutkUploader(TutkCamera camera, final String pathToUpload, final boolean isSpeaker) {
            super(camera);

            if (TextUtils.isEmpty(pathToUpload)) {
                dbg.e("upload path is null/empty!!!");
                return;
            }
            mIsSpeaker = isSpeaker;
            int connMode = -1;
            if (camera != null) {
                connMode = camera.getConnectionMode();
            }
            // Example: speech on mode 1 uses 300 bytes, speech on mode 2 uses 512, and a file
            // upload uses 512 whatever the mode.
            PACKET_SIZE = (mIsSpeaker && connMode != 2)
                ? UPLOADBUFF_AUDIO
                : ((mIsSpeaker) ? UPLOADBUFF_AUDIO_ONLAN : UPLOADBUFF_FILE);
            final File file = new File(pathToUpload);
            if (!file.exists()) {
                dbg.e("upload file not exist!!!", pathToUpload);
            } else {
                try {
                    mInputStream = new FileInputStream(file);
                    mFileLength = file.length();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    dbg.e(e);
                }
            }
        }

        @Override
        @Deprecated
        public void onNewVideoFrame(String uid, final AVFrame frame) {
        }

        @Override
        @Deprecated
        public void onNewAudioFrame(String uid, final AVFrame frame) {
        }

        /**
         * The camera registers this as an event callback. A type 850 reply with result -1 for
         * speech, or a 955 reply with -1 for ring data, ends the upload.
         */
        @Override
        public void onP2PMediaEvent(String uid, int evt, final AVIOCTRLDEFs.SMsgAVIoctrlBaseResp base, Object... extra) {
            switch (evt) {
                case 850:
                    final AVIOCTRLDEFs.SMsgAVIoctrlSpeakerProcessResp respSpeakerProcess = (AVIOCTRLDEFs.SMsgAVIoctrlSpeakerProcessResp) base;
                    dbg.e("====================================>respSpeakerProcess", respSpeakerProcess.result);
                    if (respSpeakerProcess.result == -1) {
                        finishUploader(uid);
                    }
                    break;
                case 955:
                    final AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingDataResp respAlarmRingData = (AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingDataResp) base;
                    dbg.e("====================================>respAlarmRingData", respAlarmRingData.result);
                    if (respAlarmRingData.result == -1) {
                        finishUploader(uid);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Waits for the connection, dispatching event 13 on failure, and takes a free IOTC
         * channel. It sends start request 848 for speech or 954 for a ring, waits 1 s, then starts
         * a server on that channel with up to 10 tries and streams the file.
         */
        @Override
        public void run() {
            if (mInputStream == null) {
                return;
            }
            final String _thread = Thread.currentThread() + "-speech";
            final String p2pId = getCamera().p2pId;
            if (!checkAvChannelAlive(_thread, p2pId, 13)) {
                return;
            }
            session = getCamera().sessionId;
            channel = getCamera().avchannel;
            dbg.i("Uploader start, sid=" + session, "ch=" + channel);
            mUploadChannel = IOTCAPIs.IOTC_Session_Get_Free_Channel(session);
            dbg.i("IOTC_Session_Get_Free_Channel: mUploadChannel=" + mUploadChannel);
            if (mUploadChannel < 0) {
                dbg.e("=== ThreadSendAudio exit becuase no user_center channel for connection ===, mUploadChannel=" + mUploadChannel);
                return;
            }
            try {
                dbg.d("wait 500ms");
            } catch (Exception e) {
                dbg.e(e);
            }

            int ret = -1;
            final int iotype =
                mIsSpeaker ? 848 : 954;
            ret = AVAPIs.avSendIOCtrl(channel, iotype, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(mUploadChannel));
            getCamera().calculateBytesOut(12);
            final String cmd = mIsSpeaker ? "SPEAKERSTART:" : "ALARM_RING_DATA_START:";
            dbg.d("ioctrl-send: " + p2pId, session, channel, cmd, iotype, ret, "upCh=" + mUploadChannel);
            try {
                dbg.d("wait 500ms");
                Thread.sleep(1000);
            } catch (Exception e) {
                dbg.e(e);
            }
            // A failed start request dispatches the failure event and turns the channel off.
            if (ret != 0) {
                failOnUploading(p2pId);
                return;
            }
            int tryCount = 0;
            boolean serverNotStart = true;
            dbg.i("wait for avServStart!!!");
            while (running && serverNotStart && !Thread.interrupted() && tryCount < 10) {
                mSvrChannel = AVAPIs.avServStart(session, null, null, 10, 0, mUploadChannel);
                serverNotStart = mSvrChannel < 0;
                ++tryCount;
                sleepLittle();
            }
            if (serverNotStart) {
                failOnUploading(p2pId);
                return;
            }
            dbg.e("uploader ready: mSvrChannel=" + mSvrChannel, "preset-pktSize=" + PACKET_SIZE);
            mBuffer = new byte[PACKET_SIZE];
            fillUploadInfo();
            int byteOffset = 0;
            // A file smaller than PACKET_SIZE is read in one chunk, so a 200-byte file gives 200.
            // An empty file gives 0, and nothing is sent.
            final int pktSize = Math.min((int) mFileLength, PACKET_SIZE);
            dbg.w("real-pktSize=" + pktSize);

            final byte[] buffer = mBuffer;
            final InputStream in = mInputStream;
            try {
                int byteRead;
                // Each chunk goes out with a fresh timestamp and a 24-byte header, credited as
                // chunk plus 24. The pacing gives about 10240 bytes per second for 512-byte file
                // chunks every 50 ms, and about 4840 for 300-byte speech chunks every 62 ms, not
                // counting send time.
                while (running && !Thread.interrupted() && in != null && (byteRead = in.read(buffer, 0, pktSize)) > 0) {
                    // Ends early when the copied session or the server channel is negative.
                    if (session < 0 || mSvrChannel < 0) {
                        dbg.w("speak: fail !!!channelId : " + channel + ", sessionId=" + session);
                        break;
                    }
                    byteOffset += byteRead;
                    fillUploadTimestamp();
                    ret = AVAPIs.avSendAudioData(mSvrChannel, buffer, byteRead, AUDIO_FRAME_INFO.toByteArrayLittle(), AUDIO_FRAME_HEAD_SIZE);
                    getCamera().calculateBytesOut(byteRead + AUDIO_FRAME_HEAD_SIZE);
                    dbg.i("upload: " + byteRead, "ret=" + ret, "pktSize=" + pktSize, "byteOffset=" + byteOffset);
                    Thread.sleep(mIsSpeaker ? AUDIOFRAME_INTERVAL : UPLOAD_INTERVAL);
                }
                dbg.i("upload done");
                Thread.sleep(DELAY_STOP_UPLOADER);
            } catch (InterruptedException e) {
                dbg.e("upload interrupted", e);
            } catch (IOException e) {
                dbg.e("upload interrupted", e);
            }

            finishUploader(p2pId);
        }

        /**
         * Dispatches 21329 for speech or 21436 for a ring, turns the IOTC channel off and clears
         * running. Nothing is dispatched when no channel was taken.
         */
        private void failOnUploading(final String p2pId) {
            if (mUploadChannel >= 0) {
                String extraMsg;
                int eventType;
                if (mIsSpeaker) {
                    eventType = 21329;
                    extraMsg = "speak failed";
                } else {
                    eventType = 21436;
                    extraMsg = "upload failed";
                }
                getCamera().dispatchEvent(p2pId, eventType, null);
                dbg.d("dispatchEvent: " + p2pId, session, channel, extraMsg, eventType, "extChannel=" + mUploadChannel);

                int chOff = IOTCAPIs.IOTC_Session_Channel_OFF(session, mUploadChannel);
                dbg.i("IOTC_Session_Channel_OFF", session, mUploadChannel, chOff);
            }
            this.running = false;
        }

        /**
         * Header fields for this upload: codec 144, flags 12 and cam_index set to the AV channel.
         * The file length, cast to int, goes into both nByteNum and reserve2.
         */
        private void fillUploadInfo() {
            mFrameTiemstamp = (int) System.currentTimeMillis();
            AUDIO_FRAME_INFO.codec_id = 144;
            AUDIO_FRAME_INFO.flags = 12;
            AUDIO_FRAME_INFO.cam_index = (byte) channel;
            AUDIO_FRAME_INFO.onlineNum = 0;

            final byte[] reserve1 = new byte[1];
            reserve1[0] = 0;
            AUDIO_FRAME_INFO.reserve1 = reserve1;
            AUDIO_FRAME_INFO.nByteNum = (int) mFileLength;
            AUDIO_FRAME_INFO.reserve2 = (int) mFileLength;
            AUDIO_FRAME_INFO.timestamp = mFrameTiemstamp;
        }

        /**
         * Only the timestamp changes from chunk to chunk.
         */
        private final void fillUploadTimestamp() {
            mFrameTiemstamp = (int) DateTimeUtils.gmtMills();
            AUDIO_FRAME_INFO.timestamp = mFrameTiemstamp;
        }

        /**
         * Closes the file and clears running. When a channel was taken, it sends stop request 849
         * or 956, dispatches that type as an event, and turns the channel off. It then stops and
         * exits the server channel. A second call finds the stream already null.
         */
        private void finishUploader(final String p2pId) {
            try {
                if (mInputStream != null) {
                    mInputStream.close();
                    mInputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mBuffer = null;
            this.running = false;

            if (session >= 0 && mUploadChannel >= 0) {
                final int iotype =
                    mIsSpeaker ? 849 : 956;
                int ret = AVAPIs.avSendIOCtrl(channel, iotype, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(mUploadChannel));
                getCamera().calculateBytesOut(12);
                final String cmd = mIsSpeaker ? "SPEAKERSTOP:" : "ALARM_RING_DATA_STOP:";
                getCamera().dispatchEvent(p2pId, iotype, null);
                dbg.d("ioctrl-send: " + p2pId, session, channel, cmd, iotype, ret, "extChannel=" + mUploadChannel);

                ret = IOTCAPIs.IOTC_Session_Channel_OFF(session, mUploadChannel);
                dbg.i("IOTC_Session_Channel_OFF", session, mUploadChannel, ret);
            }
            if (mSvrChannel >= 0) {
                AVAPIs.avServStop(mSvrChannel);
                dbg.i("avServStop", mSvrChannel);
            }
            if (session >= 0 && mUploadChannel >= 0) {
                AVAPIs.avServExit(session, mSvrChannel);
                dbg.i("avServExit", session, mSvrChannel);
            }
        }

        public boolean isUploading() {
            return this.running;
        }

    }

    /**
     * Debug writer. The first call deletes and recreates a fixed file, then each call appends the
     * content bytes. Writing stops once more than 100 MiB have been written.
     */
    private static class WriteVideo {
        private FileOutputStream mVideoOut;
        private int mVideoBytesCount = 0;
        private final AtomicBoolean mVideoFileClosed = new AtomicBoolean(true);
        private final static String FILE_VIDEO_SAVED = "/sdcard/play.h264";
        private final static int MAX_VIDEO_FILE_SIZE = 100 * 1024 * 1024;

        protected void saveVideoFrames(byte[] head, byte[] content) {
            try {
                if (mVideoOut == null) {
                    if (mVideoOut == null) {
                        final File file = new File(FILE_VIDEO_SAVED);
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                        mVideoOut = new FileOutputStream(file);
                    }
                    mVideoFileClosed.compareAndSet(true, false);
                }
                if (!mVideoFileClosed.get()) {
                    mVideoOut.write(content);
                    mVideoOut.flush();
                    mVideoBytesCount += content.length;
                    if (mVideoBytesCount > MAX_VIDEO_FILE_SIZE) {
                        mVideoOut.close();
                        mVideoFileClosed.compareAndSet(false, true);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                dbg.e(e);
            } catch (IOException e) {
                e.printStackTrace();
                dbg.e(e);
            }
        }

        /**
         * Closes the file only while it is open.
         */
        protected void close() {
            if (!mVideoFileClosed.get() && mVideoOut != null) {
                try {
                    mVideoOut.close();
                    mVideoFileClosed.compareAndSet(false, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class RDTDownloader extends TutkThread {

        public RDTDownloader(TutkCamera camera, int session, int channel) {
            super(camera, session, channel);
        }

        public RDTDownloader(TutkCamera camera) {
            super(camera);
        }

        @Override
        public void run() {

        }
    }

    /**
     * Holder for a resume by lost-packet list, matching the parameters of restartdownloadVer.
     */
    public static class RestartDownloadInfoVer2 {
        private List<Integer> loses;
        private int count;
        private String filePath;
        private String fileName;

        public RestartDownloadInfoVer2(List<Integer> loses, int count, String filePath, String fileName) {
            this.loses = loses;
            this.count = count;
            this.filePath = filePath;
            this.fileName = fileName;
        }

        public List<Integer> getLoses() {
            return loses;
        }

        public void setLoses(List<Integer> loses) {
            this.loses = loses;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Holder sent with event 29 by stopDownloadChannel. num is the highest packet written and
     * count the bytes written; filePath ends in bak and fileName does not. The values match the
     * parameters of restartdownload.
     */
    public static class RestartDownloadInfo {
        private int num;
        private int count;
        private String filePath;
        private String fileName;

        public RestartDownloadInfo(int num, int count, String filePath, String fileName) {
            this.num = num;
            this.count = count;
            this.filePath = filePath;
            this.fileName = fileName;
        }

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Speech path, marked deprecated, that sends AACRecorder output live. run stops audio, resets
     * the speaker, starts a server on a free IOTC channel and starts the recorder. Each encoded
     * frame then arrives in onAACFrameOutput. When running clears, the recorder stops, then the
     * speaker stop request and server exit follow.
     */
    @Deprecated
    protected static class TutkSpeaker extends TutkThread implements AACRecorderCallback {
        private static final boolean SAVE_AAC_OUT = false;
        private static final boolean AAC_OUT_WITH_4BYTES_HEADER = false;
        private static final String AAC_OUT_NAME = "/sdcard/test-aac-out.aac";
        private static final int AUDIO_FRAME_HEAD_SIZE = 16;
        private static final boolean PACKET_IN_SINGLE_FRAME = false;
        private static final int PACKET_SIZE = 192;
        private static final int SINGLE_PACKET_SIZE = 512;
        private static final byte[] AUDIO_FRAME_INFO = new byte[16];
        private int mPosInPacket = 0;
        private FileOutputStream mAacOutStream;
        private int speakerChannel = -1;
        private int avIndexForSendAudio = -1;
        private int audioTiemstamp = 0;
        private byte[] audioBuff;

        /**
         * AACRecorder.api is one shared recorder; it is stopped and pointed at this speaker at
         * construction.
         */
        @Deprecated
        public TutkSpeaker(TutkCamera camera) {
            super(camera);
            synchronized (this) {
                AACRecorder.api.stop();
                AACRecorder.api.setCallback(this);
            }
        }

        @Override
        @Deprecated
        public void run() {
            final String _thread = Thread.currentThread() + "-speech";
            final String p2pId = getCamera().p2pId;
            if (!checkAvChannelAlive(_thread, p2pId, 13)) {
                return;
            }
            session = getCamera().sessionId;
            channel = getCamera().avchannel;
            dbg.i("Speaker start, sid=" + session, "ch=" + channel);
            speakerChannel = IOTCAPIs.IOTC_Session_Get_Free_Channel(session);
            dbg.i("IOTC_Session_Get_Free_Channel: speakerChannel=" + speakerChannel);
            if (speakerChannel < 0) {
                dbg.i("=== ThreadSendAudio exit becuase no user_center channel for connection ===, chIndexForSendAudio=" + speakerChannel);
                return;
            }

            int ret;
            // Sends 769 and then 849 first; after 500 ms comes start request 848 with the speech
            // channel.
            ret = AVAPIs.avSendIOCtrl(channel, 769, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel));
            dbg.d("ioctrl-send: " + p2pId, session, channel, "AUDIOSTOP:769", ret);

            ret = AVAPIs.avSendIOCtrl(channel, 849, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(speakerChannel));
            getCamera().calculateBytesOut(24);
            dbg.d("ioctrl-send: " + p2pId, session, channel, "SPEAKERSTOP:849", ret, "speakCh=" + speakerChannel);

            try {
                dbg.d("wait 500ms");
                Thread.sleep(500);
            } catch (Exception e) {
                dbg.e(e);
            }
            ret = AVAPIs.avSendIOCtrl(channel, 848, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(speakerChannel));
            getCamera().calculateBytesOut(12);
            dbg.d("ioctrl-send: " + p2pId, session, channel, "SPEAKERSTART:848", ret, "speakCh=" + speakerChannel);

            dbg.i("wait for avServStart!!!");
            // Retries avServStart every 10 ms, with timeout argument 60, until it succeeds or
            // running clears. On failure, stop request 849 is sent and the thread ends.
            while (running && (avIndexForSendAudio = AVAPIs.avServStart(session, null, null, 60, 0, speakerChannel)) < 0 && !Thread.interrupted()) {
                sleepLittle();
            }
            dbg.e("avServStart: " + avIndexForSendAudio);
            if (avIndexForSendAudio >= 0) {
                dbg.i("check recorder-running: " + AACRecorder.api.isRecording());
                AACRecorder.api.setCallback(this);
                AACRecorder.api.start();
            } else {
                ret = AVAPIs.avSendIOCtrl(channel, 849, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(speakerChannel));
                this.running = false;
            }
            // Idles until stopped; interruptions are ignored.
            while (this.running) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            AACRecorder.api.stop();
            // The speaker stop request and server exit are sent only when session and speech
            // channel are valid.
            if (session < 0 || speakerChannel < 0) {
                dbg.i("stop speaker: do nothing");
                return;
            }
            ret = AVAPIs.avSendIOCtrl(channel, 849, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(speakerChannel));
            getCamera().calculateBytesOut(12);
            dbg.d("ioctrl-send: " + p2pId, session, channel, "SPEAKERSTOP:849", ret, "speakCh=" + speakerChannel);

            AVAPIs.avServExit(session, avIndexForSendAudio);
        }

        /**
         * True only while running and while the shared recorder is recording.
         */
        public boolean isSpeaking() {
            return this.running && AACRecorder.api.isRecording();
        }

        @Override
        @Deprecated
        public void onAACStreamStop() {
            dbg.e("recorder stop!!!");
            audioBuff = null;
        }

        /**
         * Builds the same header layout as TutkCamera.onAACStreamStart, but with the AV channel in
         * byte 3. It also allocates the 192-byte gathering buffer and deletes any earlier
         * AAC_OUT_NAME file.
         */
        @Override
        @Deprecated
        public void onAACStreamStart() {
            if (!this.running) {
                dbg.w("speaker-stream already stop!");
                return;
            }
            audioBuff = new byte[PACKET_SIZE];
            dbg.e("recorder start 001!!!");
            audioTiemstamp = (int) System.currentTimeMillis();
            final byte[] codec = Packet.shortToByteArray_Little((short) 144);  //编码id协议
            System.arraycopy(codec, 0, AUDIO_FRAME_INFO, 0, 2);

            AUDIO_FRAME_INFO[2] = 12;
            AUDIO_FRAME_INFO[3] = (byte) channel;
            AUDIO_FRAME_INFO[4] = 0;

            final byte[] reserve1 = new byte[3];
            System.arraycopy(reserve1, 0, AUDIO_FRAME_INFO, 5, 3);

            final byte[] ts = Packet.intToByteArray_Little(audioTiemstamp);
            System.arraycopy(ts, 0, AUDIO_FRAME_INFO, 8, 4);

            final byte[] reserve2 = Packet.intToByteArray_Little(0);
            System.arraycopy(reserve2, 0, AUDIO_FRAME_INFO, 12, 4);

            dbg.i("recorder start!!!");
            final File out = new File(AAC_OUT_NAME);
            if (out.exists()) {
                out.delete();
            }
        }

        /**
         * Stamps the header timestamp the same way TutkCamera.onAACFrameOutput does. Frames larger
         * than PACKET_SIZE are cut into pieces 10 ms apart. Smaller ones are gathered, and when
         * the next frame would fill the 192-byte buffer the gathered bytes are sent first.
         * Example: with 150 bytes held, a 60-byte frame sends the 150 and leaves 60 held.
         */
        @Override
        @Deprecated
        public void onAACFrameOutput(byte[] data) {
            if (!this.running) {
                dbg.w("speaker-stream already stop!");
                return;
            }
            audioTiemstamp = (int) DateTimeUtils.gmtMills();
            if (session < 0 || avIndexForSendAudio < 0) {
                dbg.w("speak: fail !!!channelId : " + channel + ", sessionId=" + session);
                return;
            }
            AUDIO_FRAME_INFO[8] = (byte) (audioTiemstamp & 0x000000FF);
            AUDIO_FRAME_INFO[9] = (byte) (audioTiemstamp >>> 8 & 0x000000FF);
            AUDIO_FRAME_INFO[10] = (byte) (audioTiemstamp >>> 16 & 0x000000FF);
            AUDIO_FRAME_INFO[11] = (byte) (audioTiemstamp >>> 24 & 0x000000FF);
            final int dataLen = data.length;
            int ret = 0;
            // large frames are split into PACKET_SIZE chunks, small ones are gathered until a packet is full
            if (dataLen > PACKET_SIZE) {
                mPosInPacket = 0;

                while (mPosInPacket < dataLen) {
                    sleepLittle();

                    ret = 0;
                    int pkgLen = dataLen - mPosInPacket;
                    pkgLen = pkgLen >= PACKET_SIZE ? PACKET_SIZE : pkgLen;
                    if ((mPosInPacket + pkgLen) < dataLen) {
                        System.arraycopy(data, mPosInPacket, audioBuff, 0, pkgLen);
                        ret = AVAPIs.avSendAudioData(avIndexForSendAudio, audioBuff, pkgLen, AUDIO_FRAME_INFO, AUDIO_FRAME_HEAD_SIZE);
                    }
                    mPosInPacket += pkgLen;
                    dbg.i("avSendAudioData : " + mPosInPacket + ", ret=" + ret);
                }
                mPosInPacket = 0;
            } else {
                if ((mPosInPacket + dataLen) >= PACKET_SIZE) {
                    if (mPosInPacket != 0) {
                        ret = AVAPIs.avSendAudioData(avIndexForSendAudio, audioBuff, mPosInPacket, AUDIO_FRAME_INFO, AUDIO_FRAME_HEAD_SIZE);
                        dbg.i("avSendAudioData : " + mPosInPacket + ", ret=" + ret);
                        mPosInPacket = 0;
                    }
                }
                System.arraycopy(data, 0, audioBuff, mPosInPacket, dataLen);
                mPosInPacket += dataLen;
            }
        }
    }

}
