/*
 * Bundles the signage style with the reset and backspace labels that KeypadView.updateView
 * applies; create simply forwards its arguments to the constructor.
 */
package com.fenletor.layout.queue_v4.keypad

import com.fenletor.model.Label
import com.fenletor.model.style.SignageStyle

data class KeypadViewModel(
    val signageStyle: SignageStyle,
    val resetButtonText: Label,
    val backspaceButtonText: Label
) {
    companion object {
        fun create(signageStyle: SignageStyle, resetButtonText: Label, backspaceButtonText: Label): KeypadViewModel {
            return KeypadViewModel(signageStyle, resetButtonText, backspaceButtonText)
    }
    }
}
