/*
 * Keypad key view: a text view that, as soon as it is constructed, swaps in the shared keypad
 * button background drawable in place of any styled background.
 */
package com.fenletor.layout.queue_v4.keypad.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.fenletor.common.R

class KeypadButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatTextView(context, attrs, defStyle) {

    init {
        background = ContextCompat.getDrawable(context, R.drawable.client_keypad_button_view_background)
    }
}
