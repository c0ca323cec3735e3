/*
 * Walks a category tree one selection at a time. Each chosen category is appended to a path list
 * owned by the caller, and the result is reported to an EnterListener. A category with several sub
 * categories asks the listener to show them, while one with a single sub category is descended
 * into without asking. A leaf ends the walk by passing the whole path as an array.
 */
package com.fenletor.layout.queue_v4.category

import com.fenletor.layout.queue_v4.client.ClientInteractor
import com.fenletor.model.Category
import com.fenletor.model.Config
import com.fenletor.model.Label
import java.util.concurrent.CopyOnWriteArrayList

class CategoryInteractor(
    val config: Config
) {

    fun select(
        category: Category,
        listener: ClientInteractor.EnterListener,
        saveList: CopyOnWriteArrayList<Category>,
        title: Label,
        origin: Int? = null
    ) {
        saveList.add(category)

        val categoryList = category.subCategories
        // Fixed on the first call as the path length after this add (1 for an empty list), then
        // passed unchanged through the automatic descents.
        val clonedOrigin: Int = origin ?: saveList.size

        if (!categoryList.isNullOrEmpty()) {
            val newTitle = category.selectionTitle ?: title
            if (categoryList.size > 1) {
                listener.onSubCategorySelected(
                    saveList,
                    categoryList,
                    category.code,
                    newTitle
                )
            } else {
                // A single sub category is selected automatically
                select(
                    categoryList.last(),
                    listener,
                    saveList,
                    newTitle,
                    clonedOrigin
                )
            }
        } else {
            listener.onCategorySelected(saveList.toTypedArray())
        }
    }

    interface SelectionPresenter {
        fun updateView(
            viewModel: CategoryViewModel
        )
    }
}
