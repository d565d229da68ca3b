/*
 * Plays a recorded GosMediaBox file in an Activity whose title bar, video area and seek-bar row
 * are built in code, with colours, text size and path taken from the launching intent. onCreate
 * must run first because it creates the reader that onResume and onPause use. On each resume the
 * reader reopens the file and starts a background thread. That thread hands video frames to
 * onNewVideoFrame, which draws them on the video view once a key frame has arrived and posts
 * progress to the UI thread. Audio frames go to AudioPlayer, which pipes their bytes to an
 * AACPlayer on its own thread. onPause detaches the callback and stops both threads.
 */
package android.goscam.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.goscam.dbg.dbg;
import android.goscam.media.ipc.GosMediaBox;
import android.goscam.view.ViewsUtils;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.uudom.media.VideoRatio;
import android.uudom.view.VideoViewImpl;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.ref.WeakReference;

public class GosMediaBoxPlayer extends Activity implements GosMediaBox.OnGosMediaBoxCallback,
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Holds the open box and the frame-reading thread; created once in onCreate and reopened with
	 * the current path on every onResume.
	 */
	private GosMediaBoxReader mGosMediaBoxReader;
	/**
	 * Comes from EXTRA_GMBPATH, or from the path of the intent's data Uri when that extra is
	 * empty; it can stay null when neither is given.
	 */
	private String mPath;
	private VideoViewImpl mVideoView;
	private RelativeLayout mTitleContainer;
	private RelativeLayout mVideoViewContainer;
	private LinearLayout mVideoContrl;

	private SeekBar mSeekBar;
	private TextView mTxtStart;
	private TextView mTxtEnd;
	private AudioPlayer mAudioPlayer;
	private TextView mTxtTitle;
	/**
	 * Span vtsEnd - vtsBegin of the open box; it is used as the seek bar maximum and is formatted
	 * as seconds by getCurrentTime.
	 */
	private int mTime;
	public final static String EXTRA_GMBP_TITLE_BGCOLOR = "gmbp_title_bgcolor";
	public final static String EXTRA_GMBP_TITLE_TXTCOLOR = "gmbp_title_txtcolor";
	public final static String EXTRA_GMBP_PLAYER_BGCOLOR = "gmbp_player_bgcolor";
	public final static String EXTRA_GMBP_TITLE_TXTSIZE = "gmbp_title_txtsize";
	public final static String EXTRA_GMBPATH = "gmbp_path";

	private final static int DEF_TITLE_BGCOLOR = Color.WHITE;
	private final static int DEF_TITLE_TXTCOLOR = Color.BLACK;
	private final static int DEF_PLAYER_BGCOLOR = Color.BLACK;
	/**
	 * Sentinel value: onCreate calls setTextSize only when the extra differs from it, so a launch
	 * with the default keeps the TextView's own size.
	 */
	private final static float DEF_TITLE_TXTSIZE = -1;

	public static void play(Context c, String path) {
		play(c, path, DEF_TITLE_BGCOLOR, DEF_TITLE_TXTCOLOR, DEF_TITLE_TXTSIZE,
				DEF_PLAYER_BGCOLOR);
	};

	/**
	 * Packs the arguments into the extras that onCreate reads back, so a launch through either
	 * play overload is styled the same way.
	 */
	public static void play(Context c, String path, int title_bgcolor,
			int title_txcolor, float title_txsize, int player_bgcolor) {

		Intent intent = new Intent(c, GosMediaBoxPlayer.class);
		intent.putExtra(EXTRA_GMBPATH, path);
		intent.putExtra(EXTRA_GMBP_TITLE_BGCOLOR, title_bgcolor);
		intent.putExtra(EXTRA_GMBP_TITLE_TXTCOLOR, title_txcolor);
		intent.putExtra(EXTRA_GMBP_TITLE_TXTSIZE, title_txsize);
		intent.putExtra(EXTRA_GMBP_PLAYER_BGCOLOR, player_bgcolor);
		c.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		final int title_height = ViewsUtils.dp2px(this, 48);
		final int MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
		final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
		final int CONTRL_HEIGHT = ViewsUtils.dp2px(this, 60);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// title
		mTitleContainer = new RelativeLayout(this);
		root.addView(mTitleContainer, new LinearLayout.LayoutParams(MATCH_PARENT,
				title_height));

		// videoview container
		mVideoViewContainer = new RelativeLayout(this);
		// The video area gets the screen height minus three title heights, which leaves room for
		// the title bar and the control row (each one title height tall) plus one more. For
		// example, if dp2px gives 144 px on a 1920 px screen, the area is 1920 - 432 = 1488 px.
		LinearLayout.LayoutParams vvcParams = new LinearLayout.LayoutParams(MATCH_PARENT,
				dm.heightPixels - title_height * 3);
		root.addView(mVideoViewContainer, vvcParams);

		mVideoContrl = new LinearLayout(this);
		LinearLayout.LayoutParams contrlParams = new LinearLayout.LayoutParams(MATCH_PARENT,
				title_height);
		root.addView(mVideoContrl, contrlParams);
		// CONTRL_HEIGHT is passed as txtWidth, so it sets the width of each time label, not a
		// height.
		reSetContrlView(MATCH_PARENT, dm.widthPixels, WRAP_CONTENT,
				CONTRL_HEIGHT);
		// title rule
		mTxtTitle = new TextView(this);
		mTxtTitle.setText("");
		mTxtTitle.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams ttParams = new RelativeLayout.LayoutParams(
				WRAP_CONTENT, MATCH_PARENT);
		ttParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mTitleContainer.addView(mTxtTitle, ttParams);

		// create videoview
		mVideoView = new VideoViewImpl(this);
		RelativeLayout.LayoutParams vvParams = new RelativeLayout.LayoutParams(
				MATCH_PARENT, MATCH_PARENT);
		vvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mVideoViewContainer.addView(mVideoView, vvParams);

		setContentView(root);
		Intent intent = getIntent();
		if (intent != null) {
			int title_bgcolor = intent.getIntExtra(EXTRA_GMBP_TITLE_BGCOLOR,
					DEF_TITLE_BGCOLOR);
			int title_txcolor = intent.getIntExtra(EXTRA_GMBP_TITLE_TXTCOLOR,
					DEF_TITLE_TXTCOLOR);
			float title_txsize = intent.getFloatExtra(EXTRA_GMBP_TITLE_TXTSIZE,
					DEF_TITLE_TXTSIZE);
			int player_bgcolor = intent.getIntExtra(EXTRA_GMBP_PLAYER_BGCOLOR,
					DEF_PLAYER_BGCOLOR);
			root.setBackgroundColor(player_bgcolor);
			mTitleContainer.setBackgroundColor(title_bgcolor);
			mTxtTitle.setTextColor(title_txcolor);
			if (title_txsize != DEF_TITLE_TXTSIZE) {
				mTxtTitle.setTextSize(title_txsize);
			}
			// The explicit extra wins; the data Uri is only consulted when the extra is null or
			// empty.
			mPath = intent.getStringExtra(EXTRA_GMBPATH);
			if (TextUtils.isEmpty(mPath)) {
				Uri uri = intent.getData();
				if (uri != null) {
					mPath = uri.getPath();
				}
			}

			mGosMediaBoxReader = new GosMediaBoxReader(this);
		}
	}

	/**
	 * Builds the control row as start label, seek bar, end label. The bar is screenWidth -
	 * 2*txtWidth - 10 wide, so with its 5 px margins on each side the three views fill the screen
	 * width exactly. For example, 1080 - 2*180 - 10 = 710, and 710 + 10 + 360 = 1080.
	 */
	protected void reSetContrlView(int match_parent, int screenWidth,
			int wrapContent, int txtWidth) {
		LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(txtWidth, match_parent);
		mTxtStart = new TextView(this);
		mTxtStart.setGravity(Gravity.LEFT);
		mVideoContrl.addView(mTxtStart, startParams);

		LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(screenWidth
				- txtWidth * 2 - 10, wrapContent);
		barParams.leftMargin = 5;
		barParams.rightMargin = 5;
		mSeekBar = new SeekBar(this);

		mVideoContrl.addView(mSeekBar, barParams);
		mSeekBar.setOnSeekBarChangeListener(this);

		LinearLayout.LayoutParams endParams = new LinearLayout.LayoutParams(txtWidth, match_parent);
		mTxtEnd = new TextView(this);
		mTxtEnd.setGravity(Gravity.RIGHT);
		mVideoContrl.addView(mTxtEnd, endParams);

		mTxtStart.setText("00:00");
		mTxtEnd.setText("00:00");
	}

	/**
	 * These listener methods are empty, so the seek bar only shows progress set from
	 * onNewVideoFrame.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resetting the gate makes video display wait for a fresh key frame after every resume.
		mFirstIFrame = false;
		if (mVideoView != null) {
			mVideoView.onResume();
		}
		if (mPath != null) {

			// For "/x/cam1.gmb", nameStart points past the last "/" and extStart at ".gmb", which
			// gives the title "cam1". For "/x/cam1" there is no ".gmb", so the title is "cam1". A
			// path with no "/" or one ending in "/" is shown whole.
			if (mPath.contains("/") && !mPath.endsWith("/")) {
				// The title is the file name between the last "/" and ".gmb". A path with a "/"
				// but no ".gmb" after it keeps the whole file name.
				int nameStart = mPath.lastIndexOf("/") + 1;
				int extStart = mPath.indexOf(".gmb", nameStart);
				mTxtTitle.setText(mPath.substring(nameStart,
						extStart < 0 ? mPath.length() : extStart));
			} else {
				mTxtTitle.setText(mPath);
			}
		}

		// Each resume stops any earlier audio thread and builds a fresh AudioPlayer, so audio from
		// before a pause never feeds the new pipe.
		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
		}
		mAudioPlayer = new AudioPlayer();
		mAudioPlayer.start();

		// setPath closes the previously open box and opens mPath again. It has to run before
		// mGMBox's fields are read below.
		mGosMediaBoxReader.setPath(mPath);
		mGosMediaBoxReader.setCallback(this);
		// For example, vtsBegin 100 and vtsEnd 190 give mTime 90, which shows as "01:30" and
		// becomes the seek bar maximum.
		if (mGosMediaBoxReader.mGMBox != null) {
			int start = mGosMediaBoxReader.mGMBox.vtsBegin;
			int end = mGosMediaBoxReader.mGMBox.vtsEnd;
			mTime = (end - start);
			mTxtEnd.setText(getCurrentTime(mTime));
			mSeekBar.setMax(mTime);
			mSeekBar.setProgress(0);
		}
		// The thread starts last, after the callback and the seek bar are ready, because frames
		// are dispatched as soon as it runs.
		mGosMediaBoxReader.start();
	}

	/**
	 * Splits seconds into minutes and seconds, so 125 gives "02:05". Minutes are not capped at 59:
	 * 3600 gives "60:00".
	 */
	private String getCurrentTime(int second) {
		return second == 0 ? "00:00" : String.format("%02d:%02d",
				(second / 60), (second % 60));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFirstIFrame = false;
		// The callback is cleared before the threads are stopped, so a frame the reader is still
		// handling is no longer delivered to this activity.
		mGosMediaBoxReader.setCallback(null);
		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
		}
		mGosMediaBoxReader.stop();
		if (mVideoView != null) {
			mVideoView.onPause();
		}
	}

	@Override
	public void onNewAudioFrame(GosMediaBox.GMBFrame frame) {
		dbg.i(frame.gs_frameRate_samplingRate, frame.iKeyFrame,
				frame.isKeyFrame, frame.iDataSize);
		// 播放
		if (mAudioPlayer != null) {
			// AudioPlayer drops the frame unless its AACPlayer is playing.
			mAudioPlayer.write(frame);
		}
	}

	/**
	 * Gate set by the first video key frame; until then frames update progress but are not drawn,
	 * so display starts at a key frame.
	 */
	private boolean mFirstIFrame = false;
	/**
	 * Holds the first video frame's lTime / 1000; zero means it has not been set yet. Progress is
	 * measured from this value.
	 */
	private long mFirstTs;

	@Override
	public void onNewVideoFrame(final GosMediaBox.GMBFrame frame) {
		if (!mFirstIFrame && frame.isKeyFrame) {
			mFirstIFrame = true;
		}
		if (mFirstTs == 0) {
			mFirstTs = frame.lTime / 1000;
		}
		// This method runs on the reader thread, so UI updates are posted. For example, a first
		// frame with lTime 5000000 sets mFirstTs to 5000, and a later frame with lTime 5030000
		// gives now = 30, shown as "00:30".
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int now = (int) (frame.lTime / 1000 - mFirstTs);
				dbg.i("setProgress  sum:" + mTime, "current:" + now);
				mSeekBar.setProgress(now);
				mTxtStart.setText(getCurrentTime(now));
			}
		});
		// 显示
		if (mFirstIFrame && mVideoView != null) {
			// The frame's lTime is narrowed to int for the view's timestamp argument.
			mVideoView.displayH264Frame(frame.dataBuf, frame.iDataSize,
					frame.isKeyFrame, (int) frame.lTime, frame.width,
					frame.height);
		}
	}

	/**
	 * Feeds raw audio frame bytes into an AACPlayer through a piped stream pair. The player runs
	 * on its own thread, and write is called from the reader thread.
	 */
	private static class AudioPlayer implements Runnable {

		private Thread mAudioPlayThread;

		protected volatile boolean mAudioRecving = false;

		private PipedOutputStream mAudioStream;
		/**
		 * Set true just before play and by playerStarted, and set false by stop and by the
		 * stopped, interrupted and exception callbacks. It is volatile because the player thread,
		 * the AACPlayer callbacks and the reader thread all touch it.
		 */
		private volatile boolean mIsAudioPlaying = false;
		private AACPlayer mAudioPlayer;

		public AudioPlayer() {
		}

		/**
		 * Starts a new player thread only while not playing, interrupting any earlier thread
		 * object first. The flag itself turns true inside run.
		 */
		void start() {
			if (!mIsAudioPlaying) {
				if (mAudioPlayThread != null) {
					mAudioPlayThread.interrupt();
				}
				mAudioPlayThread = new Thread(this);
				mAudioPlayThread.start();
			}
		}

		/**
		 * Acts only while playing: it stops the AACPlayer, clears the flag and interrupts the
		 * thread, so a second call does nothing.
		 */
		void stop() {
			if (mIsAudioPlaying) {
				if (mAudioPlayer != null) {
					mAudioPlayer.stop();
				}
				mIsAudioPlaying = false;
				if (mAudioPlayThread != null) {
					mAudioPlayThread.interrupt();
				}
				mAudioPlayThread = null;
			}
		}

		/**
		 * Frames are dropped until run has set the flag and created mAudioStream. A write into a
		 * full pipe blocks, so the reader thread is paced by how fast AACPlayer reads.
		 */
		void write(GosMediaBox.GMBFrame gframe) {
			if (!mIsAudioPlaying) {
				return;
			}
			if (gframe == null || gframe.dataBuf == null) {
				return;
			}
			if (mAudioStream != null) {
				try {
					mAudioStream.write(gframe.dataBuf);
				} catch (IOException e) {
					dbg.e(e);
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			// The pipe is created on the player thread, so write sees a null stream until run has
			// started.
			mAudioStream = new PipedOutputStream();
			PipedInputStream pi = new PipedInputStream();

			try {
				pi.connect(mAudioStream);
			} catch (IOException e2) {
				e2.printStackTrace();
				dbg.e(e2);
			}
			final int audioBufferCapacityMs = 92;
			final int decodeBufferCapacityMs = 384;
			// The two capacities, in milliseconds, size AACPlayer's output and decode buffers.
			mAudioPlayer = new AACPlayer(audioBufferCapacityMs,
					decodeBufferCapacityMs, new AACPlayerCallback() {

						@Override
						public void playerStopped(int perf) {
							dbg.e("called");
							mIsAudioPlaying = false;
						}

						@Override
						public void playerStarted() {
							mIsAudioPlaying = true;
						}

						@Override
						public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs,
								int audioBufferCapacityMs) {
						}

						@Override
						public void playerMetadata(String key, String value) {
							dbg.e("called");
						}

						@Override
						public void playerInterrupted() {
							dbg.e("called");
							mIsAudioPlaying = false;
						}

						@Override
						public void playerException(Throwable t) {
							dbg.e("called");
							mIsAudioPlaying = false;
						}

						@Override
						public void playerAudioTrackCreated(
								AudioTrack audioTrack) {
							dbg.e("called");
						}
					});
			try {

				// The flag is set before play so that write begins feeding the pipe that play
				// reads from.
				mIsAudioPlaying = true;
				mAudioPlayer.play(pi);
				dbg.i("====>");
			} catch (Exception e) {
				dbg.e(e);
				e.printStackTrace();
				mIsAudioPlaying = false;
			}

			// Both pipe ends are closed once play returns or throws.
			if (pi != null) {
				try {
					pi.close();
				} catch (IOException e1) {
					dbg.e(e1);
					e1.printStackTrace();
				}
			}

			try {
				if (mAudioStream != null) {
					mAudioStream.close();
				}
			} catch (IOException e) {
				dbg.e(e);
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads frames one by one from a GosMediaBox on its own thread and dispatches them to the
	 * callback by type. It holds the activity only through a WeakReference, used to set the video
	 * view's aspect ratio.
	 */
	private static class GosMediaBoxReader implements Runnable {
		/**
		 * Public because onResume reads vtsBegin and vtsEnd from it directly.
		 */
		public GosMediaBox mGMBox;
		private Thread mThread;
		private boolean mRunning;
		private GosMediaBox.OnGosMediaBoxCallback mGmbCallback;
		private WeakReference<GosMediaBoxPlayer> mWeakAct;

		public GosMediaBoxReader(GosMediaBoxPlayer activity) {
			mWeakAct = new WeakReference<GosMediaBoxPlayer>(activity);
		}

		/**
		 * Closes any open box, opens a new one when path is non-null, and passes the box's width
		 * and height as a ratio to the activity's video view.
		 */
		void setPath(String path) {
			if (mGMBox != null) {
				mGMBox.close();
			}
			if (path != null) {
				mGMBox = new GosMediaBox(path);
			}
			if (mWeakAct != null) {
				GosMediaBoxPlayer player = mWeakAct.get();
				if (player != null && mGMBox != null) {
					// This is skipped when no box is open, for example when path was null.
					VideoRatio ratio = VideoRatio.parse(mGMBox.vwidth,
							mGMBox.vheight);
					if (player.mVideoView != null) {
						dbg.e("ratio=" + ratio);
						player.mVideoView.setRatio(ratio);
					}
				}
			}
		}

		void setCallback(GosMediaBox.OnGosMediaBoxCallback cb) {
			mGmbCallback = cb;
		}

		/**
		 * mRunning turns true only inside run, so a thread is created here whenever no loop is
		 * currently running.
		 */
		void start() {
			if (!mRunning) {
				if (mThread != null) {
					mThread.interrupt();
				}
				mThread = new Thread(this);
				mThread.start();
			}
		}

		/**
		 * Clearing mRunning and interrupting ends the loop. If the thread is asleep, the
		 * InterruptedException is caught, the interrupt status is cleared, and the while test on
		 * mRunning then stops it.
		 */
		void stop() {
			if (mRunning) {
				mRunning = false;
				if (mThread != null) {
					mThread.interrupt();
					mThread = null;
				}
			}
		}

		@Override
		public void run() {
			mRunning = true;
			// The loop ends on interrupt, on stop, or when readMediaFrame returns null, including
			// when no box is open.
			while (mRunning) {
				if (Thread.interrupted()) {
					break;
				}
				GosMediaBox.GMBFrame gframe = mGMBox != null ? mGMBox.readMediaFrame() : null;
				if (gframe != null) {
					// data type 0 is video, 1 is audio
					switch (gframe.iDataType) {
					case 0:
						if (mGmbCallback != null) {
							mGmbCallback.onNewVideoFrame(gframe);
							try {
								// Only video frames are paced: at vfps 25 the thread sleeps 1000 /
								// 25 = 40 ms after each one, while audio frames are dispatched
								// back to back.
								Thread.sleep(1000 / mGMBox.vfps);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						break;
					case 1:
						if (mGmbCallback != null) {
							mGmbCallback.onNewAudioFrame(gframe);
						}
						break;
					}
				} else {
					// A null frame ends playback and resets mRunning, so a later start can launch
					// a new thread.
					mRunning = false;
					break;
				}
			}
		}

	}

}
