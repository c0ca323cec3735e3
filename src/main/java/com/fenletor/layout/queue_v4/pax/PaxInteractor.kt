/*
 * Holds the digits of a party-size entry, accepts keypad presses, and hands the number to an
 * EnterListener. Every change to pax is echoed to the presenter.
 */
package com.fenletor.layout.queue_v4.pax

import com.fenletor.layout.queue_v4.client.ClientInteractor
import com.fenletor.layout.queue_v4.keypad.KeypadView
import org.greenrobot.eventbus.EventBus

class PaxInteractor(val presenter: Presenter) : KeypadView.Listener {

    var pax: String = ""
        set(value) {
            field = value
            presenter.setPax(text = value)
        }

    interface Presenter {
        fun setPax(text: String)
        fun updateView(viewModel: PaxViewModel)
        fun enterButtonOnClick()
    }

    fun validatePax(listener: ClientInteractor.EnterListener) {
        if (pax.isEmpty()) return
        listener.onEnter(pax = pax.toInt())
    }

    fun reset() {
        pax = ""
    }

    // Keypad view listener
    override fun onKeyClicked(key: KeypadView.Key) {
        // Every key press, even an ignored one, posts RestartTimer first.
        EventBus.getDefault().post(ClientInteractor.MQTTEvent.RestartTimer)
        when (key) {
            is KeypadView.Key.Number -> {
                // At most two digits and no leading zero: from empty, 0 is dropped; 1 then 0 gives
                // 10, so values run 1 to 99.
                if (pax.length == 2) return
                if (pax.isNotEmpty() || (pax.isEmpty() && key.value != "0")) {
                    pax += key.value
                }
            }
            is KeypadView.Key.Reset -> reset()
            is KeypadView.Key.Backspace -> {
                if (pax.isEmpty()) return
                pax = pax.dropLast(1)
            }
        }
    }
}
