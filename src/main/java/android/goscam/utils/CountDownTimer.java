package android.goscam.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

/**
 * Schedule a countdown until a time in the future, with
 * regular notifications on intervals along the way. Each tick
 * can also carry the next id from a cycled list of color ids.
 *
 * Example of showing a 30 second countdown in a text field:
 <pre class="prettyprint">
 new CountDownTimer(null, 30000, 1000) {
     public void onTick(long millisUntilFinished, int colorId) {
         mTextField.setText("seconds remaining: " + millisUntilFinished / 1000);
     }
     public void onFinish() {
         mTextField.setText("done!");
     }
  }.start();
 </pre>

 * The calls to {@link #onTick(long, int)} are synchronized on the internal
 * handler so that one call to {@link #onTick(long, int)} won't ever occur
 * before the previous callback is complete.  This is only relevant when the
 * implementation of {@link #onTick(long, int)} takes an amount of time to
 * execute that is significant compared to the countdown interval.
 */
public abstract class CountDownTimer {

    /**
     * Total duration of the countdown in millis.
     */
    private final long mMillisInFuture;

    /**
     * The interval in millis that the user receives callbacks
     */
    private final long mCountdownInterval;

    /**
     * Absolute deadline on the elapsedRealtime clock, fixed by start(). Ticks compute the time
     * left from it, so handler delays do not accumulate drift.
     */
    private long mStopTimeInFuture;

    /**
     * boolean representing if the timer was cancelled
     */
    private boolean mCancelled = false;

    /**
     * @param colorIds Ids handed out in turn to each
     *   {@link #onTick(long, int)} call; may be null or empty.
     * @param millisInFuture The number of millis in the future from the call
     *   to {@link #start()} until the countdown is done and {@link #onFinish()}
     *   is called.
     * @param countDownInterval The interval along the way to receive
     *   {@link #onTick(long, int)} callbacks.
     */
    public CountDownTimer(int[] colorIds, long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
        mHandler = new CountDownHandler(this, colorIds);
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        // The handler also checks this flag, so a message already being dispatched is ignored.
        mCancelled = true;
        mHandler.removeMessages(MSG);
    }

    /**
     * Start the countdown.
     */
    public synchronized final CountDownTimer start() {
        // A restart clears an earlier cancel. A non-positive duration calls onFinish synchronously
        // and never ticks.
        mCancelled = false;
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return this;
    }


    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     * @param colorId The next id from the color id list, or -1 if there is none.
     */
    public abstract void onTick(long millisUntilFinished, int colorId);

    /**
     * Callback fired when the time is up.
     */
    public void onFinish() {
    }

    private static final int MSG = 1;


    // handles counting down
    private CountDownHandler mHandler = null;
    
    private static class CountDownHandler extends Handler {
    	/**
    	 * Weak reference so queued messages don't keep the timer alive. Once it is collected,
    	 * messages are dropped.
    	 */
    	private WeakReference<CountDownTimer> mRef ;
    	private int[] mColorIds;
    	
    	/**
    	 * Starts at -1 so the first tick uses index 0. The index is never reset, so a restarted
    	 * timer continues the color cycle.
    	 */
    	private int mIdx = -1;
    	
    	public CountDownHandler(CountDownTimer t, int[] colorIds) {
			mRef = new WeakReference<CountDownTimer>(t);
			mColorIds = colorIds;
		}
    	
    	@Override
    	public void handleMessage(Message msg) {

            synchronized (this) {
            	if(mRef == null)
            		return;
            	CountDownTimer timer = mRef.get();
            	if(timer == null)
            		return;
                if (timer.mCancelled) {
                    return;
                }

                final long millisLeft = timer.mStopTimeInFuture - SystemClock.elapsedRealtime();

                // Under one interval left, no further tick is delivered, only the final onFinish.
                if (millisLeft <= 0) {
                    timer.onFinish();
                } else if (millisLeft < timer.mCountdownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    int colorId = -1;
                    if(mColorIds != null && mColorIds.length > 0) {
	                    mIdx++;
	                    if(mIdx >= mColorIds.length) {
	                    	mIdx = 0;
	                    }
	                    colorId = mColorIds[mIdx];
                    }
                    timer.onTick(millisLeft, colorId);

                    // Take into account user's onTick taking time to execute
                    long delay = lastTickStart + timer.mCountdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += timer.mCountdownInterval;

                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        
    	}
    }
    
}
