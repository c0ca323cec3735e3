/*
 * Plays the playback controller's current and following items full-size in a VideoView, moving on
 * when a clip completes and looping it when the play list holds a single item. Each advance goes
 * through uiHandler on the main looper, right after completion or 500 ms after a playback or load
 * error. When no item is available, the video is hidden and start() runs again at the next item's
 * start time. The MediaPlayer handed to onPrepared is kept so EventBus sound events can mute or
 * unmute it; stop() cancels pending messages and releases it, and init() must run before start()
 * because it creates the VideoView.
 */
package com.fenletor.layout.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.orhanobut.logger.Logger;
import com.fenletor.common.VideoSoundControlEvent;
import com.fenletor.layout.BaseLayout;
import com.fenletor.layout.data.LayoutType;
import com.fenletor.media.playback.PlayItem;
import com.fenletor.media.playback.PlaybackManager;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoPlayer extends BaseLayout {
    private static final String TAG = VideoPlayer.class.getSimpleName();

    private VideoView videoView;

    private MediaPlayer mMediaPlayer;

    /**
     * Message code handled by uiHandler to load the next item; the completion, error and setVideo
     * failure paths all send it.
     */
    private final int PLAY_NEXT_VIDEO = 1;

    /**
     * Bound to the main looper so video changes run on the UI thread whichever thread posted the
     * message.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case PLAY_NEXT_VIDEO:
                    setNextVideo();
                    break;
            }
        }
    };

    public VideoPlayer(Context context, LayoutType layoutType) {
        super(context, layoutType);
    }

    @Override
    public boolean init() {
        videoView = new VideoView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(lp);
        getParent().addView(videoView);

        return super.init();
    }

    @Override
    public void start() {
        // start sound control; start() is re-entered by the scheduled retry
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // With nothing playable now, no listeners are attached and this call ends after arranging
        // a delayed start().
        if (!getPlaybackController().hasItemAvailable()) {
            scheduleNextAvailable();
            return;
        }

        startUp();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Kept for stop() and the sound-control handlers; it stays set until stop()
                // releases it.
                mMediaPlayer = mp;
                // With one item, looping replays it inside the MediaPlayer, so no completion fires
                // to reload it.
                if (getPlaybackController().getPlayList().size() == 1) {
                    mp.setLooping(true);
                }

                startVideoPlayback(mp);
                Log.i(TAG, "width " + mp.getVideoWidth() + " height " + mp.getVideoHeight());
                Log.i(TAG, "width " + videoView.getWidth() + " height " + videoView.getHeight());
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // Availability is checked again at each completion, so a schedule window that has
                // just closed hides the video and waits instead of loading the next item.
                if (!getPlaybackController().hasItemAvailable()) {
                    scheduleNextAvailable();
                    return;
                }

                uiHandler.sendMessage(Message.obtain(uiHandler, PLAY_NEXT_VIDEO));
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // reset() returns the failed player to its idle state; returning true marks the
                // error as handled, so the completion listener is not called for it as well.
                mp.reset();
                // a failing file is tried again after a pause, not right away
                uiHandler.sendMessageDelayed(Message.obtain(uiHandler, PLAY_NEXT_VIDEO), 500);
                return true;
            }
        });
    }

    @Override
    public void stop() {
        // stop sound control
        EventBus.getDefault().unregister(this);

        // Clearing all messages and callbacks drops any pending PLAY_NEXT_VIDEO and any scheduled
        // start() retry, so nothing resumes playback after stop.
        uiHandler.removeCallbacksAndMessages(null);

        videoView.stopPlayback();
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
            Logger.d("video player stop exception " + e);
        }
    }

    @Override
    public void restart() {
        super.restart();
        // stop() before start() empties the handler queue and releases the old player before the
        // listeners are attached again.
        stop();
        start();
    }

    private void startUp() {
        PlayItem item = getPlaybackController().getCurrentItem();
        item.setPlaying(true); // so that the next item follows this one, as in ImageShowcase.startup
        setVideo(item);
    }

    private void setNextVideo() {
        // With several items the controller advances; with one, the same item is loaded again, as
        // happens after an error retry.
        if (getPlaybackController().getPlayList().size() > 1) {
            setVideo(getPlaybackController().getNextItem());
        } else {
            setVideo(getPlaybackController().getCurrentItem());
        }
    }

    private void setVideo(PlayItem item) {

        try {
            // Hidden first so a null item leaves the view invisible; setVideoURI begins
            // asynchronous preparation, which ends in the onPrepared listener.
            videoView.setVisibility(View.INVISIBLE);

            if (item != null) {
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoURI(item.getContentUri());
            }

        } catch (Exception e) {
            Log.d(TAG, "setVideo", e);
            videoView.stopPlayback();
            uiHandler.sendMessageDelayed(Message.obtain(uiHandler, PLAY_NEXT_VIDEO), 500);
        }

    }

    private void startVideoPlayback(MediaPlayer mediaPlayer) {
        // Seeking to 0 makes every prepared clip start from its beginning.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
    }

    private void scheduleNextAvailable() {
        videoView.setVisibility(View.INVISIBLE);
        PlayItem playItem = getPlaybackController().getNextAvailableItem();
        if (playItem == null) return; // no list for today: stay hidden instead of failing the panel
        Calendar currentTime = PlaybackManager.getInstance().getCurrentTime();
        Calendar itemStartTime = PlaybackManager.getInstance().ParseTime(playItem.getStartTime());
        // Delay in ms until the next item's start time, moved to tomorrow when today's start has
        // passed. Example: at 18:00 with a 09:00 start the difference is -9 h, so a day is added
        // and the retry fires in 15 h, 54,000,000 ms.
        long duration = itemStartTime.getTimeInMillis() - currentTime.getTimeInMillis();

        if (duration <= 0) { //itemStartTime + 1day
            itemStartTime.add(Calendar.DAY_OF_YEAR, 1);
            duration = itemStartTime.getTimeInMillis() - currentTime.getTimeInMillis();
        }

        Log.i(TAG, String.format("no video available! retry after %1$dms", duration));

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                start();
            }
        };

        // Posted on uiHandler so stop() can cancel it through removeCallbacksAndMessages.
        uiHandler.postDelayed(runnable, duration);
    }

    // video sound control
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSoundControlEvent.SoundPause refresh) {
        Logger.d("sound pause");
        try {
            // Delivered on the main thread; the volume is zeroed instead of pausing, so the clip
            // keeps its position, and only while it is actually playing.
            if (mMediaPlayer == null) return;
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.setVolume(0, 0);
            }
        } catch (Exception e) {
            Logger.d("SoundPause error @" + e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSoundControlEvent.SoundRestart refresh) {
        Logger.d("sound restart");
        try {
            // Restores full volume on both channels; like the pause handler it acts only on a
            // player that exists and is playing.
            if (mMediaPlayer == null) return;
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.setVolume(1, 1);
            }
        } catch (Exception e) {
            Logger.d("SoundPause restart @" + e);
        }
    }
}
