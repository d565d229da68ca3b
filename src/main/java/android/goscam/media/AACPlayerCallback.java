/*
 * Events an AAC player reports to its owner: start, stop, buffer fill in milliseconds and PCM
 * size, metadata pairs, AudioTrack creation, interruption and exceptions.
 */
package android.goscam.media;

import android.media.AudioTrack;

public interface AACPlayerCallback {

	public abstract void playerStarted();

	public abstract void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufSizePcm);

	public abstract void playerStopped(int perf);

	public abstract void playerException(Throwable t);

	public abstract void playerMetadata(String key, String value);

	public abstract void playerAudioTrackCreated(AudioTrack track);

	public abstract void playerInterrupted();
}
