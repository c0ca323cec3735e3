/*
 * Shows one ticket's detail screen: its number, a two-line title, and a horizontal row of
 * information cards. The config, ticket and informationArray fields must be set before
 * onViewCreated reads them, as newInstance does. onViewCreated wraps the ticket-detail style,
 * labels, ticket and information into a TicketDetailViewModel and passes it to updateView.
 * updateView styles and fills the title and number views, then gives the RecyclerView a new
 * horizontal layout manager, an InformationAdapter and the spacing decoration.
 */
package com.fenletor.layout.queue_v4.ticketdetail

import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenletor.common.R
import com.fenletor.layout.queue_v4.client.ClientInteractor
import com.fenletor.layout.queue_v4.find
import com.fenletor.model.Config
import com.fenletor.model.Information
import com.fenletor.model.Label
import com.fenletor.model.Ticket

class TicketDetailFragment : Fragment(), TicketDetailInteractor.Presenter {

    companion object {
        /**
         * Sets config, ticket and informationArray directly on the new fragment. They are read in
         * onViewCreated, and reading a lateinit field before it is set throws.
         */
        @JvmStatic
        fun newInstance(
            parentId: Int,
            listener: ClientInteractor.EnterListener,
            config: Config,
            ticket: Ticket,
            information: Array<Information>
        ) = TicketDetailFragment().apply {
            this.config = config
            this.ticket = ticket
            this.informationArray = information
        }
    }

    /**
     * A single instance is kept so that updateView can remove and re-add the same decoration
     * object.
     */
    private val itemDecorator: ItemDecorator = ItemDecorator()
    lateinit var config: Config
    lateinit var ticket: Ticket
    lateinit var title: Label
    lateinit var informationArray: Array<Information>
    lateinit var adapter: InformationAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.queue_v4_ticket_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the style from config.customize.signage.ticketDetail and hands the whole labels
        // map over as the view model's title map.
        val ticketDetailStyle = config.customize.signage.ticketDetail
        val labels = config.labels

        updateView(
            TicketDetailViewModel.initialize(
                ticketDetailStyle,
                labels,
                ticket,
                informationArray
            )
        )
    }

    /**
     * Every step dereferences view!!, so this may only run while the fragment has a view, after
     * onCreateView and before onDestroyView. Otherwise it throws a NullPointerException.
     */
    override fun updateView(viewModel: TicketDetailViewModel) {
        // Style
        with(viewModel.ticketDetailStyle) {
            view!!.findViewById<ConstraintLayout>(R.id.layout_client_ticketDetail)
                .setBackgroundColor(backgroundColor)
            view!!.findViewById<TextView>(R.id.textView_client_ticketDetail_titleTc)
                .setTextColor(titleTextColor)
            view!!.findViewById<TextView>(R.id.textView_client_ticketDetail_titleTc)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize.tc)
            view!!.findViewById<TextView>(R.id.textView_client_ticketDetail_titleEn)
                .setTextColor(titleTextColor)
            view!!.findViewById<TextView>(R.id.textView_client_ticketDetail_titleEn)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize.en)
            view!!.findViewById<TextView>(R.id.textView_client_ticketDetail_ticketNo)
                .setTextColor(ticketNoTextColor)
            view!!.findViewById<TextView>(R.id.textView_client_ticketDetail_ticketNo)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, ticketNoTextSize)
        }
        // Label
        if (viewModel.title != null) {
            // Looks up the label under the key "sys-title-your-number" and puts its tc and en text
            // into the two title views.
            val title = viewModel.title.find("sys-title-your-number")
            view!!.findViewById<TextView>(R.id.textView_client_ticketDetail_titleTc).text = title.tc
            view!!.findViewById<TextView>(R.id.textView_client_ticketDetail_titleEn).text = title.en
        }
        // Content
        view!!.findViewById<TextView>(R.id.textView_client_ticketDetail_ticketNo).text =
            viewModel.ticket.no

        // Information (Adapter & LayoutManger)
        view!!.findViewById<RecyclerView>(R.id.recyclerView_client_ticketDetail).layoutManager =
            LinearLayoutManager(activity).apply {
                // Cards are laid out side by side. Each call to updateView builds a fresh layout
                // manager and adapter.
                orientation = LinearLayoutManager.HORIZONTAL
            }

        adapter = InformationAdapter(
            viewModel.info,
            viewModel.ticketDetailStyle
        )

        view!!.findViewById<RecyclerView>(R.id.recyclerView_client_ticketDetail).adapter = adapter
        // Removing first means only one copy of the decoration stays attached. Adding the same
        // decorator again would add its offsets on top of the existing ones.
        view!!.findViewById<RecyclerView>(R.id.recyclerView_client_ticketDetail)
            .removeItemDecoration(itemDecorator)
        view!!.findViewById<RecyclerView>(R.id.recyclerView_client_ticketDetail).addItemDecoration(
            itemDecorator
        )
    }

    /**
     * Alternates each item's left and right offsets by position parity. Item 0 gets left 12dp and
     * right 8dp, item 1 gets left 8dp and right 12dp, and so on. The gap between items 0 and 1 is
     * therefore 8+8=16dp, and between items 1 and 2 it is 12+12=24dp.
     */
    inner class ItemDecorator : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // The base call zeroes outRect. Only left and right are set below, so top and bottom
            // stay 0.
            super.getItemOffsets(outRect, view, parent, state)
            // The dp value is turned into pixels with the display metrics and truncated by
            // toInt(). At density 1.5, 12dp becomes 18px and 8dp becomes 12px.
            outRect.left = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                if (parent.getChildPosition(view) % 2 == 1) 8f else 12f,
                resources.displayMetrics
            ).toInt()
            // For a position of -1, -1 % 2 is -1. That fails the == 1 test above and passes this
            // != 0 test, so such a view gets 12dp on both sides.
            outRect.right = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                if (parent.getChildPosition(view) % 2 != 0) 12f else 8f,
                resources.displayMetrics
            ).toInt()
        }
    }
}
