/*
 * Declares the presenter contract through which a keypad view receives its view model.
 */
package com.fenletor.layout.queue_v4.keypad

class KeypadInteractor {

    interface KeypadPresenter {
        fun updateView(viewModel: KeypadViewModel)
    }

}
