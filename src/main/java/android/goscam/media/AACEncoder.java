/*
 * Adapts a native AAC encoder to AudioRecorder.AudioEncoder. initAudioEncoder must run before
 * encodePCMFrame, and freeAudioEncoder releases the native state afterwards. The init and free
 * return codes are only logged, so failures are not passed on to callers.
 */
package android.goscam.media;

import android.app.Application;
import android.goscam.dbg.dbg;

public class AACEncoder implements AudioRecorder.AudioEncoder {

	@Override
	public AudioRecorder.AudioCodec getCodec() {
		return AudioRecorder.AudioCodec.AAC;
	}

	@Override
	public void initAudioEncoder(final int samplerate, final int channel, final int bitRate) {
		final int ret = init(samplerate, bitRate);
		dbg.d("aac-encoder-init-ret=" + ret);
	}

	@Override
	public void freeAudioEncoder() {
		final int ret = free();
		dbg.d("aac-encoder-free-ret=" + ret);
	}

	@Override
	public byte[] encodePCMFrame(final byte[] audioSample) {
		// Each PCM frame goes straight to native encode, and its byte array is returned unchanged.
		return encode(audioSample);
	}

	public native int init(int samplerate, int bitrate);

	public native byte[] encode(byte[] input);

	public native int free();

	public native static void checkValidApp(Application app);
}
