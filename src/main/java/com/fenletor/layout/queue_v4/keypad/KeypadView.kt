/*
 * Shows a ten-digit keypad with reset and backspace keys, and reports each tap to a Listener as a
 * Key value. Construction inflates the layout, gathers the ten digit buttons and wires all twelve
 * click handlers. Styling and the reset and backspace labels come later, through updateView.
 * Callers must set listener before any tap, because a tap while it is unset throws. They must also
 * set keyPadConfig before calling initViewModel, which builds a KeypadViewModel from that config
 * and passes it to updateView.
 */
package com.fenletor.layout.queue_v4.keypad

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.fenletor.common.R
import com.fenletor.layout.queue_v4.find
import com.fenletor.layout.queue_v4.keypad.ui.KeypadButton
import com.fenletor.layout.queue_v4.keypad.ui.KeypadFunctionButton
import com.fenletor.model.Config
import com.fenletor.model.Label
import com.fenletor.model.style.SignageStyle

class KeypadView: ConstraintLayout, KeypadInteractor.KeypadPresenter {

    /**
     * Key is sealed, so a when over Key can cover Number, Reset and Backspace without an else
     * branch.
     */
    sealed class Key {
        class Number(val value: String): Key()
        object Reset: Key()
        object Backspace: Key()
    }

    interface Listener {
        fun onKeyClicked(key: Key)
    }

    /**
     * Must be assigned before initViewModel runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var keyPadConfig: Config
    /**
     * Holds the digit buttons in order from 0 to 9; updateView restyles each one.
     */
    var numericButtons: List<TextView>
    /**
     * Every key click calls this, so it must be set before the keypad can be tapped.
     */
    lateinit var listener: Listener

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.queue_v4_keypad, this, true)

        // This is a placeholder background; updateView replaces it with a gradient built from the
        // signage style.
        background = ContextCompat.getDrawable(context, R.drawable.client_card_view_background)
        // The dimension is converted to whole pixels and used as equal padding on all four sides.
        val keypadInnerPadding = resources.getDimension(R.dimen.client_keypad_innerPadding).toInt()
        setPadding(keypadInnerPadding, keypadInnerPadding, keypadInnerPadding, keypadInnerPadding)

        numericButtons = arrayListOf(
            findViewById<KeypadButton>(R.id.client_keypad_0),
            findViewById<KeypadButton>(R.id.client_keypad_1),
            findViewById<KeypadButton>(R.id.client_keypad_2),
            findViewById<KeypadButton>(R.id.client_keypad_3),
            findViewById<KeypadButton>(R.id.client_keypad_4),
            findViewById<KeypadButton>(R.id.client_keypad_5),
            findViewById<KeypadButton>(R.id.client_keypad_6),
            findViewById<KeypadButton>(R.id.client_keypad_7),
            findViewById<KeypadButton>(R.id.client_keypad_8),
            findViewById<KeypadButton>(R.id.client_keypad_9)
        )

        numericButtons.forEach { view ->
            val value = view.text.toString()
            view.setOnClickListener {
                listener.onKeyClicked(Key.Number(value))
            }
        }

        // Reset and backspace map to the singleton Key objects, so a listener tells them apart
        // from digits by type rather than by text.
        findViewById<KeypadFunctionButton>(R.id.client_keypad_reset).setOnClickListener {
            listener.onKeyClicked(Key.Reset)
        }
        findViewById<KeypadFunctionButton>(R.id.client_keypad_backspace).setOnClickListener {
            listener.onKeyClicked(Key.Backspace)
        }
    }

    /**
     * Reads the signage style from keyPadConfig and looks up the two function-key labels by their
     * keys, then applies all of them at once through updateView.
     */
    fun initViewModel() {
        val signageStyle = keyPadConfig.customize.signage
        val resetButtonText = keyPadConfig.labels.find("sys-title-keypad-reset")
        val backspaceButtonText = keyPadConfig.labels.find("sys-title-keypad-backspace")
        updateView(KeypadViewModel.create(signageStyle, resetButtonText, backspaceButtonText))
    }

    /**
     * Applies colours, text sizes, backgrounds and labels. It can be called again with a new
     * model, because it sets every property it touches afresh each time.
     */
    override fun updateView(viewModel: KeypadViewModel) {
        val signageStyle = viewModel.signageStyle


        // reset button
        findViewById<KeypadFunctionButton>(R.id.client_keypad_reset).findViewById<TextView>(R.id.textView_client_keypad_functionButton_tc).setTextColor(signageStyle.keypad.buttonTextColor)
        // Each function button has a tc and an en text view. Both use the same colour, but each
        // takes its own size from buttonTextSize, given in sp.
        findViewById<KeypadFunctionButton>(R.id.client_keypad_reset).findViewById<TextView>(R.id.textView_client_keypad_functionButton_tc).setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.keypad.buttonTextSize.tc)
        findViewById<KeypadFunctionButton>(R.id.client_keypad_reset).findViewById<TextView>(R.id.textView_client_keypad_functionButton_en).setTextColor(signageStyle.keypad.buttonTextColor)
        findViewById<KeypadFunctionButton>(R.id.client_keypad_reset).findViewById<TextView>(R.id.textView_client_keypad_functionButton_en).setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.keypad.buttonTextSize.en)

        // Backspace button
        findViewById<KeypadFunctionButton>(R.id.client_keypad_backspace).findViewById<TextView>(R.id.textView_client_keypad_functionButton_tc).setTextColor(signageStyle.keypad.buttonTextColor)
        findViewById<KeypadFunctionButton>(R.id.client_keypad_backspace).findViewById<TextView>(R.id.textView_client_keypad_functionButton_tc).setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.keypad.buttonTextSize.tc)
        findViewById<KeypadFunctionButton>(R.id.client_keypad_backspace).findViewById<TextView>(R.id.textView_client_keypad_functionButton_en).setTextColor(signageStyle.keypad.buttonTextColor)
        findViewById<KeypadFunctionButton>(R.id.client_keypad_backspace).findViewById<TextView>(R.id.textView_client_keypad_functionButton_en).setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.keypad.buttonTextSize.en)

        // background
        val backgroundColor = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
            signageStyle.keypad.backgroundColor.startColor,
            signageStyle.keypad.backgroundColor.endColor
        ))
        // This replaces the background set during init with a top-to-bottom gradient between the
        // style's start and end colours.
        backgroundColor.cornerRadius = resources.getDimension(R.dimen.client_cornerRadius_secondary)
        background = backgroundColor

        // keypad key
        val keypadKeyBackground = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
            signageStyle.keypad.keyBackgroundColor.startColor,
            signageStyle.keypad.keyBackgroundColor.endColor
        ))
        // This drawable is only a template; each digit button gets its own copy below.
        keypadKeyBackground.cornerRadius = resources.getDimension(R.dimen.client_cornerRadius_secondary)

        // keypad
        numericButtons.forEach { view ->
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.keypad.numericTextSize)
            view.setTextColor(signageStyle.keypad.numericTextColor)
            // newDrawable gives every button a separate Drawable that shares the same gradient
            // state. Each view needs its own instance because one Drawable keeps a single set of
            // bounds and a single callback. requireNotNull throws if the state is missing.
            view.setBackground(requireNotNull(keypadKeyBackground.constantState).newDrawable())
        }

        // special key
        val specialKeyBackgroundGradient = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
            signageStyle.keypad.specialKeyBackgroundColor.startColor,
            signageStyle.keypad.specialKeyBackgroundColor.endColor
        ))
        specialKeyBackgroundGradient.cornerRadius = resources.getDimension(R.dimen.client_cornerRadius_secondary)
        findViewById<KeypadFunctionButton>(R.id.client_keypad_reset).setBackground(specialKeyBackgroundGradient)
        // Reset takes the original gradient and backspace takes a copy made from its constant
        // state, for the same one-drawable-per-view reason.
        findViewById<KeypadFunctionButton>(R.id.client_keypad_backspace).setBackground(requireNotNull(specialKeyBackgroundGradient.constantState).newDrawable())

        // The label text is set after styling; the tc text goes to the tc view and the en text to
        // the en view.
        viewModel.resetButtonText.let { resetButtonText ->
            findViewById<KeypadFunctionButton>(R.id.client_keypad_reset).findViewById<TextView>(R.id.textView_client_keypad_functionButton_tc).text = resetButtonText.tc
            findViewById<KeypadFunctionButton>(R.id.client_keypad_reset).findViewById<TextView>(R.id.textView_client_keypad_functionButton_en).text = resetButtonText.en
        }

        viewModel.backspaceButtonText.let { backspaceButtonText ->
            findViewById<KeypadFunctionButton>(R.id.client_keypad_backspace).findViewById<TextView>(R.id.textView_client_keypad_functionButton_tc).text = backspaceButtonText.tc
            findViewById<KeypadFunctionButton>(R.id.client_keypad_backspace).findViewById<TextView>(R.id.textView_client_keypad_functionButton_en).text = backspaceButtonText.en
        }
    }
}
