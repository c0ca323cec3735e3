/*
 * Plays a controller-supplied playlist of local video files on a SurfaceView, one item after
 * another, and waits until the next scheduled start time when nothing is due. The constructor adds
 * the surface to the given view group, and playback begins only once the surface is created. From
 * there, playVideo prepares a new MediaPlayer asynchronously, onPrepared starts it, and
 * onCompletion calls playVideo again or notifies the cancel listener at the end of a non-looping
 * list. Destroying the surface or calling stop cancels pending retries and releases the player.
 */
package com.fenletor.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenletor.common.Debug;
import com.fenletor.media.playback.PlayItem;
import com.fenletor.media.playback.PlaybackController;
import com.fenletor.media.playback.PlaybackManager;

import java.io.IOException;
import java.util.Calendar;

/**
 * a playback for video
 */
public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		SurfaceHolder.Callback, MediaPlayer.OnSeekCompleteListener {

	static final String TAG = VideoPlayer.class.getSimpleName();

	/**
	 * Static, so every VideoPlayer instance shares this one player, and releasing it from any
	 * instance affects all of them.
	 */
	private static MediaPlayer mMediaPlayer = null;
	private int mVideoWidth;
	private int mVideoHeight;
	private SurfaceView mPreview = null;
	private SurfaceHolder mSurfaceHolder = null;
	private PlayItem item = null;
	private PlaybackController playbackController;

	private boolean mIsVideoSizeKnown = false;
	/**
	 * Set by onPrepared and cleared by doCleanUp; surfaceChanged and onVideoSizeChanged only start
	 * playback once it is true.
	 */
	private boolean mIsVideoReadyToBePlayed = false;

	Context mContext;
	ViewGroup mViewGroup;

	OnCancelListener onCancelListener;

	private Handler mRetryHandler = null;

	/**
	 * Leaves the context, view group and controller unset; only the three-argument constructor
	 * creates the surface that drives playback.
	 */
	public VideoPlayer() {
	}

	public VideoPlayer(Context context, ViewGroup viewGroup, String tagId) {
		mContext = context;
		mViewGroup = viewGroup;
		playbackController = PlaybackManager.getInstance()
				.getPlaybackController(tagId);

		mPreview = new SurfaceView(mContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		mPreview.setLayoutParams(lp);
		mViewGroup.addView(mPreview);
		mSurfaceHolder = mPreview.getHolder();
		// Registering the callback is what eventually starts playback: surfaceCreated calls
		// playVideo once the surface exists.
		mSurfaceHolder.addCallback(this);
	}

	public void onCompletion(MediaPlayer mp) {
		Debug.write(TAG, "onCompletion called");
		// Clearing the item here lets the next playVideo take whatever getNextItem returns rather
		// than reusing the finished item.
		item = null;

		// Playback ends only when the list is not looping and the finished item was the last one;
		// in every other case the next item is played.
		if (!playbackController.isLoop() && playbackController.isLast()) {
			if (onCancelListener != null) {
				onCancelListener.onCancel();
			}
		} else {
			playVideo();
		}
	}

	public void onPrepared(MediaPlayer mp) {
		Debug.write(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;

		startVideoPlayback();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Debug.write(TAG, "onError called : ");

		StringBuilder sb = new StringBuilder();

		sb.append("Media Player Error: ");

		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			sb.append("Not Valid for Progressive Playback");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			sb.append("Server Died");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			sb.append("Unknown");
			break;
		default:
			sb.append(" Non standard (");
			sb.append(what);
			sb.append(")");
		}

		// The log line ends with the raw what code and the extra code, so nonstandard codes stay
		// visible.
		sb.append(" (" + what + ") ");
		sb.append(extra);

		Debug.write(TAG, sb.toString());

		// Returning false makes MediaPlayer also call onCompletion, so an error moves playback on
		// the same way a finished video does.
		return false;
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Debug.write(TAG, "onVideoSizeChanged called");

		if (width == 0 || height == 0) {
			Log.w(TAG, "invalid video width(" + width + ") or height(" + height
					+ ")");
			// A zero dimension cannot size the surface, so the current item is abandoned and
			// playVideo picks the next one.
			playVideo();
			return;
		} else {
			mIsVideoSizeKnown = true;

			mVideoWidth = width;
			mVideoHeight = height;

			if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
				startVideoPlayback();
			}
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Debug.write(TAG, "surfaceChanged called");

		// Restarts a prepared but idle player from the beginning when the surface changes, for
		// example after a resize.
		if (mMediaPlayer != null && mIsVideoReadyToBePlayed
				&& !mMediaPlayer.isPlaying()) {
			Debug.write(TAG, "play video on surface changed");

			mMediaPlayer.seekTo(0);
			mMediaPlayer.start();
		}
	}

	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Debug.write(TAG, "surfaceCreated called");

		mSurfaceHolder = surfaceholder;
		playVideo();
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Debug.write(TAG, "surfaceDestroyed called");

		mSurfaceHolder = null;
		if (mRetryHandler != null) {
			mRetryHandler.removeCallbacksAndMessages(null);
		}
		releaseMediaPlayer();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Debug.write(TAG, "onBufferingUpdate percent:" + percent);

	}

	public void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			// The player is reset and released, then nulled, so later null checks treat it as
			// gone.
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	/**
	 * Start video playback.
	 */
	private void startVideoPlayback() {
		Debug.write(TAG, "startVideoPlayback");

		if (mSurfaceHolder != null) {
			mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

			mMediaPlayer.seekTo(0);
			mMediaPlayer.start();
		} else {
			// Without a surface there is nothing to draw on, so the item is treated as finished
			// and the normal completion path decides what comes next.
			onCompletion(mMediaPlayer);
		}
	}

	private void playVideo() {
		// Clearing the size and ready flags for each new item keeps stale state from the previous
		// player from starting this one early.
		doCleanUp();

		try {
			if (!playbackController.hasItemAvailable()) {
				PlayItem nextAvaliable = playbackController
						.getNextAvailableItem();

				Calendar now = Calendar.getInstance();
				Calendar next = playbackController.ParseTime(nextAvaliable
						.getStartTime());
				long nextAvaliableTime = next.getTimeInMillis()
						- now.getTimeInMillis();

				// start time already passed today, wait for tomorrow's slot
				if (nextAvaliableTime <= 0) {
					// Example: if next falls at 06:00 on the current day and now is 23:00, the
					// difference is minus 17 hours; adding a day gives 7 hours, which is
					// 25,200,000 ms.
					next.add(Calendar.DAY_OF_YEAR, 1);
					nextAvaliableTime = next.getTimeInMillis()
							- now.getTimeInMillis();
				}

				Log.i(TAG, String.format(
						"no video available! retry after %1$dms",
						nextAvaliableTime));

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						playVideo();
					}

				};
				// The retry runs on the Looper of the thread that first reaches this branch, so that
				// thread must have one.
				if (mRetryHandler == null) {
					mRetryHandler = new Handler();
				}
				mRetryHandler.postDelayed(runnable, nextAvaliableTime);
			} else {
				// If getNextItem returns null, item keeps its previous value, and when that is
				// also null no player is created.
				PlayItem temp = playbackController.getNextItem();
				if (temp != null) {
					item = temp;
				}

				if (item != null) {

					Debug.write(TAG,
							"Video path : "
									+ Uri.fromFile(item.getFile()).toString());

					Debug.write(TAG, "start, release last player");

					releaseMediaPlayer();

					mMediaPlayer = new MediaPlayer();

					mMediaPlayer.setOnPreparedListener(this);
					mMediaPlayer.setOnVideoSizeChangedListener(this);
					mMediaPlayer.setOnCompletionListener(this);
					mMediaPlayer.setOnErrorListener(this);
					mMediaPlayer.setOnBufferingUpdateListener(this);

					mMediaPlayer.setDataSource(mContext,
							Uri.fromFile(item.getFile()));
					mMediaPlayer.setDisplay(mSurfaceHolder);
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mMediaPlayer.prepareAsync();
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "error: " + e.getMessage(), e);

			// mark the item as unplayable when its file cannot be read
			if (e instanceof IOException) {
				item.setCorrupt(true);
			}

			// A retry happens only when the playlist has more than one entry; with a single entry,
			// playback stops after the failure.
			if (playbackController.getPlayList().size() > 1) {
				item = null;
				playVideo();
			}
		}
	}

	public void setOnCancelListener(OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
	}

	public void stop() {

		if (mRetryHandler != null) {
			// Pending retries are removed first so that a delayed playVideo cannot create a new
			// player after stop.
			mRetryHandler.removeCallbacksAndMessages(null);
		}
		releaseMediaPlayer();

		if (onCancelListener != null) {
			onCancelListener.onCancel();
		}
	}

	public static interface OnCancelListener {
		public void onCancel();
	}
}
