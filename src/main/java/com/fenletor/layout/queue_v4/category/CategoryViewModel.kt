/*
 * Holds what a category selection screen shows: a signage style, a title and the choice cards;
 * initialize just forwards its three arguments to the constructor.
 */
package com.fenletor.layout.queue_v4.category

import com.fenletor.model.Label
import com.fenletor.model.style.SignageStyle

data class CategoryViewModel(
    val signageStyle: SignageStyle,
    val title: Label,
    val choices: Array<Choice>
) {
    companion object {

        fun initialize(
            signageStyle: SignageStyle,
            title: Label,
            choices: Array<Choice>
        ): CategoryViewModel {
            return CategoryViewModel(
                signageStyle,
                title,
                choices
            )
        }
    }
}
