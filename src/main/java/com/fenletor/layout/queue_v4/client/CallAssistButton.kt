/*
 * Builds a compound button by inflating a fixed layout into this ConstraintLayout and keeping
 * references to its image and two text views, so callers can set their content after construction.
 */
package com.fenletor.layout.queue_v4.client

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.fenletor.common.R

/**
 * JvmOverloads generates the one-, two- and three-argument constructors that Android uses when
 * creating the view from code or from XML.
 */
class CallAssistButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : ConstraintLayout(context, attrs, defStyle) {

    lateinit var icon: ImageView
    lateinit var tc: TextView
    lateinit var en: TextView

    init {
        // Runs during construction, so every lateinit view reference is assigned before any caller
        // can read it.
        init()
    }

    private fun init() {
        // With attachToRoot set to true, the inflated children are added directly under this
        // layout, and the returned view is this layout itself.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.viewgroup_client_callassist_button, this, true)

        icon = view.findViewById<View>(R.id.imageView_client_callAssistButton) as ImageView
        tc = view.findViewById<View>(R.id.textView_client_callAssistButton_tc) as TextView
        en = view.findViewById<View>(R.id.textView_client_callAssistButton_en) as TextView

        // getDimension returns pixels as a float, and toInt truncates it, so 12.7 becomes 12.
        setPadding(
            resources.getDimension(R.dimen.client_callAssist_padding_horizontal).toInt(),
            resources.getDimension(R.dimen.client_callAssist_padding_vertical).toInt(),
            resources.getDimension(R.dimen.client_callAssist_padding_horizontal).toInt(),
            resources.getDimension(R.dimen.client_callAssist_padding_vertical).toInt()
        )
    }
}
