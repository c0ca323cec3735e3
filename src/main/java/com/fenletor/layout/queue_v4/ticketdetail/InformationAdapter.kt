/*
 * Shows a list of Information items, one row each, with every row styled from a single
 * TicketDetailStyle. onCreateViewHolder inflates the row layout and applies colors and text sizes
 * once per holder. onBindViewHolder only sets the four text fields through
 * InformationViewHolder.bind, so a recycled holder keeps its styling and just gets new text.
 */
package com.fenletor.layout.queue_v4.ticketdetail

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.fenletor.common.R
import com.fenletor.model.Information
import com.fenletor.model.style.SignageStyle

/**
 * Rows follow dataSource order, and every row shares the same ticketDetailsStyle.
 */
class InformationAdapter(
    private val dataSource: Array<Information>,
    private val ticketDetailsStyle: SignageStyle.TicketDetailStyle
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Styling is set here rather than in bind because it is the same for every position, so a
     * recycled holder needs no restyling.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        return InformationViewHolder(
            inflater.inflate(
                R.layout.viewholder_client_ticket_detail_info,
                parent,
                false
            )
        )
            .apply {
                // Replaces the inflated params with wrap-content LinearLayout params, so each row
                // takes the size of its content.
                itemView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Both title lines use infoTitleTextColor, but tc and en each take their own size
                // from infoTitleTextSize, in sp.
                titleTc.setTextColor(ticketDetailsStyle.infoTitleTextColor)
                titleTc.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    ticketDetailsStyle.infoTitleTextSize.tc
                )
                titleEn.setTextColor(ticketDetailsStyle.infoTitleTextColor)
                titleEn.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    ticketDetailsStyle.infoTitleTextSize.en
                )
                // The body lines use infoTextColor and infoTextSize in the same way, again with
                // separate tc and en sizes.
                tc.setTextColor(ticketDetailsStyle.infoTextColor)
                tc.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    ticketDetailsStyle.infoTextSize.tc
                )
                en.setTextColor(ticketDetailsStyle.infoTextColor)
                en.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    ticketDetailsStyle.infoTextSize.en
                )
            }
    }

    /**
     * An empty array gives zero rows, and onBindViewHolder is then never called.
     */
    override fun getItemCount() = dataSource.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewModel = dataSource[position]
        // onCreateViewHolder only ever returns InformationViewHolder, so this check passes for
        // every holder this adapter creates.
        if (holder is InformationViewHolder) {
            holder.bind(itemViewModel)
        }
    }

    /**
     * Views are looked up once, when the holder is built. If an id is missing from the layout,
     * assigning the result to these non-null fields throws at construction.
     */
    class InformationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var layout: ConstraintLayout = view.findViewById(R.id.layout_client_ticketDetail_info)
        var titleTc: TextView = view.findViewById(R.id.textView_client_ticketDetail_info_titleTc)
        var titleEn: TextView = view.findViewById(R.id.textView_client_ticketDetail_info_titleEn)
        var tc: TextView = view.findViewById(R.id.textView_client_ticketDetail_info_tc)
        var en: TextView = view.findViewById(R.id.textView_client_ticketDetail_info_en)

        /**
         * Copies the item's titleTc, titleEn, tc and en text into the matching views.
         */
        fun bind(item: Information) {
            titleTc.text = item.titleTc
            titleEn.text = item.titleEn
            tc.text = item.tc
            en.text = item.en
        }
    }
}
