/*
 * Holds what a dialog view renders: its style, message, logo, call-assist flag and an optional
 * labels map that may be null.
 */
package com.fenletor.layout.queue_v4.dialog

import com.fenletor.model.Label
import com.fenletor.model.style.SignageStyle

data class DialogViewModel(
    val dialogStyle: SignageStyle.DialogStyle,
    val message: Label,
    val logo: String,
    val isCallAssistEnable: Boolean,
    val labels: Map<String, Label>?
) {
    companion object {
        /**
         * initialize passes its arguments straight to the constructor in the same order.
         */
        fun initialize(dialogStyle: SignageStyle.DialogStyle, message: Label, logo: String, isCallAssistEnable: Boolean, labels: Map<String, Label>?) =
            DialogViewModel(dialogStyle, message, logo, isCallAssistEnable, labels)
    }
}
