/*
 * Plays 16-bit stereo PCM at 32000 Hz through a streaming AudioTrack fed by a background thread.
 * write enqueues buffers into a queue of at most 10 entries and blocks while it is full; run
 * drains the queue into the track. play starts the track and a new drain thread. pause and stop
 * change the shared PLAYSTATE flag, which ends the drain loop, and drop any queued buffers.
 * release clears the flag, then waits for the object lock that run holds until its loop exits, and
 * only then frees the track.
 */
package com.obravia.avplayer.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.obravia.avplayer.util.LogUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GosAudioTrack implements Runnable {
    /**
     * 32K采样率
     */
    private int samplerate = 32000;
    /**
     * 播放状态
     */
    private volatile int PLAYSTATE = -1;
    /**
     * 数据缓冲队列
     */
    private ArrayBlockingQueue<AudioData> queue = new ArrayBlockingQueue<>(10);
    /**
     * 音频声道
     */
    private int channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    /**
     * audio数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
     */
    private int bitRate = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 最小容量
     */
    private int minBuffSize = 0;
    private AudioData cacheData;
    private volatile AudioTrack audioTrack;

    public GosAudioTrack() {
        // The platform's minimum size for this rate, layout and encoding becomes the track buffer
        // size and is what getMinBufferSize returns.
        minBuffSize = AudioTrack.getMinBufferSize(samplerate, channel, bitRate);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,
            channel, bitRate, minBuffSize, AudioTrack.MODE_STREAM);
    }

    public void play() {
        if (audioTrack != null) {
            audioTrack.play();
            PLAYSTATE = AudioTrack.PLAYSTATE_PLAYING;
            // Each call starts a new thread. Because run is synchronized, a second thread waits
            // until the first loop has ended.
            new Thread(this).start();
        }
    }

    @Override
    public synchronized void run() {
        while (true) {
            if ((audioTrack != null) && (PLAYSTATE == AudioTrack.PLAYSTATE_PLAYING)) {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    try {
                        // The 10 ms timeout lets the loop recheck PLAYSTATE regularly instead of
                        // waiting forever on an empty queue.
                        AudioData data = queue.poll(10, TimeUnit.MILLISECONDS);
                        if (data != null && data.data != null) {
                            audioTrack.write(data.data, 0, data.len);
                        } else {
                            LogUtil.I("audio", "queue is empty");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.I("audio", "play state is not playing");
                }
            } else {
                break;
            }

        }
    }

    public void write(byte[]data, int len) {
        // Buffers are accepted only while the track is initialized and playing. Data written
        // before play or after pause or stop is dropped.
        if (audioTrack != null
            && audioTrack.getState() == AudioTrack.STATE_INITIALIZED
            && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            AudioData audioData = new AudioData();
            // The array is queued by reference, not copied here.
            audioData.data = data;
            audioData.len = len;
            try {
                queue.put(audioData);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void pause() {
        if (audioTrack != null) {
            audioTrack.pause();
            PLAYSTATE = AudioTrack.PLAYSTATE_PAUSED;
            queue.clear();
        }
    }

    public void stop() {
        if (audioTrack != null) {
            audioTrack.stop();
            PLAYSTATE = AudioTrack.PLAYSTATE_STOPPED;
            queue.clear();
        }
    }

    public void release() {
        // Set before taking the lock, so the drain loop exits and gives up the lock this block
        // waits for.
        PLAYSTATE = -1;
        queue.clear();
        synchronized (this) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    public int getMinBufferSize() {
        return minBuffSize;
    }

    class AudioData {
        public byte[]data;
        public int len;
    }
}
