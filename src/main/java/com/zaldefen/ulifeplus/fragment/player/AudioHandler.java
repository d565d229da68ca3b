/*
 * Forwards messages posted on the given looper to the owning MediaPlayerFragment's
 * handleAudioMessage. The fragment is held only weakly, and messages are dropped once the fragment
 * is gone or its activity is finishing; release() clears pending messages and the reference.
 */
package com.zaldefen.ulifeplus.fragment.player;

import android.goscam.dbg.dbg;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaldefen.ulifeplus.activity.PlayerActivity;

import java.lang.ref.WeakReference;

public class AudioHandler extends Handler {
	
	private WeakReference<MediaPlayerFragment> mRef;
	
	public AudioHandler(MediaPlayerFragment fragment, Looper looper){
		super(looper);
		mRef = new WeakReference<MediaPlayerFragment>(fragment);
	}
	
	@Override
	public void handleMessage(Message msg) {
		// mRef is null after release(), so any message still delivered is ignored.
		if(mRef != null && mRef.get() != null){
			MediaPlayerFragment f = mRef.get();
			PlayerActivity activity = f.getBaseActivity();
			if(activity != null && !activity.isFinishing()){
				f.handleAudioMessage(msg);
			}
		}
	}
	
	public void release(){
		try {
			super.finalize();
			this.removeCallbacksAndMessages(null);
			mRef.clear();
			mRef = null;
		} catch (Throwable e) {
			e.printStackTrace();
			dbg.e(e);
		}
	}
}
