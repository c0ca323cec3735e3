/*
 * Compound view that inflates its layout into itself and exposes the English and TC title views
 * for callers to set. The init block fills both fields during construction, so they are ready once
 * the constructor returns.
 */
package com.fenletor.layout.queue_v4.client.exceedview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.fenletor.common.R

class ContinueButton @JvmOverloads constructor(
        context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attributeSet, defStyle) {
    lateinit var buttonTitleEn: TextView
    lateinit var buttonTitleTc: TextView

    init {
        init()
    }

    private fun init() {
        // With attachToRoot true, the layout is added to this view and this is returned as the
        // root.
        val view = LayoutInflater.from(context).inflate(
                R.layout.viewgroup_client_quota_exceed_continue_button,
                this,
                true
        )

        buttonTitleEn = view.findViewById<View>(R.id.textView_client_quota_exceed_continue_en) as TextView
        buttonTitleTc = view.findViewById<View>(R.id.textView_client_quota_exceed_continue_tc) as TextView

        isClickable = true
    }
}
