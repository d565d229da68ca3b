/*
 * Holds a received frame along with header values that the constructor reads once through
 * CParser.FRAMEINFO_t. Later calls never go back to the header. The data array is stored as given,
 * not copied. The codec id and flag bits stay private and are read only through isKeyFrame,
 * isAACCodec and getSamplerate; the static helpers read a raw header without building a frame. fps
 * and videoBitRate are the only fields that can change after construction.
 */
package com.tutk.IOTC;

import android.goscam.media.ipc.CParser;

/**
 * One received audio or video frame: its data, with the values of the 24-byte frame header
 * (laid out as CParser.FRAMEINFO_t) that precedes it on the wire.
 */
public class AVFrame {
    /** Sample rates indexed by bits 2 and up of the audio flags. */
    private static final int[] SAMPLE_RATES = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};
    /** The codec id the app stamps on the AAC it records itself. */
    private static final short CODEC_APP_AAC = 144;

    public final int frmNo;
    public final byte[] frmData;
    /**
     * Size as the caller passed it; RecoderVideoFrameHeader uses frmData.length instead, so the
     * two can differ.
     */
    public final int frmSize;
    public final int timestamp;
    public final int reserve2;
    public final byte camIndex;
    public final int videoQuality;
    /** Not carried by the header; 0 unless set. */
    public int fps;
    public int videoBitRate;
    /** True when the frame arrived incomplete (a non-zero state). */
    public final boolean lost;
    private final short codecId;
    private final byte flags;

    public AVFrame(int frmNo, byte frmState, byte[] header, byte[] data, int size, int quality) {
        this.frmNo = frmNo;
        this.frmData = data;
        this.frmSize = size;
        this.videoQuality = quality;
        this.lost = frmState != 0;
        // Every read starts at offset 0, so header must begin with the frame info itself.
        codecId = CParser.FRAMEINFO_t.getCodecId(header, 0);
        flags = CParser.FRAMEINFO_t.getFlags(header, 0);
        camIndex = CParser.FRAMEINFO_t.getCameraIndex(header, 0);
        reserve2 = CParser.FRAMEINFO_t.getReserve2(header, 0);
        timestamp = CParser.FRAMEINFO_t.getTimeStamp(header, 0);
    }

    public boolean isKeyFrame() {
        // Bit 0 of the flags marks a key frame; the other bits feed getSamplerate.
        return (flags & 0x01) == 0x01;
    }

    public static boolean isKeyFrame(byte[] header) {
        return CParser.FRAMEINFO_t.isKeyFrame(header, 0);
    }

    public static int getReserve2(byte[] header) {
        return CParser.FRAMEINFO_t.getReserve2(header, 0);
    }

    public boolean isAACCodec() {
        // Either the protocol's AAC id or the app's own id counts as AAC.
        return codecId == CParser.MEDIA_CODEC_AUDIO_AAC || codecId == CODEC_APP_AAC;
    }

    /** The audio sample rate the flags name, e.g. flags 12 gives 16000; 0 when unknown. */
    public int getSamplerate() {
        // The 0xff mask turns the signed byte into 0..255 before the shift, which drops bits 0 and
        // 1: flags 29 gives index 7, 44100; flags 0xFF gives 63, past the nine entries, so 0.
        final int index = (flags & 0xff) >> 2;
        return index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : 0;
    }

    @Override
    public String toString() {
        return "AVFrame{no=" + frmNo + ", size=" + frmSize + ", key=" + isKeyFrame() + ", ts=" + timestamp
            + ", quality=" + videoQuality + "}";
    }
}
