/*
 * A FrameLayout that inflates the client back-button layout into itself. It exposes an English
 * title, a TC title and an icon view, so callers can set text and images directly.
 */
package com.fenletor.layout.queue_v4.client.backbutton

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.fenletor.common.R

class BackButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    lateinit var titleEn: TextView
    lateinit var titleTc: TextView

    lateinit var icon: ImageView

    init {
        // With attachToRoot true, the returned view is this FrameLayout itself, so the lookups
        // below search its newly added children.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.viewgroup_client_back, this, true)

        titleEn = view.findViewById(R.id.textView_client_backButton_en)
        titleTc = view.findViewById(R.id.textView_client_backButton_tc)

        icon = view.findViewById(R.id.imageView_client_backButton)
    }


    override fun onFinishInflate() {
        super.onFinishInflate()
    }
}
