/*
 * Declares the Presenter contract through which the fragment receives a view model.
 */
package com.fenletor.layout.queue_v4.ticketdetail

class TicketDetailInteractor(presenter: Presenter) {

    interface Presenter {
        fun updateView(viewModel: TicketDetailViewModel)
    }
}
