/*
 * Two-line keypad function key whose labels come from XML attributes. Construction inflates the
 * child layout into this view and reads the tc and en attributes into fields. The texts only reach
 * the two child TextViews in onFinishInflate, so a button built in code gets no labels.
 */
package com.fenletor.layout.queue_v4.keypad.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.fenletor.common.R

class KeypadFunctionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {

    private var tc: String? = null
    private var en: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_client_keypad_function_button, this, true)
        init(attrs)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        with(findViewById<TextView>(R.id.textView_client_keypad_functionButton_tc)) {
            text = tc
        }
        with(findViewById<TextView>(R.id.textView_client_keypad_functionButton_en)) {
            text = en
        }
    }

    private fun init(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.KeypadFunctionButton, 0, 0)
            .apply {
                try {
                    tc = getString(R.styleable.KeypadFunctionButton_tc)
                    en = getString(R.styleable.KeypadFunctionButton_en)
                } finally {
                    // Recycling in finally returns the typed array even when reading an attribute
                    // throws.
                    recycle()
                }
            }
    }
}
