/*
 * Turns keypad presses into a list of zero-padded pickup numbers and draws them as a grid of text
 * cells. An invisible, focused EditText catches hardware key-up events. Digits and dots build up
 * keypadInput, Delete trims it, and an Enter key passes it to doEnterAction, which adds, removes
 * or clears numbers. The result is either drawn here by showNumber or handed to an OnKeyUpListener
 * when multiple panels are on, and an OnCallNumberListener may be asked to play a sound for the
 * entered number. setPickupNumberSetting must be called before init, and the grid limits come from
 * a one-shot layout callback, so showNumber only works after the first layout pass.
 */
package com.fenletor.layout.pickup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.common.Debug;
import com.fenletor.common.R;
import com.fenletor.layout.BaseLayout;
import com.fenletor.layout.data.LayoutType;
import com.fenletor.layout.pickup.model.PickupNumberSetting;
import com.fenletor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PickupNumberDisplay extends BaseLayout {
    private static final String TAG = PickupNumberDisplay.class.getSimpleName();

    private PickupNumberSetting pickupNumberSetting;

    /**
     * Characters typed since the last Enter or clear; only accepted digit and dot keys are
     * appended.
     */
    private String keypadInput = "";

    /**
     * Newest number first, because additions insert at index 0; the grid fills in this order.
     */
    private List<String> numberList = new ArrayList<>();

    private boolean connected = true;

    /**
     * Serves two roles: the id used to find a title the parent already holds, and the id given to
     * a title created here.
     */
    private int titleResId;
    private EditText textInput;
    private LinearLayout textDisplayContainer;
    private String topic;
    private int textDisplayGravity = Gravity.LEFT;
    private int orientation = LinearLayout.VERTICAL;
    private int textWrapperOrientation = LinearLayout.HORIZONTAL;
    /**
     * Padded number from the last Enter, or "" when the input was not a valid number; passed on
     * with topic.
     */
    private String lastInputNumber;
    /**
     * Set while doEnterAction runs so an Enter arriving before it finishes is ignored.
     */
    private boolean preventMultiple = false;
    private boolean broadcastMode = false;

    /**
     * Numbers per page (one row or one column of the grid); stays 0 until the layout callback in
     * init sets it.
     */
    private int limitOfQueue;
    private OnKeyUpListener onKeyUpListener = null;
    private OnCallNumberListener onCallNumberListener = null;

    public PickupNumberDisplay(Context context, LayoutType type) {
        super(context, type);
    }

    @Override
    public boolean init() {
        // Everything below reads the setting, so a missing one fails here instead of partway
        // through building views.
        if (pickupNumberSetting == null) {
            throw new IllegalArgumentException("Should set [pickupNumberSetting]");
        }

        // Create Text Input
        textInput = new EditText(getContext());
        // The EditText never shows its text (transparent colour and background); it exists to hold
        // focus and receive key events.
        textInput.setText(Utils.join(numberList, "\n\n"));
        textInput.setBackgroundColor(Color.TRANSPARENT);
        textInput.setTextColor(Color.TRANSPARENT);
        textInput.setId(0);
        // Input type 0 is InputType.TYPE_NULL, so no soft keyboard appears and hardware keys still
        // reach the listener below.
        textInput.setInputType(0);
        getParent().addView(textInput);
        // Focus is needed so key events from a physical keypad are delivered to this EditText's
        // key listener.
        textInput.requestFocus();

        getParent().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first makes the body run once, on the first layout pass, when
                // the measured sizes are known.
                getParent().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Get Width
                int width = getParent().getMeasuredWidth();
                // Get Height
                int height = getParent().getMeasuredHeight();

                Log.d(TAG, "parent width : " + width + " height : " + height);

                // Direction "N" (any case) fills column by column: a horizontal container of
                // vertical wrappers, numOfRow numbers each. Any other value fills row by row,
                // numOfCol numbers each.
                if (pickupNumberSetting.getDirection().equalsIgnoreCase("N")) {
                    textDisplayGravity = Gravity.CENTER_HORIZONTAL;
                    orientation = LinearLayout.HORIZONTAL;
                    textWrapperOrientation = LinearLayout.VERTICAL;
                    limitOfQueue = pickupNumberSetting.getNumOfRow();
                } else {
                    textDisplayGravity = Gravity.START;
                    orientation = LinearLayout.VERTICAL;
                    textWrapperOrientation = LinearLayout.HORIZONTAL;
                    limitOfQueue = pickupNumberSetting.getNumOfCol();
                }
            }
        });

        RelativeLayout.LayoutParams textDisplayLayoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The EditText added above is one child, so more than one means the parent already held a
        // view; it is taken to be a TextView with titleResId. The context must be an Activity for
        // this lookup.
        if (getParent().getChildCount() > 1) {
            Debug.write(TAG, "view have child");

            textDisplayLayoutParam.addRule(RelativeLayout.BELOW, titleResId);

            TextView title = (TextView) ((Activity) getContext()).findViewById(titleResId);
            title.setText(R.string.queueNumberTitle);

        } else {
            // Without a title, the display is laid out from the top of the parent instead of below
            // a title.
            if (pickupNumberSetting.getTitle() != null && !pickupNumberSetting.getTitle().isEmpty()) {
                RelativeLayout.LayoutParams titleLayoutParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                titleLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                TextView title = new TextView(getContext());
                title.setTextColor(getFontColor());
                title.setText(pickupNumberSetting.getTitle());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, pickupNumberSetting.getTitleFontSize());
                title.setId(titleResId);
                title.setGravity(Gravity.CENTER_HORIZONTAL);

                getParent().addView(title, titleLayoutParam);

                textDisplayLayoutParam.addRule(RelativeLayout.BELOW, titleResId);
            }
        }

        textDisplayContainer = new LinearLayout(getContext());
        // These are still the field defaults here, because the layout callback has not run yet;
        // showNumber applies the final values.
        textDisplayContainer.setOrientation(orientation);
        textDisplayContainer.setGravity(textDisplayGravity);
        getParent().addView(textDisplayContainer, textDisplayLayoutParam);

        // Returns false so the event is not consumed. Only ACTION_UP is acted on, so each press
        // counts once. getDisplayLabel maps the key code to its printed character, e.g. the period
        // key gives '.'.
        textInput.setOnKeyListener((v, keyCode, event) -> {
            char pressedKey = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD).getDisplayLabel(keyCode);
            Debug.write(TAG, "key event code: " + KeyEvent.keyCodeToString(keyCode));
            Debug.write(TAG, "key code: " + Integer.toString(keyCode));
            Debug.write(TAG, "key Label: " + Character.toString(pressedKey));

            if (event.getAction() == KeyEvent.ACTION_UP && checkAcceptedInputKey(keyCode)) {
                keypadInput += Character.toString(pressedKey);
            } else if (event.getAction() == KeyEvent.ACTION_UP && checkAcceptedEnterKey(keyCode)) {
                doEnterAction();
            } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DEL) {
                // Delete on empty input does nothing.
                if (keypadInput.length() > 0) {
                    keypadInput = keypadInput.substring(0, keypadInput.length() - 1);
                }
            }

            Debug.write(TAG, "keypadInput: " + keypadInput);

            return false;
        });
        return super.init();
    }

    /**
     * Input grammar: any ".." clears the whole list; digits followed by one trailing "." remove
     * that number; digits up to numberLength characters add a number; other input is dropped.
     * For example, with numberLength 3, "12." removes "012".
     */
    private void doEnterAction() {
        Debug.write(TAG, "key enter");

        Log.d(TAG, "keypadInput: " + keypadInput);
        if (keypadInput.length() > 0) {
            if (preventMultiple) {
                return;
            }
            preventMultiple = true;
            // These defaults stay in place when input is too long or not all digits: the topic stays
            // "queueDisplay/" and the number stays "".
            topic = "queueDisplay/";
            lastInputNumber = "";
            // Checked first, so "12.." clears the list rather than removing 12.
            if (keypadInput.contains("..")) {
                numberList.clear();
                topic = "manualClearQueue/";
                clearInput();
            } else if (keypadInput.matches("[0-9]+\\.$")) {
                // The pattern guarantees one dot at the very end, so this keeps only the digits,
                // e.g. "12." gives "12".
                String subtractKeyPadInput = keypadInput.substring(0, keypadInput.indexOf("."));
                // When the digits are longer than numberLength, lastInputNumber stays "" and the
                // loop below removes only entries equal to "".
                if (subtractKeyPadInput.length() <= pickupNumberSetting.getNumberLength()) {
                    lastInputNumber = formatNumber(subtractKeyPadInput);
                }
                Debug.write(TAG, "subtract keypadInput: " + subtractKeyPadInput);
                for (int j=0; j<numberList.size(); ++j) {
                    // matches treats lastInputNumber as a pattern, but it holds only digits, so
                    // this compares whole strings. The index steps back after each removal so the
                    // shifted next entry is not skipped.
                    if (numberList.get(j).matches(lastInputNumber)) {
                        numberList.remove(j);
                        --j;
                    }
                }
                topic = "manualRemoveQueue/";
            } else if (keypadInput.matches("[0-9]+") && keypadInput.length() <= pickupNumberSetting.getNumberLength()) {
                lastInputNumber = formatNumber(keypadInput);
                // A number already in the list is not added twice and keeps its position.
                if (!numberList.contains(lastInputNumber)) {
                    numberList.add(0, lastInputNumber);
                }
                topic = "manualAddQueue/";
            } else {
                clearInput();
            }

            // Without multiple panels or a listener, the grid is redrawn here. A removal passes
            // null so no sound plays; invalid input passes "", which showNumber also skips.
            if (!pickupNumberSetting.getMultiplePanel() || onKeyUpListener == null) {
                showNumber("manualRemoveQueue/".equals(topic) ? null : lastInputNumber);
                clearInput();
            } else {
                // The listener receives this display, the topic and the number, and decides what
                // to show.
                onKeyUpListener.OnEnter(this, topic, lastInputNumber);
                clearInput();
            }
            preventMultiple = false;
        } else {
            clearInput();
        }
    }

    private String formatNumber(String number) {
        // Pads to numberLength digits: with numberLength 4, "37" gives "0037". Leading zeros typed
        // by the user do not change the result, since the text is parsed to an int first.
        return String.format("%0" + String.valueOf(pickupNumberSetting.getNumberLength()) + "d", Integer.parseInt(number));
    }

    public void showNumber() {
        showNumber(null);
    }

    public void showNumber(String lastInputNumber) {
        // A sound is requested only for a non-empty number, with callNumber enabled and a listener
        // set.
        if (lastInputNumber != null && !lastInputNumber.isEmpty() && pickupNumberSetting.getCallNumber() && onCallNumberListener != null) {
            onCallNumberListener.OnPlaySound(lastInputNumber);
        }

        // Orientation and gravity are applied again on each redraw, because the layout callback
        // sets them after init built the container.
        textDisplayContainer.setOrientation(orientation);
        textDisplayContainer.setGravity(textDisplayGravity);
        textDisplayContainer.removeAllViews();

        // Splits the list into pages of limitOfQueue: 7 numbers with limit 3 give 3 pages covering
        // indexes 0–2, 3–5 and 6.
        int totalPages = (int) Math.ceil(numberList.size() / (double) limitOfQueue);
        for (int i = 0; i < totalPages; ++i) {
            int maxRange = (i + 1) * limitOfQueue > numberList.size() ?
                    numberList.size() : (i + 1) * limitOfQueue;
            // subList is a view of numberList, so the wrapper reads the current entries without
            // copying them.
            List<String> subNumberList = numberList.subList(i * limitOfQueue, maxRange);
            addTextDisplay(subNumberList);
        }
    }

    private void addTextDisplay(List<String> numberList) {
        LinearLayout textWrapper = new LinearLayout(getContext());
        textWrapper.setOrientation(textWrapperOrientation);

        // Each cell size is the container's measured size divided by the grid size, e.g. a width
        // of 1080 px with 4 columns gives 270 px. Before layout, the measured size is 0.
        int width = calcTextDisplayWidth();
        int height = calcTextDisplayHeight();

        for (String number : numberList) {
            TextView queueDisplay = new TextView(getContext());

            LinearLayout.LayoutParams textDisplayParam = new LinearLayout.LayoutParams(width, height);
            queueDisplay.setTextColor(getFontColor());
            queueDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, pickupNumberSetting.getQueueFontSize());
            queueDisplay.setId(new Random().nextInt());
            queueDisplay.setGravity(Gravity.CENTER);
            textWrapper.addView(queueDisplay, textDisplayParam);

            queueDisplay.setText(number);
        }
        textDisplayContainer.addView(textWrapper);
    }

    private int calcTextDisplayWidth() {
        return (textDisplayContainer.getMeasuredWidth() / pickupNumberSetting.getNumOfCol());
    }

    private int calcTextDisplayHeight() {
        return (textDisplayContainer.getMeasuredHeight() / pickupNumberSetting.getNumOfRow());
    }

    private void clearInput() {
        keypadInput = "";
        // Clears the hidden EditText too, so text it holds does not build up between entries.
        textInput.setText("");
    }

    public PickupNumberSetting getPickupNumberSetting() {
        return pickupNumberSetting;
    }

    public void setPickupNumberSetting(PickupNumberSetting pickupNumberSetting) {
        this.pickupNumberSetting = pickupNumberSetting;
    }

    /**
     * Returns the live list, so changes by callers show on the next showNumber.
     */
    public List<String> getNumberList() {
        return numberList;
    }

    /**
     * Replaces the list outright; init only copies its contents into the hidden EditText when init
     * runs.
     */
    public void setNumberList(ArrayList<String> numberList) {
        this.numberList = numberList;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    /**
     * Topic from the last Enter that had input; null until then.
     */
    public String getTopic() {
        return topic;
    }

    public String getLastInputNumber() {
        return lastInputNumber;
    }

    public OnKeyUpListener getOnKeyUpListener() {
        return onKeyUpListener;
    }

    public void setOnKeyUpListener(OnKeyUpListener onKeyUpListener) {
        this.onKeyUpListener = onKeyUpListener;
    }

    public OnCallNumberListener getOnCallNumberListener() {
        return onCallNumberListener;
    }

    public void setOnCallNumberListener(OnCallNumberListener onCallNumberListener) {
        this.onCallNumberListener = onCallNumberListener;
    }

    /**
     * Enter, numpad Enter and D-pad centre all submit the input.
     */
    private boolean checkAcceptedEnterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    /**
     * Digits from the main row and the numpad, plus period and numpad dot, which mark removal and
     * clearing.
     */
    private boolean checkAcceptedInputKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_0
                || keyCode == KeyEvent.KEYCODE_1
                || keyCode == KeyEvent.KEYCODE_2
                || keyCode == KeyEvent.KEYCODE_3
                || keyCode == KeyEvent.KEYCODE_4
                || keyCode == KeyEvent.KEYCODE_5
                || keyCode == KeyEvent.KEYCODE_6
                || keyCode == KeyEvent.KEYCODE_7
                || keyCode == KeyEvent.KEYCODE_8
                || keyCode == KeyEvent.KEYCODE_9
                || keyCode == KeyEvent.KEYCODE_PERIOD
                || keyCode == KeyEvent.KEYCODE_NUMPAD_0
                || keyCode == KeyEvent.KEYCODE_NUMPAD_1
                || keyCode == KeyEvent.KEYCODE_NUMPAD_2
                || keyCode == KeyEvent.KEYCODE_NUMPAD_3
                || keyCode == KeyEvent.KEYCODE_NUMPAD_4
                || keyCode == KeyEvent.KEYCODE_NUMPAD_5
                || keyCode == KeyEvent.KEYCODE_NUMPAD_6
                || keyCode == KeyEvent.KEYCODE_NUMPAD_7
                || keyCode == KeyEvent.KEYCODE_NUMPAD_8
                || keyCode == KeyEvent.KEYCODE_NUMPAD_9
                || keyCode == KeyEvent.KEYCODE_NUMPAD_DOT;
    }

    /**
     * Called on Enter when multiple panels are on, instead of drawing locally.
     */
    public interface OnKeyUpListener {
        void OnEnter(PickupNumberDisplay pickupNumberDisplay, String topic, String lastInputNumber);
    }

    /**
     * Asked to play a sound for a number that showNumber is about to display.
     */
    public interface OnCallNumberListener {
        void OnPlaySound(String number);
    }
}
