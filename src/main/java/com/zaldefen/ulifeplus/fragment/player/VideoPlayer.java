/*
 * Paces video frames on a worker thread: it takes the oldest frame from the fragment's queue and
 * sleeps so the gap between frames roughly follows the gap between their timestamps. The fragment
 * is held weakly, and the loop ends once it is gone, stops playing or is being removed. An empty
 * queue is retried every 80 ms. A private helper saves a frame as a thumbnail and broadcasts its
 * path with the uid.
 */
package com.zaldefen.ulifeplus.fragment.player;

import android.content.Context;
import android.content.Intent;
import android.goscam.dbg.dbg;
import android.goscam.media.VoutFrame;
import android.goscam.utils.AndroidUtils;

import com.tutk.IOTC.AVFrame;

import java.io.File;
import java.lang.ref.WeakReference;

public class VideoPlayer implements Runnable {

    private WeakReference<MediaPlayerFragment> mRef;

    public VideoPlayer(MediaPlayerFragment fragment) {
        mRef = new WeakReference<MediaPlayerFragment>(fragment);
    }

    @Override
    public void run() {
        MediaPlayerFragment fragment = mRef.get();
        if (fragment.getBaseActivity() == null) {
            return;
        }
        VoutFrame frameOut = new VoutFrame();
        long thisTime = System.currentTimeMillis();
        long lastTimePlay = thisTime;
        long timeDiffPlay = thisTime - lastTimePlay;
        dbg.i(" h264-decoder start: " + thisTime);
        // -1 marks that no frame has been seen yet; afterwards it holds the highest timestamp seen
        // so far.
        int video_lastTimeStamp = -1;
        while (true) {
            fragment = mRef.get();
            // This check is the loop's only exit, since exceptions below are caught and the loop
            // goes on.
            if (fragment != null && fragment.isVideoPlaying() && !fragment.isRemoving()) {

            } else {
                // 清除弱引用
                mRef.clear();
                mRef = null;
                return;
            }

            try {
                if (fragment.getVFrameList().size() <= 0) {
                    // Drops the strong reference before sleeping so the fragment can still be
                    // collected while the queue is empty.
                    fragment = null;
                    Thread.sleep(80);
                    continue;
                }

                AVFrame avFrame = null;
                try {
                    avFrame = fragment.getVFrameList().poll();
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // for the first
                int t1 = video_lastTimeStamp;
                video_lastTimeStamp = avFrame.timestamp;
                // The first frame gets delta 0 and plays at once; an older timestamp is clamped to
                // the previous one, also giving delta 0.
                if (t1 == -1) {
                    t1 = video_lastTimeStamp;
                } else if (video_lastTimeStamp < t1) {
                    video_lastTimeStamp = t1;
                }

                // 当前帧与上一帧两个时间差
                long deltaTime = Math.abs(video_lastTimeStamp - t1);

                // 上一帧播放时间与现在时间差
                long timeDiffPlayRaw = Math.abs(thisTime - lastTimePlay);

                // 当前视频帧与上一帧间隔时间比播放间隔多出60毫秒以上
                if (Math.abs(deltaTime) < 1000 && deltaTime > (timeDiffPlayRaw + 60)) {
                    // 播放当前帧 暂停时间
                    long sleepTime = deltaTime - (timeDiffPlayRaw) - 60;

                    // Example: timestamps 1000 then 1200 give deltaTime 200; with timeDiffPlayRaw
                    // 0 (both times come from back-to-back clock reads) this sleeps 200 - 0 - 60 =
                    // 140 ms. Gaps of 1000 ms or more skip the wait.
                    Thread.sleep(sleepTime);
                }

                lastTimePlay = System.currentTimeMillis();
                thisTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                dbg.e(e);
            }

        }

    }

    /**
     * 保存缩略图
     */
    @Deprecated
    private void saveLastSence(MediaPlayerFragment fragment, String p2pUid, VoutFrame frameOut) {
        if (frameOut.data == null) {
            return;
        }

        if (frameOut.resolution[0] <= 0 || frameOut.resolution[1] <= 0) {


        } else {

            File file = AndroidUtils.touch("thumb", p2pUid, "jpg");

            final String uid = p2pUid;
            // Prefers the application context, falling back to the fragment's context, or to its
            // activity when the fragment has no context.
            final Context context = fragment.getContext() == null ? (fragment.getActivity() != null ? fragment
                    .getActivity() : null) : (fragment.getContext().getApplicationContext() != null ? fragment
                    .getContext().getApplicationContext() : fragment.getContext());
            AndroidUtils.storeVideoFrame(context, frameOut, file, new AndroidUtils.ImageCallback() {
                @Override
                public void onImageLoaded(String imagePath) {
                    dbg.w("保存thumb:", uid, imagePath);
                    Intent intent = new Intent("action_thumb_saved");
                    intent.putExtra("extra_path", imagePath);
                    intent.putExtra("extra_p2p_uid", uid);
                    context.sendBroadcast(intent);
                }
            });

        }

    }

}
