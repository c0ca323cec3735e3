/*
 * Shows an array of Choice cards in a RecyclerView and reports taps to a Listener. The card look
 * comes from a CardViewStyle and a background drawable, applied once when each holder is created.
 * Per-item text, visibility and icon are set on every bind, so recycled holders keep their styling
 * and only their content changes. Every position uses the single Choice view type.
 */
package com.fenletor.layout.queue_v4.category

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.fenletor.common.R
import com.fenletor.model.style.SignageStyle

class ChoicesAdapter(
    private val dataSource: Array<Choice>,
    private val cardViewWidth: Int,
    private val cardViewHeight: Int,
    private val backgroundDrawable: Drawable,
    private val cardViewStyle: SignageStyle.CardViewStyle,
    private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class ViewHolderType {
        Choice;

        companion object {
            /**
             * Maps a view-type int back to its enum by ordinal; init throws
             * IllegalArgumentException through requireNotNull for an int with no matching type.
             */
            private val types = values().associateBy(ViewHolderType::ordinal)
            fun init(value: Int) = requireNotNull(types[value])
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder =
        when (ViewHolderType.init(viewType)) {
            ViewHolderType.Choice -> {
                val v = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.viewholder_client_choice, parent, false)
                // Only the width is overridden from the inflated layout, set to cardViewWidth for
                // every card.
                v.layoutParams.width = this.cardViewWidth
                ChoiceViewHolder(v).also {
                    // An exception partway through stops the remaining styling steps, but the
                    // holder is still returned, partly styled.
                    try {
                        it.icon.setColorFilter(
                            cardViewStyle.iconTintColor,
                            PorterDuff.Mode.MULTIPLY
                        )
                        it.titleTc.setTextColor(cardViewStyle.textColor)
                        it.titleTc.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardViewStyle.textSize.tc)
                        it.titleEn.setTextColor(cardViewStyle.textColor)
                        it.titleEn.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardViewStyle.textSize.en)
                        it.remark.setTextColor(cardViewStyle.subTextColor)
                        it.remark.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardViewStyle.subTextSize)
                        it.highlightedTextTc.setTextColor(cardViewStyle.highlightTextColor)
                        it.highlightedTextTc.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP,
                            cardViewStyle.highlightTextSize.tc
                        )
                        it.highlightedTextEn.setTextColor(cardViewStyle.highlightTextColor)
                        it.highlightedTextEn.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP,
                            cardViewStyle.highlightTextSize.en
                        )
                        it.highlightedArea.background.setColorFilter(
                            cardViewStyle.highlightBackgroundColor, PorterDuff.Mode.SRC_ATOP
                        )
                        // From Lollipop the item background is treated as a RippleDrawable, and
                        // only its layer with the ripple background id is swapped, which keeps the
                        // ripple; if the background is not a RippleDrawable, nothing changes.
                        // Earlier versions replace the whole background. newDrawable gives each
                        // card its own drawable instance and falls back to the shared one when
                        // there is no constant state.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            (it.itemView.background as? RippleDrawable)?.setDrawableByLayerId(
                                R.id.item_client_ripple_background,
                                backgroundDrawable.constantState?.newDrawable() ?: backgroundDrawable
                            )
                        } else {
                            it.itemView.background = backgroundDrawable.constantState?.newDrawable() ?: backgroundDrawable
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }

    override fun getItemCount(): Int = dataSource.size

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val item = dataSource[position]

        // Holders of any other type are left unbound.
        val choiceViewHolder = holder as? ChoiceViewHolder ?: return
        choiceViewHolder.imageLoader.loadImage(item.iconUrl, null)
        choiceViewHolder.bind(item)
        // The listener is set again on each bind, so a recycled view reports the item it currently
        // shows rather than the one it first showed.
        choiceViewHolder.itemView.setOnClickListener {
            listener.onChoiceClick(item)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return ViewHolderType.Choice.ordinal
    }

    class ChoiceViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        var icon = view.findViewById<AppCompatImageView>(R.id.imageView_client_choice)
        var titleTc = view.findViewById<TextView>(R.id.textView_client_choice_titleTc)
        var titleEn = view.findViewById<TextView>(R.id.textView_client_choice_titleEn)
        var remark = view.findViewById<TextView>(R.id.textView_client_choice_remark)
        var highlightedArea: ViewGroup = view.findViewById<LinearLayout>(R.id.viewGroup_client_choice_highlight)
        var highlightedTextTc = view.findViewById<TextView>(R.id.textView_client_choice_highlightedTextTc)
        var highlightedTextEn = view.findViewById<TextView>(R.id.textView_client_choice_highlightedTextEn)

        /**
         * The image loader's process-wide singleton instance.
         */
        val imageLoader: ImageLoader = ImageLoader.getInstance()

        fun bind(item: Choice) {
            titleTc.text = item.titleTc
            titleEn.text = item.titleEn
            remark.text = item.remark
            highlightedTextTc.text = item.highlightedTextTc
            highlightedTextEn.text = item.highlightedTextEn

            // A null remark hides the line with GONE, so it takes no space. The highlight area
            // shows if either language has highlighted text; for example, Tc null with En set
            // still shows it.
            remark.visibility = if (item.remark != null) View.VISIBLE else View.GONE
            highlightedArea.visibility = if (item.highlightedTextTc != null || item.highlightedTextEn != null) View.VISIBLE else View.GONE

            // With a null iconUrl the icon view is not updated and keeps whatever image it already
            // holds.
            if (item.iconUrl != null) {
                imageLoader.displayImage(item.iconUrl, icon)
            }
        }
    }

    interface Listener {
        fun onChoiceClick(choice: Choice)
    }
}
