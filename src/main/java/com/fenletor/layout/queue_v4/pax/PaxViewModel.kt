/*
 * Picks the signage style, queue settings and id-keyed labels out of a Config so
 * PaxFragment.updateView can apply each part, skipping any that is null.
 */
package com.fenletor.layout.queue_v4.pax

import com.fenletor.model.Config
import com.fenletor.model.Label
import com.fenletor.model.QueueConfig
import com.fenletor.model.style.SignageStyle

data class PaxViewModel(
    val signageStyle: SignageStyle?,
    val queueConfig: QueueConfig?,
    val labels: Map<String, Label>? // key: id
) {
    companion object {
        fun initialize(config: Config) = PaxViewModel(
            signageStyle = config.customize.signage,
            queueConfig = config.queue,
            labels = config.labels
        )
    }
}
