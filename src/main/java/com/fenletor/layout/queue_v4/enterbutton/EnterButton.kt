/*
 * Builds a clickable button from an inflated layout and exposes its two title text views and its
 * icon as public fields for callers to fill in. The layout, the view lookups, the background and
 * clickability are all set during construction, so the fields are ready once the constructor
 * returns.
 */
package com.fenletor.layout.queue_v4.enterbutton

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.fenletor.common.R

class EnterButton: RelativeLayout {
    lateinit var buttonTitleEn: TextView
    lateinit var buttonTitleTc: TextView
    lateinit var enterIcon: ImageView

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)

    init {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is true, so the returned view is this layout itself, and the lookups below
        // search its newly added children.
        val view = inflater.inflate(R.layout.viewgroup_client_pax_enter, this, true)
        buttonTitleEn = view.findViewById(R.id.textView_pax_enter_en) as TextView
        buttonTitleTc = view.findViewById(R.id.textView_pax_enter_tc) as TextView
        enterIcon = view.findViewById(R.id.imageView_pax_enter) as ImageView
        background = ContextCompat.getDrawable(context, R.drawable.client_button_background)
        isClickable = true
    }
}
