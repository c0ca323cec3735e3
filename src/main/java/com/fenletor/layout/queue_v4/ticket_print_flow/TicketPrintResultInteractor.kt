/*
 * Declares the contracts the result dialog implements: receiving a view model and handling clicks.
 */
package com.fenletor.layout.queue_v4.ticket_print_flow

class TicketPrintResultInteractor {
    interface Presenter {
        fun updateView(viewModel: TicketPrintResultViewMode)
    }

    interface Listener {
        fun onDialogClicked()
    }
}
