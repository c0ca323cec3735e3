/*
 * Holds everything the ticket-detail screen renders: the style, the label map used as title, the
 * ticket and the information array. The fragment builds it through initialize and hands it to
 * updateView.
 */
package com.fenletor.layout.queue_v4.ticketdetail

import com.fenletor.model.Information
import com.fenletor.model.Label
import com.fenletor.model.Ticket
import com.fenletor.model.style.SignageStyle

data class TicketDetailViewModel(
    val ticketDetailStyle: SignageStyle.TicketDetailStyle,
    val title: Map<String, Label>,
    val ticket: Ticket,
    val info: Array<Information>
) {

    companion object {
        /**
         * Passes its four arguments straight to the constructor, and labels becomes the title
         * property.
         */
        fun initialize(
            ticketDetailStyle: SignageStyle.TicketDetailStyle,
            labels: Map<String, Label>,
            ticket: Ticket,
            info: Array<Information>
        ) =
            TicketDetailViewModel(
                ticketDetailStyle,
                labels,
                ticket,
                info
            )
    }
}
