/*
 * Writes video and audio frames into an MP4 file through a native handle. The constructor creates
 * the file if it is missing and opens the handle. Each write passes a frame with a
 * second/millisecond timestamp and a per-track frame counter, and release frees the handle. While
 * the handle is -1, writes return -1; a null frame returns -2.
 */
package android.goscam.media;

import android.goscam.dbg.dbg;

import java.io.File;
import java.io.IOException;

public class Mp4Box {
	private int vfrmCount = 0;
	private int afrmCount = 0;
	/**
	 * Wall-clock milliseconds of the first write, or -1 before any write. The no-timestamp video
	 * overload measures from it.
	 */
	private long tsStart = -1;
	private long mp4box = -1;

	public Mp4Box(String filepath, boolean enableAudio, int videoWidth,
			int videoHeight, int videoFps, int videoBitRate) {
		if (filepath != null) {
			File mp4 = new File(filepath);
			if (!mp4.exists()) {
				try {
					mp4.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					dbg.e(e);
					// If the file cannot be created, mp4box stays -1 and every write returns -1.
					return;
				}
			}
			// The trailing arguments set audio to 2 channels, a 16000 Hz sample rate and a 32000
			// bit rate.
			mp4box = newMp4Box(filepath, videoWidth, videoHeight, videoFps,
					videoBitRate, enableAudio ? 1 : 0, 2, 16000, 32000);
			vfrmCount = 0;
			afrmCount = 0;
			tsStart = -1;
			dbg.w("newMp4Box=>" + mp4box, //
					filepath, videoWidth,
					videoHeight, videoFps, videoBitRate, "enableAudio:"
							+ enableAudio, "spr=16k,br=32k");
		}
	}

	/**
	 * The timestamp is taken from elapsed wall time. If the second call comes 2345 ms after the
	 * first, it is written at second 2, millisecond 345.
	 */
	public long writeVideoFrame(final byte[] videoFrame, final boolean isIframe) {
		long cost = System.currentTimeMillis();
		if (tsStart == -1) {
			tsStart = cost;
		}
		cost = cost - tsStart;
		return writeVideoFrame(videoFrame, isIframe, (int) cost / 1000,
				(int) cost % 1000, vfrmCount++);
	}

	public long writeAudioFrame(final byte[] audioFrame, int second,
			int millsecond) {
		// The frame counter advances on every call, even when nothing is written because the
		// handle is -1 or the frame is null.
		return writeAudioFrame(audioFrame, second, millsecond, afrmCount++);
	}

	public long writeVideoFrame(final byte[] videoFrame, boolean isIframe,
			int second, int millsecond) {
		return writeVideoFrame(videoFrame, isIframe, second, millsecond,
				vfrmCount++);
	}

	public long writeAudioFrame(byte[] audioFrame, int second, int millsecond,
			int frame_number) {
		long re = -1;
		if (mp4box != -1) {
			if (audioFrame == null) {
				re = -2;
			} else {
				if (tsStart == -1) {
					tsStart = System.currentTimeMillis();
				}
				re = writeOneAudioFrame(mp4box, audioFrame, audioFrame.length,
						second, millsecond, frame_number);
			}
		}
		return re;
	}

	public long writeVideoFrame(byte[] videoFrame, boolean isIframe,
			int second, int millsecond, int frame_number) {
		long re = -1;
		if (mp4box != -1) {
			if (videoFrame == null) {
				re = -2;
			} else {
				if (tsStart == -1) {
					tsStart = System.currentTimeMillis();
				}
				re = writeOneVideoFrame(mp4box, videoFrame, videoFrame.length,
						isIframe ? 1 : 0, second, millsecond, frame_number);
			}
		}
		return re;

	}

	/**
	 * The handle is reset to -1, so calling release again does nothing and later writes return -1.
	 */
	public void release() {
		if (mp4box != -1) {
			freeMp4Box(mp4box);
			mp4box = -1;
		}
	}

	// native methods
	private static native long newMp4Box(String filepath, int videoWidth,
			int videoHeight, int videoFps, int videoBitRate,
			int audioEnabled/* whether enable audio,if enable auidoEnabled=1 */,
			int audioChannels, int audioSampleRate, int audioBitRate);

	private static native long freeMp4Box(long mp4box);

	private native static long writeOneAudioFrame(long mp4box,
			byte[] audioFrame, int size, int second, int millsecond,
			int frameNumber);

	private native static long writeOneVideoFrame(long mp4box,
			byte[] videoFrame, int size, int isIframe, int second,
			int millsecond, int frameNumber);
}
