/*
 * Bundles the dialog style, the message in two languages and the logo URI that
 * TicketPrintResultDialog renders; initialize only forwards its arguments to the constructor, with
 * no defaults or checks.
 */
package com.fenletor.layout.queue_v4.ticket_print_flow

import com.fenletor.model.Label
import com.fenletor.model.style.SignageStyle

data class TicketPrintResultViewMode(
    val dialogStyle: SignageStyle.DialogStyle,
    val message: Label,
    val logo: String
) {
    companion object {
        fun initialize(dialogStyle: SignageStyle.DialogStyle,
                       message: Label,
                       logo:String): TicketPrintResultViewMode {
            return TicketPrintResultViewMode(dialogStyle, message, logo)
        }
    }
}
