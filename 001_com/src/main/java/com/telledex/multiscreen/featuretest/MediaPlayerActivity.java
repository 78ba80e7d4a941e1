/*
 * Plays one media URI full-screen in an endless loop for device testing, keeping the screen on and
 * holding a wake lock. It records start and loop counters in system properties and on the
 * hardware-test overlay. onCreate picks a player, raises the start counter and adds a listener
 * that starts playback on PREPARED and replays on COMPLETED. It then initializes the player, binds
 * the SurfaceView and calls playVideo. A player error, a failed call or a pause finishes the
 * activity; onDestroy releases the player, the log tags and the wake lock.
 */
package com.telledex.multiscreen.featuretest;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.TextView;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.R;
import com.telledex.multiscreen.debug.DebugWindowHWTest;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.core.IMediaPlayer;
import com.telledex.simpleplayer.core.PlayerEventListener;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.simpleplayer.core.TrackInfo;
import com.telledex.simpleplayer.core.exception.InvokeException;
import com.telledex.simpleplayer.player.SystemPlayer;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.MLog;
import com.telledex.utils.WakeLockUtils;

public class MediaPlayerActivity extends Activity {

	private final String TAG = "DongleTest";

	/**
	 * Counts playVideo calls made by this activity instance: the first play makes it 1, and each
	 * completed loop adds one. It restarts at zero for a new activity.
	 */
	private int mVideoLoopCount = 0;

	private IMediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		WakeLockUtils.aquireWakeLock();

		MLog.i(TAG, "MediaPlayerActivity onCreate");
		setContentView(R.layout.activity_media_player);

		final Uri uri = getIntent().getParcelableExtra("mediaUri");

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.factory_surface_view);
		surfaceView.requestFocus();

		TextView textView = (TextView) findViewById(R.id.factory_text_view);

		mPlayer = createPlayer();

		textView.setText(mPlayer.getTag());

		// The start counter is kept in a sys.* property, so it survives activity restarts; for
		// example, a missing value reads as 0 and the first launch writes "1".
		int playStart = SystemProperties.getInt("sys.landerel.mediaplayer.start", 0);
		playStart++;
		SystemProperties.set("sys.landerel.mediaplayer.start", "" + playStart);

		mPlayer.addEventListener(new PlayerEventListener() {

			@Override
			public void onTrackChanged(TrackInfo oldTrack, TrackInfo newTrack) {

			}

			@Override
			public void onStateChanged(PlayerState oldState, PlayerState newState) {
				switch (newState) {
					case PREPARED:
						try {
							// Playback begins only after the player reports PREPARED following
							// setMedia; if start fails, the activity closes.
							mPlayer.start();
						} catch (InvokeException e) {
							e.printStackTrace();
							finish();
						}
						break;
					case COMPLETED:
						MLog.i(TAG, "play complete");
						// Each completion replays the same URI, which raises the loop counter and
						// refreshes the overlay.
						playVideo(uri);
						break;

					default:
						break;
				}
			}

			@Override
			public void onSeekCompleted(long position) {

			}

			@Override
			public void onEventOccured(String arg0, Object... arg1) {

			}

			@Override
			public void onError(int arg0, String arg1, Object arg2) {
				MLog.d(TAG, "onError: arg0 = " + arg0 + " arg1 = " + arg1 + " arg2 = " + arg2);
				finish();
			}

			@Override
			public void onBufferStateChanged(boolean buffering) {
				if (buffering) {
					MLog.d(TAG, "Buffering start");
				} else {
					MLog.d(TAG, "Buffering end");
				}
			}

			@Override
			public void onPlayNextMedia() {

			}

			@Override
			public void onBufferUpdate(long percentage) {

			}

			@Override
			public void onVideoAreaChanged(int left, int top, int width, int height) {

			}

		});

		try {
			// finish() only schedules the activity to close and does not leave onCreate, so the
			// steps after a failed call still run.
			mPlayer.initialize();
		} catch (InvokeException e) {
			e.printStackTrace();
			finish();
		}

		try {
			mPlayer.setWindow(surfaceView);
		} catch (InvokeException e) {
			e.printStackTrace();
			finish();
		}

		playVideo(uri);

		startLogcat();
	}

	@Override
	protected void onDestroy() {
		mPlayer.release();

		stopLogcat();

		WakeLockUtils.releaseWakeLock();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Any pause, such as another window coming to the front, ends the test, and onDestroy then
		// does the cleanup.
		finish();
	}

	private IMediaPlayer createPlayer() {
		// Prefers the Landerel player and falls back to SystemPlayer when the factory returns
		// null.
		IMediaPlayer iMediaPlayer = SimplePlayer.newLanderelPlayer(
				getApplicationContext(), Looper.getMainLooper(), false, null);
		if (iMediaPlayer == null) {
			iMediaPlayer = new SystemPlayer(getApplicationContext(),
					Looper.getMainLooper(), false, null);
		}
		return iMediaPlayer;
	}

	public void playVideo(Uri uri) {
		mVideoLoopCount++;
		MLog.i(TAG, "play start: " + uri.getPath());
		MLog.i(TAG, "loop count: " + mVideoLoopCount);
		SystemProperties.set("sys.landerel.mediaplayer.loop", "" + mVideoLoopCount);
		// With no boot count property, the first run shows "System boot times:N/A player start
		// count:1 play loop count:1".
		DebugWindowHWTest.getInstance(ContextUtil.getContext()).show("System boot times:"
				+ SystemProperties.get("persist.boot.times", "N/A")
				+ " player start count:" + SystemProperties.getInt("sys.landerel.mediaplayer.start", 0)
				+ " play loop count:" + mVideoLoopCount);

		try {
			// A failed reset is only logged, and setMedia is still tried; only a setMedia failure
			// closes the activity.
			mPlayer.reset();
		} catch (InvokeException e1) {
			e1.printStackTrace();
		}

		try {
			mPlayer.setMedia("video/unknown", uri, 0L);
		} catch (InvokeException e) {
			e.printStackTrace();
			finish();
		}
	}

	private void startLogcat() {
		// The DLNA and airplay tags are set to debug level for the test, and stopLogcat clears
		// them with empty values, in the same way as QimoDebug.
		SystemProperties.set("log.tag.DLNA", "D");
		SystemProperties.set("log.tag.airplay", "D");
	}

	private void stopLogcat() {
		SystemProperties.set("log.tag.DLNA", "");
		SystemProperties.set("log.tag.airplay", "");
	}
}
