/*
 * Holds display state for a queue client screen as an immutable data class whose fields all
 * default to null. Each companion factory builds a fresh instance with exactly one field set and
 * every other field left null. So an instance describes a single update, such as a loading flag or
 * a new logo, rather than the full screen state. A null field therefore means that the instance
 * carries no value for it.
 */
package com.fenletor.layout.queue_v4.client

import android.graphics.Bitmap
import com.fenletor.model.Label
import com.fenletor.model.QueueConfig
import com.fenletor.model.style.SignageStyle

data class ClientViewModel(
    val initialValue: InitialValue? = null,
    val backgroundColorInt: Int? = null,
    val isLoading: Boolean? = null,
    val backButtonVisibility: Boolean? = null,
    val backgroundImageVisibility: Boolean? = null,
    val logo: Bitmap? = null,
    val backgroundImage: Bitmap? = null,
) {
    /**
     * Raw startup inputs: logo and background image as strings, plus the style, optional labels
     * map and queue configuration.
     */
    data class InitialValue(
        val logo: String,
        val backgroundImage: String,
        val signageStyle: SignageStyle,
        val labels: Map<String, Label>?,
        val queueConfigInfo: QueueConfig,
    )

    companion object {

        fun initialize(initialValue: InitialValue): ClientViewModel{
            return ClientViewModel(
                initialValue = initialValue,
            )
        }
        /**
         * Passing null gives an instance whose fields are all null, the same as a
         * default-constructed one.
         */
        fun updateBackgroundColor(color: Int?): ClientViewModel{
            return ClientViewModel(
                backgroundColorInt = color
            )
        }
        /**
         * Sets only the visibility flag; the bitmap itself arrives separately through
         * updateBackgroundImage.
         */
        fun setBackgroundImage(visible: Boolean): ClientViewModel{
            return ClientViewModel(
                backgroundImageVisibility = visible
            )
        }
        fun updateBackButtonVisibility(visible: Boolean): ClientViewModel{
            return ClientViewModel(
                backButtonVisibility = visible
            )
        }
        fun updateLogo(logo: Bitmap?): ClientViewModel{
            return ClientViewModel(
                logo = logo
            )
        }
        fun updateBackgroundImage(backgroundImage: Bitmap?): ClientViewModel{
            return ClientViewModel(
                backgroundImage = backgroundImage
            )
        }
        fun loading(loading: Boolean):  ClientViewModel {
            return ClientViewModel(
                isLoading = loading
            )
        }
    }

}
