/*
 * Scrolls the configured strings as one line in a marquee view added to a parent layout, or waits
 * for a scheduled time when there are none. Setters supply the parent, tagId, colors, items and
 * repeat flag. init() must succeed before start(): it creates the view, adds it to the parent and,
 * when repeatable, makes each finished scroll run start() again. start() notifies the playback
 * listener, then either scrolls the joined items or calls setRestartAlarm(). That method sets a
 * wake-up alarm and registers a CHECK_ACTION receiver that runs start() once more; stop() cancels
 * both.
 */
package com.fenletor.media;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;

import asia.ivity.MarqueeViewSingle;

import com.fenletor.common.Debug;
import com.fenletor.media.playback.PlayItem;
import com.fenletor.media.playback.PlaybackController;
import com.fenletor.media.playback.PlaybackListener;
import com.fenletor.media.playback.PlaybackManager;
import com.fenletor.preference.TimePreference;
import com.fenletor.signage.R;
import com.fenletor.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;

public class MarqueeText {
	private static final String TAG = MarqueeText.class.getSimpleName();	
	
	/**
	 * The PendingIntent and the IntentFilter in setRestartAlarm both use this action, so the
	 * receiver fires only for this alarm's broadcast.
	 */
	public static final String CHECK_ACTION = "com.fenletor.signage.CHECK";

	MarqueeViewSingle marquee;
	AlarmManager am;
	/**
	 * Created on the first setRestartAlarm and then reused, so canceling it in setRestartAlarm or
	 * stop() removes the alarm set earlier.
	 */
	PendingIntent pi;
	/**
	 * The current CHECK_ACTION receiver, or null once it has fired or stop() has unregistered it.
	 */
	BroadcastReceiver receiver;
	
	private Context context;
	private ViewGroup parent;
	private String tagId;
	
	private ArrayList<String> items;	
	private int fontColor;
	private int bgColor;
	private String bgImageUri;
	private boolean repeatable;

	public static int unavailablePostDelay = 60;
	
	private PlaybackController playbackController;
	PlaybackListener playbackListener;	
	
	/**
	 * Creates a new instance on every call and keeps it as the latest one.
	 */
	private static volatile MarqueeText instance = null;
	public static MarqueeText getInstance(Context context){
		instance = new MarqueeText(context);
		return instance;
	}
	
	/**
	 * Defaults are black text and no repeat; bgColor stays 0, which as an Android color int is
	 * fully transparent.
	 */
	public MarqueeText (Context context) {
		this.context = context;
		fontColor = Color.BLACK;
		repeatable = false;
	}

	/**
	 * Returns false rather than throwing when parent or tagId is missing or view setup fails, and
	 * logs the cause; each successful call adds another marquee view to the parent.
	 */
	public boolean init () {
		try {
			if (parent == null) throw new MarqueeTextException("Missing parent ViewGroup");
			if (tagId == null || tagId.isEmpty()) throw new MarqueeTextException("Missing tagId");

			marquee = new MarqueeViewSingle(context);
			parent.addView(marquee);

			marquee.clearView();
			marquee.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.marquee_default_fontsize));
			marquee.setTextColor(fontColor);
			marquee.setBackgroundColor(bgColor);
			marquee.setSpeed(15);
						
			// Set repeat
			if (repeatable) {
				// Each completed scroll restarts the cycle through start(), so items are read
				// again on every pass; a failure there is only printed.
				marquee.setOnCompleteExecutor(new Executor() {
					@Override
					public void execute(Runnable command) {
						try {
							start();
						} catch (MarqueeTextException e) {
							e.printStackTrace();
						}
					}				
				});
			}
				
			
			return true;
		} catch (Exception e) {
			Log.w(TAG, "buildAnimatedText error",  e);
			return false;
		}
	}

	/**
	 * Requires a successful init(). The listener's onStart fires before items are checked, so it
	 * also fires when nothing is shown, and on every repeat or alarm-driven restart.
	 */
	public void start () throws MarqueeTextException {
		/* Check null */
		if (marquee == null) {
			throw new MarqueeTextException("Need to init before start Marquee");
		}
		if (playbackListener != null) {
			playbackListener.onStart(this);
		}
		
		// Nothing to show: schedule a check at the next available time
		if (items.size() == 0) {
			setRestartAlarm();	
		}
		else {
			// Display animated text
			marquee.clearView();			
			
			// Set text content
			String text = Utils.join(items, "      ");
			// With items A and B, the scrolled text is A, then six spaces, then B.
			marquee.setText1(text);
			marquee.startMarquee();
		}
	}

	/**
	 * Schedules one retry of start() at the next available item's start time, reading the playback
	 * controller for this tagId from PlaybackManager.
	 */
	private void setRestartAlarm () {
		// Set repeat comparing broadcast intent with receiver to show content only on time
		receiver = new BroadcastReceiver() {
			// Runs start() once and then unregisters itself. The field is cleared only if no newer
			// receiver has replaced it, so stop() can still reach the current receiver.
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					start();
				} catch (MarqueeTextException e) {
					e.printStackTrace();
				}
				context.unregisterReceiver(this);
				if (MarqueeText.this.receiver == this) {
					MarqueeText.this.receiver = null;
				}
			}
		};

		// Cancel previous alarm
		if (am != null && pi != null) {
			am.cancel(pi);
		}

		// New alarm
		// Pending broadcast intent
		if (pi == null) {
			pi = PendingIntent.getBroadcast(context, 101, new Intent(CHECK_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// Alarm with pending broadcast intent
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Calendar temp = Calendar.getInstance();

		// Get next available time
		PlaybackController playbackController = PlaybackManager.getInstance().getPlaybackController(tagId);

		PlayItem nextAvaliable = playbackController.getNextAvailableItem();
		// Builds today's date at the item's start hour and minute, with zero seconds. At 14:30, a
		// 15:00 start gives today at 15:00, while a 09:00 start is already past and moves to
		// tomorrow below.
		temp.set(temp.get(Calendar.YEAR), temp.get(Calendar.MONTH), temp.get(Calendar.DAY_OF_MONTH),
			TimePreference.getHour(nextAvaliable.getStartTime()),
			TimePreference.getMinute(nextAvaliable.getStartTime()),
			0);

		// A time equal to now also counts as past, so the alarm is set only for a later moment.
		if (temp.compareTo(Calendar.getInstance()) <= 0) {
			temp.add(Calendar.DAY_OF_YEAR, 1);
		}

		// Schedule the check at the next available start time
		am.set(AlarmManager.RTC_WAKEUP, temp.getTimeInMillis(), pi);

		Debug.write(TAG, "text is empty! Next checking " + temp.getTime().toString() + ")");
		context.registerReceiver(receiver, new IntentFilter(CHECK_ACTION));
	}
	
	/**
	 * Cancels the pending alarm and unregisters its receiver. The marquee view stays in its parent.
	 */
	public void stop () {
		
		// Cancel alarm
		if (am != null && pi != null) {
			am.cancel(pi);
		}
		// Clearing the field after unregistering keeps a second stop() from unregistering the same
		// receiver again.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public ViewGroup getParent() {
		return parent;
	}

	public void setParent(ViewGroup parent) {
		this.parent = parent;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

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

	public boolean isRepeatable() {
		return repeatable;
	}

	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	public PlaybackController getPlaybackController() {
		return playbackController;
	}

	public void setPlaybackController(PlaybackController playbackController) {
		this.playbackController = playbackController;
	}

	public PlaybackListener getPlaybackListener() {
		return playbackListener;
	}

	public void setPlaybackListener(PlaybackListener playbackListener) {
		this.playbackListener = playbackListener;
	}

	public ArrayList<String> getItems() {
		return items;
	}

	/**
	 * The list is stored as given and start() reads it on each call, so edits made before the next
	 * start or repeat are shown.
	 */
	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

}
