/*
 * Runs a timed image slideshow inside a RelativeLayout that it looks up by resource id in an
 * Activity. init adds a full-size container, and start shows the current item of the
 * PlaybackController through startup. When the playlist holds more than one item, start also
 * schedules a StoppableRunnable on a Handler; each run animates the next image in over the old one
 * and reposts itself after a delay taken from the item's duration. During a transition the
 * container holds two ImageViews, at index 0 and 1, and the end of the in-animation removes index
 * 0 again. setPlaybackController and init must come before start, and swipes, when enabled,
 * interrupt the loop and restart it.
 */
package com.fenletor.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.fenletor.common.Debug;
import com.fenletor.common.StoppableRunnable;
import com.fenletor.media.playback.PlayItem;
import com.fenletor.media.playback.PlaybackController;
import com.fenletor.signage.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class ImageShowcase {

	private final static String TAG = ImageShowcase.class.getSimpleName();

	private Context mContext;
	/**
	 * Id of the parent RelativeLayout in the Activity; mContext is cast to Activity wherever it is
	 * used, so it must be one.
	 */
	private int resId;

	private Handler showcaseHandler = null;
	/**
	 * Both stay null when the playlist has one item or fewer, since start then builds no loop.
	 */
	private StoppableRunnable showcaseRunnable = null;

	/**
	 * Used only for items whose file does not exist locally; those are loaded by network URI.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();

	private PlaybackController playbackController;

	/**
	 * If set, the first delay is shortened by the time elapsed since this calendar,
	 * so the first screen ends as if it had started at that moment.
	 */
	private Calendar fineTuneStart = null;

	/**
	 * Stays true until startup has shown a first image; while true, animateImageWithDuration does
	 * not skip a transition whose next item is null.
	 */
	private boolean startup = true;
	private boolean swipeable = false;
	private boolean showInfo = Debug.isShowInfo();
	private Bitmap bitmap = null;
	private Bitmap bitmap2 = null;
	/**
	 * Records which slot, 1 for bitmap and 2 for bitmap2, got the newest image. Example: the first
	 * image fills slot 1; the next goes to bitmap2 because bitmap is taken, curBitmap becomes 2,
	 * and the fade-in end then clears bitmap so slot 1 is free again.
	 */
	private int curBitmap = 1;
	private PlayItem currentItem;

	private RelativeLayout fileNameDisplay;

	/**
	 * Each transition recolours every display here, using the item's colours when both are set and
	 * the display's own otherwise.
	 */
	private ArrayList<QueueNumberDisplay> queueNumberDisplays = new ArrayList<QueueNumberDisplay>();

	private int fontColor;

	/**
	 * Read only by init, so it must be set before init to become the container background.
	 */
	private int bgColor;

	private String bgImageUri;

	private final static int IMAGE_ANIMATION_FADE = 1;
	private final static int IMAGE_ANIMATION_SWITCH = 2;
	private final static int IMAGE_ANIMATION_ZOOM = 3;
	private final static int IMAGE_ANIMATION_360_ZOOM = 4;
	private final static int IMAGE_ANIMATION_SLIDE_LEFT = 5;
	private final static int IMAGE_ANIMATION_SLIDE_RIGHT = 6;
	private final static int IMAGE_ANIMATION_SLIDE_DOWN = 7;
	private final static int IMAGE_ANIMATION_SLIDE_UP = 8;
	private final static int IMAGE_ANIMATION_CURTAIN_X = 9;
	private final static int IMAGE_ANIMATION_CURTAIN_Y = 10;
	private final static int IMAGE_ANIMATION_TURN_DOWN = 11;
	private final static int IMAGE_ANIMATION_TURN_UP = 12;
	/**
	 * Codes map to AnimationType; 0 tells animateImageWithDuration to use the item's own animation
	 * type.
	 */
	private final static int IMAGE_ANIMATION_UNKNOWN = 0;

	private final static int SWIPE_MIN_DISTANCE = 120;
	/**
	 * A fling counts only if it travels more than 120 pixels and moves faster than 200 pixels per
	 * second along that axis.
	 */
	private final static int SWIPE_THRESHOLD_VELOCITY = 200;

	private RelativeLayout container;

	/**
	 * Told when an image is loaded and when the screen gets a single tap.
	 */
	private SlideshowListener slideshowListener;

	/**
	 * Only stores the arguments; no view is touched until init.
	 */
	public ImageShowcase(Context context, int resId) {
		this.mContext = context;
		this.resId = resId;
	}

	public void init() {
		RelativeLayout parent = (RelativeLayout) ((Activity) mContext).findViewById(resId);

		container = new RelativeLayout(mContext);
		container.setBackgroundColor(bgColor);
		// The container fills the parent, so every ImageView added later fills the screen area.
		parent.addView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// Runs after the container is added, so an overlay created here sits above the slideshow.
		setShowInfo(showInfo);
	}

	/**
	 * For the screen that does not change images.<br>
	 * It would not run the runnable.
	 */
	@SuppressLint("HandlerLeak")
	public void start() {

		try {
			// With one item or none, the image is shown once and no loop is scheduled.
			if (playbackController.getPlayList().size() > 1) {

				// Created on the calling thread's Looper, so start must run on the UI thread for
				// the posted work to be allowed to touch views.
				showcaseHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						showcaseHandler.post(showcaseRunnable);
					}
				};

				// Each run performs one transition and reposts itself with the returned delay;
				// stop breaks this cycle.
				showcaseRunnable = new StoppableRunnable() {
					@Override
					public void stoppableRun() {

						int delay = animateNextImageWithDuration();
						showcaseHandler.postDelayed(this, delay);
					}
				};

				int delay = startup();

				// Shortens the first wait by the time since fineTuneStart. Example: a 10 s item
				// gives 10000; if fineTuneStart was 2500 ms ago the first post waits 7500 ms. A
				// result below zero is treated by Handler as no delay.
				if (fineTuneStart != null) {
					Calendar now = Calendar.getInstance();
					delay = (int) (delay - (now.getTimeInMillis() - fineTuneStart.getTimeInMillis()));
					Debug.write(TAG, "first start interval " + delay);

					// Cleared so a later restart waits the full duration.
					fineTuneStart = null;
				}

				showcaseHandler.postDelayed(showcaseRunnable, delay);

			} else {
				startup();
			}
		} catch (Exception ex) {
			// Any failure here leaves the loop unscheduled until start is called again.
			Log.w("buildImageShowcase error", ex);
		}
	}

	private int animateNextImageWithDuration() {
		return animateImageWithDuration(1, 0);
	}

	private int startup() {

		// Kept as the wait when the current item is null or an exception occurs.
		int delay = 60000;

		if (playbackController.hasItemAvailable()) {
			try {
				Calendar start = Calendar.getInstance();
				PlayItem item = playbackController.getCurrentItem();
				item.setPlaying(true);

				// Adds a view only to an empty container, so a second start without cleanUp does
				// not stack a second image.
				if (container.getChildCount() == 0) {
					container.addView(loadImage(item), 0);
				}
				startup = false;

				if (item != null) {
					Calendar end = Calendar.getInstance();
					// Duration is in seconds. The time spent loading is subtracted, e.g. 10 s with
					// a 150 ms decode gives 9850 ms; this is skipped with fineTuneStart, because
					// start subtracts the whole time since that moment, load included.
					delay = item.getDuration() * 1000;

					if (fineTuneStart == null) {
						long end2 = end.getTimeInMillis();
						long start2 = start.getTimeInMillis();
						delay -= (int) (end2 - start2);
					}
				}
			} catch (Exception ex) {
				Debug.write(TAG, "startup error", ex);
			}

		} else {

			// Nothing is playable now, so the wait runs until the next item's start time; nothing
			// is shown.
			PlayItem nextItem = playbackController.getNextAvailableItem();
			Calendar end = Calendar.getInstance();
			Calendar fileStart = playbackController.ParseTime(nextItem.getStartTime());
			long period = fileStart.getTimeInMillis() - end.getTimeInMillis();
			// A start time that already passed today is moved to tomorrow. Example: at 18:00 a
			// start of 08:00 gives a negative period, and the next day's 08:00 gives 14 h,
			// 50,400,000 ms.
			if (period <= 0) {
				fileStart.add(Calendar.DAY_OF_YEAR, 1);
				period = fileStart.getTimeInMillis() - end.getTimeInMillis();
			}

			delay = (int) period;
			Log.i(TAG, String.format("no image available! retry after %1$dms", period));
		}
		return delay;
	}

	boolean preventMultiTouch = false;

	/**
	 * Return duration as delay to next animation.
	 *
	 * @param offset animate based on offset index. Provide 1 to animate next images.
	 * @param animationType 0: use image's animationType<br>
	 * 1: IMAGE_ANIMATION_FADE<br>
	 * 2: IMAGE_ANIMATION_SWITCH<br>
	 * 3: IMAGE_ANIMATION_ZOOM<br>
	 * 4: IMAGE_ANIMATION_360_ZOOM<br>
	 * 5: IMAGE_ANIMATION_SLIDE_LEFT<br>
	 * 6: IMAGE_ANIMATION_SLIDE_RIGHT<br>
	 * 7: IMAGE_ANIMATION_SLIDE_DOWN<br>
	 * 8: IMAGE_ANIMATION_SLIDE_UP<br>
	 * 9: IMAGE_ANIMATION_CURTAIN_X<br>
	 * 10: IMAGE_ANIMATION_CURTAIN_Y<br>
	 * 11: IMAGE_ANIMATION_TURN_DOWN<br>
	 * 12: IMAGE_ANIMATION_TURN_UP<br>
	 * @return delay time duration
	 */
	private int animateImageWithDuration(int offset, int animationType) {
		// Blocks new flings until the fade-in's end listener clears it.
		preventMultiTouch = true;

		int delay = 60000;

		if (playbackController.hasItemAvailable()) {
			try {
				Calendar start = Calendar.getInstance();
				PlayItem item = playbackController.getCurrentItem();
				// Offset 1 moves forward and -1 back; swipes use both.
				PlayItem next = playbackController.getItem(offset);

				Debug.write(TAG, String.format("current image %1$s.", item.getFile().getAbsolutePath()));

				// Once running, a missing next item keeps the current image on screen and retries
				// in 60 s.
				if (!startup && next == null) {
					Debug.write(TAG, "skip animation");
					return 60000;
				}

				if (next != null) {
					Debug.write(TAG, String.format("next image %1$s.", next.getFile().getAbsolutePath()));
				}

				for (QueueNumberDisplay queueNumberDisplay : queueNumberDisplays) {
					int fontColor = queueNumberDisplay.getFontColor();
					int bgColor = queueNumberDisplay.getBgColor();
					// Item colours replace a display's defaults only when both colours are
					// nonzero.
					if (item.getBgColor() != 0 && item.getFontColor() != 0) {
						fontColor = item.getFontColor();
						bgColor = item.getBgColor();
					}
					queueNumberDisplay.getTextDisplay().setTextColor(fontColor);
					queueNumberDisplay.getParent().setBackgroundColor(bgColor);
				}

				// animate image
				AnimationType type = new AnimationType(item.getAnimType());
				if (animationType != IMAGE_ANIMATION_UNKNOWN) {
					type = new AnimationType(animationType);
				}
				// Index 1 is drawn over index 0. loadImage also sets currentItem to the next item,
				// so listeners and the overlay already see the incoming image.
				container.addView(loadImage(next), 1);

				Animation fadeIn = AnimationUtils.loadAnimation(mContext, type.getInId());
				Animation fadeOut = AnimationUtils.loadAnimation(mContext, type.getOutId());
				// fillAfter keeps the outgoing view at its final animated state instead of jumping
				// back.
				fadeOut.setFillAfter(type.isFillAfter());
				fadeIn.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Removing the old view leaves the new one at index 0, where the next
						// transition expects the outgoing image.
						container.removeViewAt(0);

						// Frees the slot that was not filled by this transition's loadImage.
						if (curBitmap == 1) {
							if (bitmap2 != null) {
								bitmap2 = null;
							}
						} else if (curBitmap == 2) {
							if (bitmap != null) {
								bitmap = null;
							}
						}
						preventMultiTouch = false;
					}
				});

				fadeOut.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						preventMultiTouch = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// After a fill-after animation the old view is hidden outright.
						if (animation.getFillAfter()) {
							container.getChildAt(0).setVisibility(View.GONE);
						}
						container.getChildAt(0).clearAnimation();
						container.getChildAt(0).destroyDrawingCache();
					}
				});

				container.getChildAt(0).startAnimation(fadeOut);

				// For fill-after types the in-animation is held back by its own duration, so the
				// outgoing image plays first; other types run both at once.
				if (type.isFillAfter()) {
					long durationTime = fadeIn.getDuration();
					fadeIn.setStartOffset(durationTime);
				}

				container.getChildAt(1).startAnimation(fadeIn);

				// Uses the duration of the item fetched at the start of this call, minus the time
				// spent here, unless fineTuneStart is set.
				if (item != null) {
					Calendar end = Calendar.getInstance();
					delay = item.getDuration() * 1000;
					if (fineTuneStart == null) {
						long start2 = start.getTimeInMillis();
						long end2 = end.getTimeInMillis();
						delay -= (int) (end2 - start2);
					}
				}
			} catch (Exception ex) {
				// On failure the last computed delay, at first 60000, is returned so the loop
				// keeps going.
				Debug.write(TAG, "animateNextImageWithDuration error", ex);
			}

		} else {

			// Same wait as in startup: until the next item's start time, moved a day ahead if
			// already past.
			PlayItem nextItem = playbackController.getNextAvailableItem();
			Calendar end = Calendar.getInstance();
			Calendar fileStart = playbackController.ParseTime(nextItem.getStartTime());
			long period = fileStart.getTimeInMillis() - end.getTimeInMillis();
			if (period <= 0) {
				fileStart.add(Calendar.DAY_OF_YEAR, 1);
				period = fileStart.getTimeInMillis() - end.getTimeInMillis();
			}

			delay = (int) period;
			Log.i(TAG, String.format("no image available! retry after %1$dms", period));
		}
		return delay;
	}

	public void stop() {
		// Does nothing when no loop was built.
		if (showcaseRunnable != null) {
			showcaseRunnable.stop();
			showcaseHandler.removeCallbacks(showcaseRunnable);
		}
	}

	public void cleanUp() {
		// Dropping both slots lets the next loadImage start again from slot 1.
		bitmap = null;
		bitmap2 = null;
		curBitmap = 1;

		if (container != null) {
			container.removeAllViews();
		}
	}

	public void restart() {
		// Stopping first keeps a pending run from animating into the emptied container; cleanUp
		// empties it so startup adds the first view again.
		stop();
		cleanUp();
		start();
	}

	/**
	 * Maps an animation code to an in and out animation resource; zoom, 360 zoom and both curtain
	 * types also set fillAfter.
	 */
	class AnimationType {
		int inId;
		int outId;
		boolean fillAfter;

		public AnimationType(int animation) {
			switch (animation) {
			case IMAGE_ANIMATION_FADE:
				this.inId = R.anim.fadein;
				this.outId = R.anim.fadeout;
				break;

			case IMAGE_ANIMATION_SWITCH:
				this.inId = R.anim.on;
				this.outId = R.anim.off;
				break;

			case IMAGE_ANIMATION_ZOOM:
				this.inId = R.anim.scaleup;
				this.outId = R.anim.scaledown;
				this.fillAfter = true;
				break;

			case IMAGE_ANIMATION_360_ZOOM:
				this.inId = R.anim.rotateup;
				this.outId = R.anim.rotatedown;
				this.fillAfter = true;
				break;

			case IMAGE_ANIMATION_SLIDE_LEFT:
				this.inId = R.anim.slideleftin;
				this.outId = R.anim.slideleftout;
				break;

			case IMAGE_ANIMATION_SLIDE_RIGHT:
				this.inId = R.anim.sliderightin;
				this.outId = R.anim.sliderightout;
				break;

			case IMAGE_ANIMATION_SLIDE_DOWN:
				this.inId = R.anim.slidedownin;
				this.outId = R.anim.slidedownout;
				break;

			case IMAGE_ANIMATION_SLIDE_UP:
				this.inId = R.anim.slideupin;
				this.outId = R.anim.slideupout;
				break;

			case IMAGE_ANIMATION_CURTAIN_X:
				this.inId = R.anim.curtainxin;
				this.outId = R.anim.curtainxout;
				this.fillAfter = true;
				break;

			case IMAGE_ANIMATION_CURTAIN_Y:
				this.inId = R.anim.curtainyin;
				this.outId = R.anim.curtainyout;
				this.fillAfter = true;
				break;

			case IMAGE_ANIMATION_TURN_DOWN:
				this.inId = R.anim.turndownin;
				this.outId = R.anim.turndownout;
				break;

			case IMAGE_ANIMATION_TURN_UP:
				this.inId = R.anim.turnupin;
				this.outId = R.anim.turnupout;
				break;

			default:
				// Unknown codes fall back to the switch animations without fill-after.
				this.inId = R.anim.on;
				this.outId = R.anim.off;
				break;
			}
		}

		public int getInId() {
			return inId;
		}

		public void setInId(int id) {
			this.inId = id;
		}

		public int getOutId() {
			return outId;
		}

		public void setOutId(int id) {
			this.outId = id;
		}

		public boolean isFillAfter() {
			return fillAfter;
		}

		public void setFillAfter(boolean fillAfter) {
			this.fillAfter = fillAfter;
		}
	}

	private ImageView loadImage(PlayItem info) {

		ImageView iv = new ImageView(mContext);

		Debug.write(TAG, String.format("load image %1$s.", info.getFile().getAbsolutePath()));

		if (info.exists()) {
			// The file is made read-only for everyone while it is decoded and made writable again
			// afterwards.
			info.getFile().setWritable(false, false);
			// Fills whichever slot is free. If both slots are still held, the view gets no bitmap.
			if (bitmap == null) {
				bitmap = getBitmap(info.getFile());
				if (bitmap == null) {
					// A file that does not decode is flagged as corrupt, but its empty view is
					// still returned and shown.
					info.setCorrupt(true);
				}
				iv.setImageBitmap(bitmap);
				curBitmap = 1;
			} else if (bitmap2 == null) {
				bitmap2 = getBitmap(info.getFile());
				if (bitmap2 == null) {
					info.setCorrupt(true);
				}
				iv.setImageBitmap(bitmap2);
				curBitmap = 2;
			}
			info.getFile().setWritable(true, false);

		} else {
			// Asynchronous: the view is returned empty and gets the bitmap when loading completes;
			// on failure it stays blank.
			imageLoader.loadImage(info.getNetworkFileUri(), new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					iv.setImageBitmap(loadedImage);

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}

		iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// FIT_XY stretches the image to the container and ignores its aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setVisibility(View.VISIBLE);

		currentItem = info;
		if (slideshowListener != null)
			slideshowListener.onImageChange();

		if (showInfo)
			showInfo();

		return iv;
	}

	/**
	 * Decodes the image file at full size. The file is confirmed to exist.
	 */
	private Bitmap getBitmap(File file) {

		Uri original = Uri.fromFile(file);

		Bitmap b = null;
		InputStream fileInputStream = null;
		try {
			fileInputStream = ((Activity) mContext).getContentResolver().openInputStream(original);

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// Full-size ARGB_8888 decoding without scaling takes width × height × 4 bytes, e.g.
			// about 8.3 MB for 1920 × 1080.
			o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
			o2.inDither = false;
			o2.inScaled = false;

			// Returns null for data it cannot decode, which loadImage treats as a corrupt file.
			b = BitmapFactory.decodeStream(fileInputStream, null, o2);
			System.gc();
			fileInputStream.close();

			if (b != null) {
				Debug.write(TAG, "bitmap size - width: " + b.getWidth() + ", height: " + b.getHeight());
			}
		} catch (IOException e) {
			// A file that cannot be opened or read also yields null.
			Log.e(TAG, e.getMessage(), e);
			b = null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		return b;

	}

	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Holds the delay of the last swipe transition.
		 */
		int delay = 60000;

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			if (slideshowListener != null)
				slideshowListener.onButtonClick(e);

			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			try {

				// Ignores flings while a transition is running or another swipe is already queued.
				if (!preventMultiTouch) {

					preventMultiTouch = true;

					// right to left swipe
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

						// Cancels the pending loop run. The transition then runs through the
						// handler and reschedules the loop with its new delay.
						stop();
						showcaseHandler.post(new Runnable() {
							@Override
							public void run() {
								delay = animateImageWithDuration(1, IMAGE_ANIMATION_SLIDE_LEFT);
								showcaseHandler.postDelayed(showcaseRunnable, delay);
							}
						});
						return true;

					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // left to right swipe

						stop();
						showcaseHandler.post(new Runnable() {
							@Override
							public void run() {
								// Moves one item back with a right slide.
								delay = animateImageWithDuration(-1, IMAGE_ANIMATION_SLIDE_RIGHT);
								showcaseHandler.postDelayed(showcaseRunnable, delay);
							}
						});
						return true;

					} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) { // bottom to top swipe

						stop();
						showcaseHandler.post(new Runnable() {
							@Override
							public void run() {
								delay = animateImageWithDuration(1, IMAGE_ANIMATION_SLIDE_UP);
								showcaseHandler.postDelayed(showcaseRunnable, delay);
							}
						});
						return true;

					} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) { // top to bottom swipe

						stop();
						showcaseHandler.post(new Runnable() {
							@Override
							public void run() {
								delay = animateImageWithDuration(-1, IMAGE_ANIMATION_SLIDE_DOWN);
								showcaseHandler.postDelayed(showcaseRunnable, delay);
							}
						});
						return true;
					} else {
						// A fling below the thresholds re-enables swipes at once.
						preventMultiTouch = false;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// false means the fling was not consumed.
			return false;
		}
	}

	final GestureDetector detector = new GestureDetector(mContext, new SwipeGestureDetector());

	public int getFontColor() {
		return fontColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public String getBgImageUri() {
		return bgImageUri;
	}

	public void setBgImageUri(String bgImageUri) {
		this.bgImageUri = bgImageUri;
	}

	public PlaybackController getPlaybackController() {
		return playbackController;
	}

	public void setPlaybackController(PlaybackController playbackController) {
		this.playbackController = playbackController;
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

	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
		// Applies the listener at once, so toggling takes effect without restarting.
		swipeableListener();
	}

	public boolean isShowInfo() {
		return showInfo;
	}

	public void setShowInfo(boolean showInfo) {
		this.showInfo = showInfo;
		// The overlay layout is created once, over the whole parent, and reused afterwards.
		if (showInfo) {

			if (fileNameDisplay == null) {
				RelativeLayout parent = (RelativeLayout) ((Activity) mContext).findViewById(resId);

				fileNameDisplay = new RelativeLayout(mContext);
				RelativeLayout.LayoutParams layoutParams =
						new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

				parent.addView(fileNameDisplay, layoutParams);
			}
			showInfo();

		} else {

			// Turning info off only empties the overlay and leaves its layout in place.
			if (fileNameDisplay != null)
				fileNameDisplay.removeAllViews();
		}
	}

	public void swipeableListener() {
		// Attaches to the parent layout found by resId, not to the inner container field.
		RelativeLayout container = (RelativeLayout) ((Activity) mContext).findViewById(resId);
		if (swipeable) {
			container.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Returning true consumes every event, so the detector receives the whole
					// touch sequence it needs to detect flings and taps.
					detector.onTouchEvent(event);
					return true;
				}
			});
		} else {
			container.setOnTouchListener(null);
		}
	}

	public ArrayList<QueueNumberDisplay> getQueueNumberDisplays() {
		return queueNumberDisplays;
	}

	public void setQueueNumberDisplays(ArrayList<QueueNumberDisplay> queueNumberDisplays) {
		this.queueNumberDisplays = queueNumberDisplays;
	}

	public PlayItem getCurrentItem() {
		return currentItem;
	}

	public SlideshowListener getSlideshowListener() {
		return slideshowListener;
	}

	public void setSlideshowListener(SlideshowListener slideshowListener) {
		this.slideshowListener = slideshowListener;
	}

	public void showInfo() {

		// Needs fileNameDisplay, which only setShowInfo(true) creates.
		fileNameDisplay.removeAllViews();

		TextView tv = new TextView(mContext);
		tv.setBackgroundColor(0x88333333);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(40.0F);
		tv.setGravity(Gravity.RIGHT);
		tv.setTypeface(null, Typeface.BOLD);

		PlayItem image = getCurrentItem();

		if (image != null) {

			// Three lines: file name, start-end time range, and duration in seconds.
			String text = new StringBuilder().append(image.getFileName()).append("\n").append(image.getStartTime()).append("-")
					.append(image.getEndTime()).append("\n").append(image.getDuration()).toString();

			tv.setText(text);
			tv.setPadding(10, 10, 10, 10);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Places the label in the top-right corner over the image.
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			fileNameDisplay.addView(tv, lp);
		}
	}
}
