/*
 * Runs a timed image slideshow inside a full-size container that init() adds to the parent view.
 * start() shows the current playlist item through startup(). When the list has more than one item,
 * a handler-driven tick then calls animateImageWithDuration, which loads the next item at child
 * index 1, and the tick reschedules itself after the returned delay. Images load asynchronously.
 * Their completion callback adds the view and runs animateEffect, which animates child 0 out and
 * child 1 in. When the in-animation ends, animationEndHandler removes child 0 after 500 ms. The
 * preventMultiTouch flag is shared by the tick path, the swipe handlers and the animation and
 * loading callbacks, and blocks swipes while a transition is pending.
 */
package com.fenletor.layout.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.fenletor.common.Debug;
import com.fenletor.common.R;
import com.fenletor.common.StoppableRunnable;
import com.fenletor.layout.BaseLayout;
import com.fenletor.layout.data.LayoutType;
import com.fenletor.layout.pickup.PickupNumberDisplay;
import com.fenletor.media.playback.PlayItem;
import com.fenletor.media.playback.PlaybackManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import pl.droidsonroids.gif.GifDrawable;

public class ImageShowcase extends BaseLayout {

    private static final String TAG = ImageShowcase.class.getSimpleName();
    /**
     * Set only when start() sees more than one playlist item; nextImage() and previousImage() act
     * only while it is non-null.
     */
    private Handler showcaseHandler = null;
    /**
     * The repeating tick; stop() both flags it stopped and removes it from showcaseHandler.
     */
    private StoppableRunnable showcaseRunnable = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private RelativeLayout container;

    /**
     * Used both for start()'s retry while no item is available and for animationEndHandler's
     * delayed view removal; stop() clears every callback posted on it.
     */
    private Handler mhandler = null;
    /**
     * Created once on the first animation end and reused for every later delayed removal of the
     * outgoing view.
     */
    private Runnable mRunnable = null;

    /**
     * When set, start() subtracts the time elapsed since this moment from the first interval.
     * While it is non-null, startup() and animateImageWithDuration skip their own processing-time
     * correction. start() resets it to null after its first use.
     */
    private Calendar fineTuneStart = null;

    /**
     * Cleared by startup(); while it is still true, animateImageWithDuration carries on even when
     * the next item is null.
     */
    private boolean startup = true;

    private boolean swipeable = false;
    /**
     * Last delay computed for the tick; resetDelay() reposts the tick with this value.
     */
    private int intervalMillis = 0;
    private Bitmap bitmap = null;
    private Bitmap bitmap2 = null;
    /**
     * Selects which bitmap and drawable reference animationEndHandler drops; cleanUp() resets it
     * to 1.
     */
    private int curBitmap = 1;

    private Drawable drawable1 = null;

    private Drawable drawable2 = null;
    /**
     * Codes mapped by AnimationType to pairs of in and out animations; 0 and any unrecognized
     * value fall back to the on/off pair.
     */
    private static final int IMAGE_ANIMATION_UNKNOWN = 0;
    private static final int IMAGE_ANIMATION_FADE = 1;
    private static final int IMAGE_ANIMATION_SWITCH = 2;
    private static final int IMAGE_ANIMATION_ZOOM = 3;
    private static final int IMAGE_ANIMATION_360_ZOOM = 4;
    private static final int IMAGE_ANIMATION_SLIDE_LEFT = 5;
    private static final int IMAGE_ANIMATION_SLIDE_RIGHT = 6;
    private static final int IMAGE_ANIMATION_SLIDE_DOWN = 7;
    private static final int IMAGE_ANIMATION_SLIDE_UP = 8;
    private static final int IMAGE_ANIMATION_CURTAIN_X = 9;
    private static final int IMAGE_ANIMATION_CURTAIN_Y = 10;
    private static final int IMAGE_ANIMATION_TURN_DOWN = 11;
    private static final int IMAGE_ANIMATION_TURN_UP = 12;
    /**
     * True from the start of a transition until its views settle; swipes are ignored while it is
     * set.
     */
    private boolean preventMultiTouch = false;
    /**
     * Read each time a view is created, so changing it affects only images loaded afterwards.
     */
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;
    private ArrayList<PickupNumberDisplay> pickupNumberDisplays = new ArrayList<>();
    /**
     * A fling must travel more than this many pixels along X, and exceed the next constant in
     * pixels per second along X, to count as a swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Receives every touch event through the listener that swipeableListener installs on the
     * parent.
     */
    private final GestureDetector detector = new GestureDetector(getContext(), new SwipeGestureDetector());

    private SlideshowListener slideshowListener;


    public ImageShowcase(Context context, LayoutType layoutType) {
        super(context, layoutType);
    }


    /**
     * Every image view is added to this container, not to the parent directly, so cleanUp() can
     * clear the images with a single removeAllViews().
     */
    @Override
    public boolean init() {
        container = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        getParent().addView(container, params);

        return super.init();
    }

    @Override
    public void start() {
        // Any exception is only logged, which leaves nothing scheduled until start() is called
        // again.
        try {
            mhandler = new Handler();
            if (getPlaybackController().getPlayList().size() > 1) {
                // The repeating cycle is scheduled only when the playlist has more than one item.
                // A single item is shown once by startup() and never advanced (start() only looks
                // again while it waits for its time). This also leaves showcaseHandler null, so
                // nextImage() and previousImage() do nothing.
                showcaseHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        // Any message sent to this handler runs one tick at once; the normal
                        // schedule uses postDelayed directly.
                        showcaseHandler.post(showcaseRunnable);
                    }
                };
                showcaseRunnable = new StoppableRunnable() {
                    @Override
                    public void stoppableRun() {
                        intervalMillis = 0;
                        // An empty container means cleanUp() ran because no item was available.
                        // There is then nothing to animate from, so the image is shown plainly
                        // instead of through a transition.
                        if (container.getChildCount() == 0) {
                            intervalMillis = startup();
                        } else {
                            intervalMillis = animateNextImageWithDuration();
                        }

                        // Reschedules the tick, so each image stays for the delay returned for it.
                        showcaseHandler.postDelayed(this, intervalMillis);
                    }
                };

                // The first image appears without a transition, and the first tick waits for that
                // image's duration.
                intervalMillis = startup();
                if (fineTuneStart != null) {
                    Calendar currentTime = PlaybackManager.getInstance().getCurrentTime();
                    // Example: a 10 s item with fineTuneStart 3 s in the past gives 10000 - 3000 =
                    // 7000 ms. startup() skipped its own correction because fineTuneStart was
                    // still set.
                    intervalMillis -= (currentTime.getTimeInMillis() - fineTuneStart.getTimeInMillis());
                    Debug.write(TAG, "first start interval " + intervalMillis);
                    fineTuneStart = null;
                }
                showcaseHandler.postDelayed(showcaseRunnable, intervalMillis);
            } else if (!getPlaybackController().hasItemAvailable()) {
                // With no item available, startup() returns the wait until the next one, or 60 s.
                // start() then runs again and may take the repeating branch.
                mhandler.postDelayed(this::start, startup());
            } else {
                // A single available item is shown once and nothing is scheduled after it.
                startup();
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a full-size view with the current scale type; loadImage fills it once the bitmap
     * arrives.
     */
    private ImageView createImageView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        imageView.setScaleType(imageScaleType);
        imageView.setVisibility(View.VISIBLE);

        return imageView;
    }

    private void loadImage(PlayItem item, int index) {
        loadImage(item, index, null);
    }

    /**
     * Index 0 is used for the first image and index 1 for an incoming one. A non-null
     * animationType makes the load end in a transition.
     */
    private void loadImage(final PlayItem item, final int index, final AnimationType animationType) {
        final ImageView iv = createImageView();
        iv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        iv.setScaleType(imageScaleType);
        iv.setVisibility(View.VISIBLE);

        // A null item throws here. In animateImageWithDuration the catch then releases the swipe
        // lock and returns 60 s.
        Debug.write(TAG, String.format("load image %1$s.", item.getFile().getAbsolutePath()));

        item.getType();

        // Loading is asynchronous, so the callbacks below run later and may find the container
        // changed in the meantime.
        imageLoader.loadImage(item.getContentUri().toString(), new ImageLoadingListener() {

            @Override
            public void onLoadingCancelled(String arg0, View arg1) {
                // No transition will follow a cancelled or failed load, so the swipe lock is
                // released here.
                preventMultiTouch = false;
            }

            @Override
            public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
                if (slideshowListener != null){
                    slideshowListener.onImageChange();
                }
                if (Debug.isShowLayoutInfo()) {
                    showInfo();
                }
                iv.setImageBitmap(bitmap);
                // Clamping keeps addView within range. If the container was emptied in the
                // meantime, index 1 becomes 0 and the new view becomes the only child.
                container.addView(iv, Math.min(index, container.getChildCount()));
                // The first image is loaded with no type, so it simply appears.
                if (animationType != null) {
                    animateEffect(animationType);
                }
            }

            @Override
            public void onLoadingFailed(String arg0, View arg1,
                                        FailReason arg2) {
                preventMultiTouch = false;
            }

            @Override
            public void onLoadingStarted(String arg0, View arg1) {
            }
        });
    }

    /**
     * Animates child 0 out and child 1 in; which view sits at each index depends on the ordering
     * that loadImage and animationEndHandler maintain.
     */
    private void animateEffect(AnimationType type) {
        Animation in = AnimationUtils.loadAnimation(getContext(), type.getInId());
        Animation out = AnimationUtils.loadAnimation(getContext(), type.getOutId());

        // For zoom, 360 zoom and both curtain types, the outgoing view keeps its final animated
        // state and is then hidden.
        out.setFillAfter(type.isFillAfter());
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of the incoming animation starts the delayed removal of the outgoing
                // view.
                animationEndHandler();
            }
        });
        out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                preventMultiTouch = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A fill-after view would otherwise stay on its last animated frame; hiding it
                // leaves only the incoming view visible.
                if (animation.getFillAfter())
                    container.getChildAt(0).setVisibility(View.GONE);

                container.getChildAt(0).clearAnimation();
                container.getChildAt(0).destroyDrawingCache();
            }
        });
        // A transition needs both views. With one child, for example the first image, the new view
        // just appears and the lock is released.
        if (container.getChildCount() >= 2) {
            container.getChildAt(0).startAnimation(out);
            if (type.isFillAfter()) {
                // Fill-after types run one after the other: the incoming animation waits for its
                // own duration, so a 500 ms in-animation starts 500 ms late.
                in.setStartOffset(in.getDuration());
            }
            container.getChildAt(1).startAnimation(in);
        } else {
            preventMultiTouch = false;
        }
    }

    /**
     * URIs ending in gif, in any letter case, become an animated GifDrawable that is already
     * started. Any other URI is decoded at full ARGB_8888 size and shrunk if it is too wide or too
     * tall. Returns null after an IOException.
     */
    private Drawable getDrawable(Uri uri) {
        if (uri.toString().matches(".+[gG][iI][fF]$")) {
            try {

                Log.d(TAG, "play gif test");
                GifDrawable gifDrawable = new GifDrawable(getContext().getContentResolver(), uri);
                gifDrawable.start();
                return gifDrawable;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            try {
                InputStream is = getContext().getContentResolver().openInputStream(uri);
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opt.inDither = false;
                opt.inScaled = false;

                Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
                System.gc();
                is.close();

                Log.d(TAG, "bitmap size - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                //scale bitmap to reduce memory consuming
                int newWidth = bitmap.getWidth();
                int newHeight = bitmap.getHeight();
                // Example: 4096x3072 gives a height of (3072/4096)*2048 = 1536, so the result is
                // 2048x1536.
                if (newWidth > 2048) {
                    newHeight = (int) (((float) newHeight / newWidth) * 2048);
                    newWidth = 2048;

                    Log.d(TAG, "bitmap size - newWidth: " + newWidth + ", newHeight: " + newHeight);
                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                } else if (newHeight > 2048) {
                    // Example: 1000x3000 gives a width of (1000/3000)*2048 = 682.67, truncated to
                    // 682, so the result is 682x2048.
                    newWidth = (int) (((float) newWidth / newHeight) * 2048);
                    newHeight = 2048;

                    Log.d(TAG, "bitmap size - newWidth: " + newWidth + ", newHeight: " + newHeight);
                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                }

                return new BitmapDrawable(getResources(), bitmap);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * Decodes a file into an unscaled ARGB_8888 bitmap, with no density scaling; returns null
     * after an IOException.
     */
    private Bitmap getBitmap(File filePath) {
        Uri uri = Uri.fromFile(filePath);

        try {
            InputStream is = getContext().getContentResolver().openInputStream(uri);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opt.inDither = false;
            opt.inScaled = false;

            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
            System.gc();
            is.close();
            Debug.write(TAG, "bitmap size - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Moves one item forward using the outgoing item's own animation type, as the effect code 0
     * selects.
     */
    private int animateNextImageWithDuration() {
        return animateImageWithDuration(1, 0);
    }

    /**
     * Shows the current item without a transition and returns the delay until the next tick in ms.
     * Returns 60 s on any exception or on a day with no list. If no item is available, returns
     * the time until the next available item.
     */
    private int startup() {
        int durationMillis = 0;
        if (getPlaybackController().hasItemAvailable()) {
            try {

                Calendar startTime = PlaybackManager.getInstance().getCurrentTime();
                PlayItem curItem = getPlaybackController().getCurrentItem();
                // The item is flagged as playing before its image has loaded, because loading is
                // asynchronous.
                curItem.setPlaying(true);

                // Loads only into an empty container, so a repeated call does not stack a second
                // image over the first.
                if (container.getChildCount() == 0) {
                    loadImage(curItem, 0);
                }

                startup = false;
                if (curItem != null) {
                    Calendar endTime = PlaybackManager.getInstance().getCurrentTime();

                    // Example: a 10 s item whose load request took 40 ms gives 9960 ms. Loading is
                    // asynchronous, so the measurement covers only issuing the request, not the
                    // decode.
                    durationMillis = curItem.getDuration() * 1000 - (fineTuneStart == null ? (int) (endTime.getTimeInMillis() - startTime.getTimeInMillis()) : 0);
                } else {
                    durationMillis = 60 * 1000;
                }
            } catch (Exception e) {
                Debug.write(TAG, "startup error", e);
                durationMillis = 60 * 1000;
            }
        } else {
            PlayItem nextItem = getPlaybackController().getNextAvailableItem();
            if (nextItem == null) return 60 * 1000; // no list for today: stay empty instead of failing the panel

            // Parses the next item's start time and converts it into a delay in milliseconds,
            // narrowed to int.
            Calendar calendar = PlaybackManager.getInstance().ParseTime(nextItem.getStartTime());
            long next = getPlaybackController().calculateNextAvailableTime(calendar);
            durationMillis = (int) next;

            Log.i(TAG, String.format("no image available! retry after %1$dms", next));
        }

        return durationMillis;
    }

    private int animateImageWithDuration(int movement, int effectId) {
        int durationMillis = 0;
        // Set here and cleared in animationEndHandler, or as soon as no transition will run, so
        // swipes are ignored from now until then.
        preventMultiTouch = true;
        if (getPlaybackController().hasItemAvailable()) {
            try {
                Calendar startTime = PlaybackManager.getInstance().getCurrentTime();
                PlayItem curItem = getPlaybackController().getCurrentItem();
                // Movement 1 asks for the following item and -1 for the previous one.
                PlayItem nextItem = getPlaybackController().getItem(movement);

                Debug.write(TAG, String.format("current image %1$s.", curItem.getFile().getAbsolutePath()));

                // Once startup() has run, a missing next item keeps the current image and checks
                // again in 60 s.
                if (!startup && nextItem == null) {
                    Debug.write(TAG, "skip animation");
                    preventMultiTouch = false;
                    return 1 * 60 * 1000;
                }

                if (nextItem != null) {
                    Debug.write(TAG, String.format("next image %1$s.", nextItem.getFile().getAbsolutePath()));
                }

                for (PickupNumberDisplay pickupNumberDisplay : pickupNumberDisplays) {
                    int pickupFontColor = pickupNumberDisplay.getFontColor();
                    int pickupBgColor = pickupNumberDisplay.getBgColor();
                    if (curItem.getBgColor() != 0 && curItem.getFontColor() != 0) {
                        int curItemFontColor = curItem.getFontColor();
                        int curItemBgColor = curItem.getBgColor();

                    }
                }

                // The transition comes from the outgoing item's animation type unless a swipe
                // supplies an explicit effect code.
                AnimationType type = new AnimationType(curItem.getAnimType());
                loadImage(nextItem, 1, effectId != 0 ? new AnimationType(effectId) : type);

                if (curItem != null) {
                    Calendar endTime = PlaybackManager.getInstance().getCurrentTime();

                    // The delay comes from the incoming item. Example: a 15 s item with 30 ms of
                    // processing gives 14970 ms.
                    durationMillis = nextItem.getDuration() * 1000 - (fineTuneStart == null ? (int) (endTime.getTimeInMillis() - startTime.getTimeInMillis()) : 0);
                } else {
                    durationMillis = 1 * 60 * 1000;
                }
            } catch (Exception e) {
                Debug.write(TAG, "animateNextImageWithDuration error", e);
                preventMultiTouch = false;
                durationMillis = 1 * 60 * 1000;
            }
        } else {
            preventMultiTouch = false;
            // Emptying the container makes the next tick call startup() and show the next
            // available image without a transition.
            cleanUp();
            PlayItem nextItem = getPlaybackController().getNextAvailableItem();
            if (nextItem == null) return 1 * 60 * 1000;
            Calendar calendar = PlaybackManager.getInstance().ParseTime(nextItem.getStartTime());
            long next = getPlaybackController().calculateNextAvailableTime(calendar);
            durationMillis = (int) next;

            Log.i(TAG, String.format("no image available! retry after %1$dms", next));
        }

        return durationMillis;
    }

    @Override
    public void stop() {
        // Cancels any pending tick, any pending look of a waiting single item and any pending
        // removal of the outgoing view.
        if (showcaseRunnable != null) {
            showcaseRunnable.stop();
            showcaseHandler.removeCallbacks(showcaseRunnable);
        }
        if (mhandler != null) {
            mhandler.removeCallbacksAndMessages(null);
        }
    }

    public void cleanUp() {
        bitmap = null;
        bitmap2 = null;
        curBitmap = 1;
        if (container != null)
            container.removeAllViews();
    }

    /**
     * Restarts the countdown from the full last interval rather than from the time still
     * remaining.
     */
    public void resetDelay() {
        Log.d(TAG, "reset delay");
        stop();
        if (showcaseRunnable != null && showcaseHandler != null) {
            showcaseHandler.postDelayed(showcaseRunnable, intervalMillis);
        }
    }

    @Override
    public void restart() {
        super.restart();

        // The tick is stopped before views are cleared, so no pending tick or removal acts on an
        // emptied container, and start() then rebuilds everything.
        stop();
        cleanUp();
        start();
    }

    /**
     * Turns taps into listener callbacks and horizontal flings into image changes.
     */
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (slideshowListener != null){
                slideshowListener.onButtonClick(e);
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Example: moving from x=400 to x=250 (150 px) at -800 px/s advances to the next
                // image; the same fling from left to right goes back.
                if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    nextImage();
                    return true;
                } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    previousImage();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;

        }
    }

    /**
     * The lock is set and cleared within this call, so it only rejects swipes while a transition
     * is already running. The posted runnable sets the lock itself in animateImageWithDuration.
     * stop() cancels the pending tick, and the regular tick is rescheduled after the swipe
     * transition. Nothing happens with a single-item playlist.
     */
    public void nextImage() {
        if (!preventMultiTouch) {
            preventMultiTouch = true;
            if (showcaseHandler != null) {
                stop();
                showcaseHandler.post(new Runnable() {

                    public void run() {
                        intervalMillis = animateImageWithDuration(1, IMAGE_ANIMATION_SLIDE_LEFT);
                        showcaseHandler.postDelayed(showcaseRunnable, intervalMillis);
                    }
                });
            }
            preventMultiTouch = false;
        }
    }

    /**
     * Mirrors nextImage(), stepping back one item with a slide-right effect.
     */
    public void previousImage() {
        if (!preventMultiTouch) {
            preventMultiTouch = true;
            if (showcaseHandler != null) {
                stop();
                showcaseHandler.post(new Runnable() {

                    public void run() {
                        intervalMillis = animateImageWithDuration(-1, IMAGE_ANIMATION_SLIDE_RIGHT);
                        showcaseHandler.postDelayed(showcaseRunnable, intervalMillis);
                    }
                });
            }
            preventMultiTouch = false;
        }
    }

    public Calendar getFineTuneStart() {
        return fineTuneStart;
    }

    public void setFineTuneStart(Calendar fineTuneStart) {
        this.fineTuneStart = fineTuneStart;
    }

    public RelativeLayout getContainer() {
        return container;
    }

    public boolean isSwipeable() {
        return swipeable;
    }

    /**
     * Applies the setting at once by installing or removing the parent's touch listener.
     */
    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
        swipeableListener();
    }

    public void swipeableListener() {
        // The installed listener returns true, so while swiping is enabled it consumes every touch
        // on the parent after passing it to the detector.
        if (swipeable)
            getParent().setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    return true;
                }
            });
        else
            getParent().setOnTouchListener(null);
    }

    public ArrayList<PickupNumberDisplay> getPickupNumberDisplays() {
        return pickupNumberDisplays;
    }

    public void setPickupNumberDisplays(
            ArrayList<PickupNumberDisplay> pickupNumberDisplays) {
        this.pickupNumberDisplays = pickupNumberDisplays;
    }

    public PlayItem getCurrentItem() {
        return getPlaybackController().getCurrentItem();
    }

    public SlideshowListener getSlideshowListener() {
        return slideshowListener;
    }

    public void setSlideshowListener(SlideshowListener slideshowListener) {
        this.slideshowListener = slideshowListener;
    }

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }

    /**
     * Maps an animation code to its in and out animation resources. fillAfter is true only for
     * zoom, 360 zoom, curtain X and curtain Y.
     */
    class AnimationType {
        int inId;
        int outId;
        boolean fillAfter;

        public AnimationType(int animationType) {
            switch (animationType) {
                case IMAGE_ANIMATION_FADE:
                    inId = R.anim.fadein;
                    outId = R.anim.fadeout;
                    break;
                case IMAGE_ANIMATION_SWITCH:
                    inId = R.anim.on;
                    outId = R.anim.off;
                    break;
                case IMAGE_ANIMATION_ZOOM:
                    inId = R.anim.scaleup;
                    outId = R.anim.scaledown;
                    fillAfter = true;
                    break;
                case IMAGE_ANIMATION_360_ZOOM:
                    inId = R.anim.rotateup;
                    outId = R.anim.rotatedown;
                    fillAfter = true;
                    break;
                case IMAGE_ANIMATION_SLIDE_LEFT:
                    inId = R.anim.slideleftin;
                    outId = R.anim.slideleftout;
                    break;
                case IMAGE_ANIMATION_SLIDE_RIGHT:
                    inId = R.anim.sliderightin;
                    outId = R.anim.sliderightout;
                    break;
                case IMAGE_ANIMATION_SLIDE_DOWN:
                    inId = R.anim.slidedownin;
                    outId = R.anim.slidedownout;
                    break;
                case IMAGE_ANIMATION_SLIDE_UP:
                    inId = R.anim.slideupin;
                    outId = R.anim.slideupout;
                    break;
                case IMAGE_ANIMATION_CURTAIN_X:
                    inId = R.anim.curtainxin;
                    outId = R.anim.curtainxout;
                    fillAfter = true;
                    break;
                case IMAGE_ANIMATION_CURTAIN_Y:
                    inId = R.anim.curtainyin;
                    outId = R.anim.curtainyout;
                    fillAfter = true;
                    break;
                case IMAGE_ANIMATION_TURN_DOWN:
                    inId = R.anim.turndownin;
                    outId = R.anim.turndownout;
                    break;
                case IMAGE_ANIMATION_TURN_UP:
                    inId = R.anim.turnupin;
                    outId = R.anim.turnupout;
                    break;
                case IMAGE_ANIMATION_UNKNOWN:
                default:
                    inId = R.anim.on;
                    outId = R.anim.off;
                    break;
            }
        }

        public int getInId() {
            return inId;
        }

        public void setInId(int inId) {
            this.inId = inId;
        }

        public int getOutId() {
            return outId;
        }

        public void setOutId(int outId) {
            this.outId = outId;
        }

        public boolean isFillAfter() {
            return fillAfter;
        }

        public void setFillAfter(boolean fillAfter) {
            this.fillAfter = fillAfter;
        }
    }

    /**
     * Removes child 0, the outgoing view, 500 ms after the incoming animation ends. This leaves
     * the new image at index 0, ready for the next transition to add at index 1. It also drops the
     * bitmap and drawable references that curBitmap marks as unused, and releases the swipe lock.
     */
    private void animationEndHandler() {
        if (mRunnable == null)
            mRunnable = () -> {
                container.removeViewAt(0);
                if (curBitmap == 1) {
                    if (bitmap2 != null) {
                        bitmap2 = null;
                    }
                    if (drawable2 != null) {
                        drawable2 = null;
                    }
                } else if (curBitmap == 2) {
                    if (bitmap != null) {
                        bitmap = null;
                    }
                    if (drawable1 != null) {
                        drawable1 = null;
                    }
                }
                preventMultiTouch = false;
            };
        mhandler = new Handler();
        mhandler.postDelayed(mRunnable, 500);
    }
}
