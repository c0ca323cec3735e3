/*
 * Shows a queue of numbers typed on a keypad, split across TextViews inside a parent layout.
 * build() must follow setParent and the other setters. It adds a hidden, focused EditText that
 * collects key events, an optional title and a LinearLayout container, sets the background, and
 * registers a one-time layout check that chooses rows or columns from the parent's shape. The key
 * listener gathers digits and dots in keypadInput. On Enter it adds, removes or clears entries in
 * numberList and records topic and pubKeypadInput, then hands off to OnKeyUpListener.OnEnter or
 * redraws through showNumber(). showNumber() cuts the list into chunks of limitOfRow, one TextView
 * per chunk.
 */
package com.fenletor.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.common.Debug;
import com.fenletor.signage.R;
import com.fenletor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class QueueNumberDisplay {
	private static final String TAG = QueueNumberDisplay.class.getSimpleName();
	
	private EditText textInput;
	private TextView textDisplay;
	private LinearLayout textDisplayContainer;
	/**
	 * Holds the digits and dots typed since the last clear; the Enter, minus and delete keys read
	 * or trim it.
	 */
	private String keypadInput = "";
	private Context context;
	private Resources resources;
	private ViewGroup parent;
	private String tagId;
	
	
	
	/**
	 * Set on each handled Enter for the listener to read: topic names the action taken, and
	 * pubKeypadInput holds the zero-padded number or stays empty.
	 */
	private String topic;
	private String pubKeypadInput;
	private List<String> numberList = new ArrayList<String>();		
	private int fontColor = Color.YELLOW;
	private int bgColor= Color.BLACK;
	private String bgImageUri;	
	/**
	 * Sets how many numbers go in each TextView and caps the list on add; showNumber() divides by
	 * it, so it must be above zero before numbers are shown.
	 */
	private int limitOfRow;
	/**
	 * Numbers are zero-padded to this width, and a typed number longer than this is not added.
	 */
	private int numberLength = 4;
	private boolean connected = true;
	/**
	 * Set while an Enter is being handled, so a second Enter that arrives meanwhile is ignored.
	 */
	private boolean preventMultiple = false;
	private OnKeyUpListener onKeyUpListener = null;


	/**
	 * The defaults suit a landscape parent: a vertical container of rows, with numbers joined by
	 * glue. The layout check changes these for a portrait or square parent.
	 */
	private int textDisplayGravity = Gravity.LEFT;
	private int orientation = LinearLayout.VERTICAL;
	String glue = "\n";
	
	//title
	private String title;
	private int titleFontSize;
	private int queueFontSize;
	private int titleResId;
	
	/**
	 * Creates a new instance on every call and keeps it as the latest one.
	 */
	private static volatile QueueNumberDisplay instance = null;
	
	public QueueNumberDisplay (Context context) {
		this.context = context;
		this.resources = context.getResources();
	}
	
	public static QueueNumberDisplay getInstance(Context context) {
		instance = new QueueNumberDisplay(context);
		return instance;
	}
	
	/**
	 * Needs parent to be set. When parent already holds a view, context must be an Activity that
	 * contains titleResId. Because textInput is added first, a child count above one means the
	 * parent had a view before build().
	 */
	@SuppressLint("NewApi")
	public void build() {
		// Invisible input field that only captures key presses
		textInput = new EditText(context);
		textInput.setText(Utils.join(numberList, "\n\n"));
		textInput.setBackgroundColor(Color.TRANSPARENT);
		textInput.setTextColor(Color.TRANSPARENT);
		textInput.setId(0);
		textInput.setInputType(InputType.TYPE_NULL);
		parent.addView(textInput);
		textInput.requestFocus();
	    ViewTreeObserver vto = parent.getViewTreeObserver(); 
	    // Runs once after the first layout and then removes itself. The container built below
	    // starts with the defaults; showNumber() reapplies orientation and gravity, so the new
	    // values take effect on the next redraw.
	    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
	        @Override 
	        public void onGlobalLayout() { 
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
	                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
	            } else { 
	                parent.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
	            } 
	            int width  = parent.getMeasuredWidth(); 
	            int height = parent.getMeasuredHeight(); 

	            Log.d(TAG, "parent width : " + width + " height : " + height);
	            
	            // For a portrait or square parent, each TextView becomes a centered column with
	            // one number per line, and the columns sit side by side. Otherwise, numbers in a
	            // row are separated by three tabs.
	            if (height >= width) {
	            	 glue = "\n"; 
	            	 textDisplayGravity = Gravity.CENTER_HORIZONTAL;
	            	 orientation = LinearLayout.HORIZONTAL;
	            }
	            else {
	            	 glue = "\t\t\t"; 
	            }
	           
	        } 
	    }); 
	       	      	    
		// Layout for textDisplay
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// A title view already exists in the layout
		if( parent.getChildCount() > 1) {
			Debug.write(TAG, "view have child");			
			
			// The container goes below the existing view with titleResId, and that view's text is
			// replaced with the queue title string.
			params.addRule(RelativeLayout.BELOW, titleResId);			
			TextView mTitle = (TextView) ((Activity) context).findViewById(titleResId);
			mTitle.setText(R.string.queueNumberTitle);
			
		} else {			
			
			// Without a title, the container starts at the top of the parent.
			if (title != null && !title.isEmpty()) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				TextView titleView = new TextView(context);
				titleView.setTextColor(fontColor);
				titleView.setText(title);
				titleView.setTextSize(titleFontSize);
				titleView.setId(titleResId);
				titleView.setGravity(Gravity.CENTER_HORIZONTAL);
	
				parent.addView(titleView, layoutParams);	
				params.addRule(RelativeLayout.BELOW, titleResId);	
			}						
			
		}

		//Build textDisplayContainer
		textDisplayContainer = new LinearLayout(context);
		textDisplayContainer.setOrientation(orientation);
		textDisplayContainer.setGravity(textDisplayGravity);

		parent.addView(textDisplayContainer, params);
		
		// A path that does not point to an existing file leaves the background unchanged; bgColor
		// is used only when no path is set.
		if (bgImageUri != null && !bgImageUri.isEmpty()) {
			File image = new File(bgImageUri);
			if (image.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = false;
				Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), opts);

				Drawable bgImage = new BitmapDrawable(context.getResources(), bitmap);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				    parent.setBackground(bgImage);
				} else {
					parent.setBackgroundDrawable(bgImage);
				}
			}
		}
		else {
			parent.setBackgroundColor(bgColor);
		}

		
		// Handling key press event
		textInput.setOnKeyListener(new OnKeyListener() {
			// Returns false in every case, so the EditText also receives each key; only key-up
			// events change state.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {					
				
				KeyCharacterMap mKeyCharacterMap;
		  		mKeyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
		  		// The typed character is the built-in keyboard's display label for the key code.
		  		char keyLabel = (char) mKeyCharacterMap.getDisplayLabel(keyCode);
		  		Debug.write(TAG, "key code active: " + Integer.toString(keyCode));
		  		Debug.write(TAG, "key Label: " + keyLabel);

                if (event.getAction() ==  KeyEvent.ACTION_UP && (
					keyCode == KeyEvent.KEYCODE_0 ||
					keyCode == KeyEvent.KEYCODE_1 ||
					keyCode == KeyEvent.KEYCODE_2 ||
					keyCode == KeyEvent.KEYCODE_3 ||
					keyCode == KeyEvent.KEYCODE_4 ||
					keyCode == KeyEvent.KEYCODE_5 ||
					keyCode == KeyEvent.KEYCODE_6 ||
					keyCode == KeyEvent.KEYCODE_7 ||
					keyCode == KeyEvent.KEYCODE_8 ||
					keyCode == KeyEvent.KEYCODE_9 ||
					keyCode == KeyEvent.KEYCODE_PERIOD || 
					keyCode == KeyEvent.KEYCODE_NUMPAD_0 || 
					keyCode == KeyEvent.KEYCODE_NUMPAD_1 || 
					keyCode == KeyEvent.KEYCODE_NUMPAD_2 || 
					keyCode == KeyEvent.KEYCODE_NUMPAD_3 || 
					keyCode == KeyEvent.KEYCODE_NUMPAD_4 || 
					keyCode == KeyEvent.KEYCODE_NUMPAD_5 || 
					keyCode == KeyEvent.KEYCODE_NUMPAD_6 || 
					keyCode == KeyEvent.KEYCODE_NUMPAD_7 || 
					keyCode == KeyEvent.KEYCODE_NUMPAD_8 || 
					keyCode == KeyEvent.KEYCODE_NUMPAD_9 || 
					keyCode == KeyEvent.KEYCODE_NUMPAD_DOT)) {
					
					Debug.write(TAG, "key listener active: " + keyLabel);
					keypadInput += keyLabel;	                     
				} else if (event.getAction() ==  KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {					

					Debug.write(TAG, "key enter");
					// Enter with nothing typed only clears the input.
					if(keypadInput.length() > 0) {
						if (preventMultiple == false) {
							preventMultiple = true;

							topic = "queueDisplay/";
							pubKeypadInput = "";
							
							// Dot input: a leading dot plus two dots in a row clears the list, and
							// no leading dot removes a number. A single leading dot, such as .5,
							// changes nothing and leaves topic as queueDisplay/.
							if (keypadInput.contains(".")) {
								
								// Input starting with ".." clears the whole queue
								if(keypadInput.contains("..") && keypadInput.startsWith(".")) {
									// For example, .. or ..5 empties the list.
									numberList.clear();
									if (textDisplay != null) textDisplay.setText("");
									
									topic = "manualClearQueue/";
									clearInput();
									
								// Remove number only if the input not empty
								} else if (! keypadInput.startsWith(".")) {
									// Takes the digits before the first dot: with numberLength 4,
									// 12. gives 0012. A prefix longer than numberLength stays
									// unpadded, so only an identical entry can match it.
									String substract = keypadInput.substring(0, keypadInput.indexOf("."));

									if(substract.length() <= numberLength) {
										substract = formatNumber(substract);
										pubKeypadInput = formatNumber(substract);
									}

									Debug.write(TAG, "substract keypadInput: " + substract);

									//removing number
									for (int i = 0; i < numberList.size(); i++) {
										String model = (String) numberList.get(i);
										// matches() treats the prefix as a regular expression,
										// which for plain digits is an exact comparison; every
										// equal entry is removed.
										if(model.matches(substract))
										{
											// Step back after removal so the next element is not skipped
											numberList.remove(i);
											--i;
										}
									}

									topic = "manualRemoveQueue/";
								}
							} else if (! keypadInput.contains(".")) {
								if (keypadInput.length() <= numberLength) {
									// With numberLength 4, typing 7 stores and publishes 0007, and
									// the oldest entry is dropped once the list grows past
									// limitOfRow.
									pubKeypadInput = formatNumber(keypadInput);
									//adding number
									numberList.add(formatNumber(keypadInput));
									
									//limit the queue item by removing the first item
									if(numberList.size() > limitOfRow) {
										numberList.remove(0);
									}

									topic = "manualAddQueue/";
								} else {
									// A number that is too long is dropped; topic stays
									// queueDisplay/ and the hand-off below still runs.
									clearInput();
								}
							}

							// Normal (Adding/removing number)
							if (onKeyUpListener != null)
									onKeyUpListener.OnEnter(instance);
							else {
								// When a listener is set, redrawing and clearing the input are
								// left to OnEnter, which receives the instance last created by
								// getInstance(); without a listener, both happen here.
								showNumber();
								clearInput();
							}
							preventMultiple = false;
						}
					} else {
						clearInput();
					}

				// Remove the entered number from the list
				} else if (event.getAction() ==  KeyEvent.ACTION_UP &&  (keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT)) {
					Debug.write(TAG, "key listener active: " + keyLabel);
					
					String target = keypadInput;
					// Minus removes entries equal to the typed number, which is padded when it has
					// 1 to numberLength digits and no dot; for example, 7 removes 0007. The list
					// is redrawn and the input cleared either way.
					if (target.length() > 0 && target.length() <= numberLength && !target.contains(".")) {
						target = formatNumber(target);
					}
					for (int i = 0; i < numberList.size(); i++) {
						String model = (String) numberList.get(i);
						if(model.matches(target))
						{
							numberList.remove(i);
							--i;
						}
					}
					showNumber();
					clearInput();
				} else if (event.getAction() ==  KeyEvent.ACTION_UP && keyCode ==  KeyEvent.KEYCODE_DEL) {
					Debug.write(TAG, "key listener active: " + keyLabel);
					// Delete trims only the last typed character; the EditText's text is left as
					// it is.
					if(keypadInput.length() > 0) {
						keypadInput = keypadInput.substring(0, keypadInput.length() - 1);
					}
					Debug.write(TAG, "keypadInput: " + keypadInput);
				} 
				
				Debug.write(TAG, "keypadInput: " + keypadInput);
				return false;
			}
		});
		
		
	} //end build()
	
	
	/**
	 * Zero-pads the integer value to numberLength digits with %0Nd: with 4, both 42 and 00042 give
	 * 0042, and longer values print in full. Non-numeric input throws NumberFormatException.
	 */
	public String formatNumber(String input) {
		return String.format("%0" + String.valueOf(numberLength) + "d", Integer.parseInt(input));
	}
	
	public void showNumber() {
		
		textDisplayContainer.setOrientation(orientation);
		textDisplayContainer.setGravity(textDisplayGravity);
		textDisplayContainer.removeAllViews();
		
		// The chunk count rounds up: 7 numbers with limitOfRow 3 give 3 views, holding indexes 0
		// to 2, 3 to 5, and 6.
		int count = (int) Math.ceil ( (double) numberList.size() / (double) limitOfRow);
		for (int i=0; i<count; i++) {			
			int toIndex = (i+1) * (limitOfRow) > numberList.size()
					? numberList.size() : (i+1) * (limitOfRow);		
			
			List<String> numbers = numberList.subList((limitOfRow) * i, toIndex);
			addTextDisplay(numbers);
		}
	}
	
	/**
	 * Adds one TextView showing the given numbers joined by glue; the textDisplay field ends up
	 * pointing at the last view added.
	 */
	public void addTextDisplay(List<String> numbers) {

		textDisplay = new TextView(context);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textDisplay.setTextColor(fontColor);

		textDisplay.setTextSize(queueFontSize);
		textDisplay.setId(new Random().nextInt());

		// Rows get side padding, and columns get a minimum width so they line up.
		if (orientation == LinearLayout.VERTICAL) textDisplay.setPadding(
				resources.getDimensionPixelOffset(R.dimen.queue_padding),
				0,
				resources.getDimensionPixelOffset(R.dimen.queue_padding),
				0);
		else textDisplay.setMinWidth(resources.getDimensionPixelOffset(R.dimen.queue_text_min_width));

		textDisplay.setGravity(textDisplayGravity);
		textDisplayContainer.addView(textDisplay, params);

		textDisplay.setText(Utils.join(numbers, glue));
		
	}
	
	
	/**
	 * Resets both the typed buffer and the hidden field's text.
	 */
	public void clearInput() {
		keypadInput = "";
		textInput.setText("");
	}

	public List<String> getNumberList() {
		return numberList;
	}

	public void publishToServer() {
	}

	public int getNumberLength() {
		return numberLength;
	}

	public void setNumberLength(int numberLength) {
		this.numberLength = numberLength;
	}

	/**
	 * Stores the given list itself, so later adds and removals also change the caller's list.
	 */
	public void setNumberList(ArrayList<String> numberList) {
		this.numberList = numberList;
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

	public EditText getTextInput() {
		return textInput;
	}

	public TextView getTextDisplay() {
		return textDisplay;
	}

	public int getLimitOfRow() {
		return limitOfRow;
	}

	public void setLimitOfRow(int limitOfRow) {
		this.limitOfRow = limitOfRow;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTitleFontSize() {
		return titleFontSize;
	}

	public void setTitleFontSize(int titleFontSize) {
		this.titleFontSize = titleFontSize;
	}

	public int getQueueFontSize() {
		return queueFontSize;
	}

	public void setQueueFontSize(int queueFontSize) {
		this.queueFontSize = queueFontSize;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}

	public String getTopic() {
		return topic;
	}

	public String getPubKeypadInput() {
		return pubKeypadInput;
	}

	public OnKeyUpListener getOnKeyUpListener() {
		return onKeyUpListener;
	}

	public void setOnKeyUpListener(OnKeyUpListener onKeyUpListener) {
		this.onKeyUpListener = onKeyUpListener;
	}

	/**
	 * build() calls OnEnter after each handled, non-empty Enter; the listener can read getTopic()
	 * and getPubKeypadInput() to see what changed.
	 */
	public interface OnKeyUpListener {
		public void OnEnter(QueueNumberDisplay queueNumberDisplay);
		public void OnDelete();
		public void OnMinus();
	}
}
