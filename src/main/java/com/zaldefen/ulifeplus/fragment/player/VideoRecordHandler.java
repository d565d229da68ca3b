/*
 * Forwards messages to the fragment's recording handler only while the fragment is still reachable
 * and its activity exists and is not finishing; other messages are dropped.
 */
package com.zaldefen.ulifeplus.fragment.player;

import android.os.Handler;
import android.os.Message;

import com.zaldefen.ulifeplus.activity.PlayerActivity;

import java.lang.ref.WeakReference;

public class VideoRecordHandler extends Handler {

	WeakReference<MediaPlayerFragment> mRef;

	public VideoRecordHandler(MediaPlayerFragment fragment) {
		// The no-argument constructor binds to the creating thread's Looper, so messages are
		// handled there.
		super();
		mRef = new WeakReference<MediaPlayerFragment>(fragment);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		if (mRef == null || mRef.get() == null) {
			return;
		}

		MediaPlayerFragment fragment = mRef.get();

		PlayerActivity activity = fragment.getBaseActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		fragment.handleRecordingMessage(msg);
	}

	public void clear() {
		if (mRef != null) mRef.clear();
	}

}
