/*
 * Drives a MorphingButton.IProgress from 0 to 100 in steps of 5, pausing a random time between
 * steps, then calls the listener once.
 */
package android.zaldefen.view;

import android.os.Handler;

import java.util.Random;

public class ProgressGenerator {

	private OnCompleteListener mListener;
	private int mProgress;
	private Random random = new Random();

	public ProgressGenerator(OnCompleteListener listener) {
		mListener = listener;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so start must run on a Looper thread.
	 * After the initial delay, the button receives 5, 10, … 100 over 20 ticks, each 0 to 99 ms
	 * apart.
	 */
	public void start(final MorphingButton.IProgress button, final int delay) {
		mProgress = 0;
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mProgress += 5;
				button.setProgress(mProgress);

				if (mProgress < 100) {
					handler.postDelayed(this, generateDelay());
				} else {
					mListener.onComplete();
				}
			}
		}, delay);
	}

	public void start(final MorphingButton.IProgress button) {
		start(button, 500);
	}

	private int generateDelay() {
		return random.nextInt(100);
	}

	public interface OnCompleteListener {
		public void onComplete();
	}
}
