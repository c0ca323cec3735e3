/*
 * Shows a horizontal row of category buttons, one per Category passed in. The factory stores every
 * dependency, then onViewCreated turns each Category into a Choice, picks a title and hands both
 * to updateView. updateView applies the signage style, sizes the buttons from the screen width and
 * builds the adapter. A click maps the choice back to its Category by code and passes it to
 * CategoryInteractor.select, together with the enter listener, the shared save list and the title.
 */
package com.fenletor.layout.queue_v4.category

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.common.R
import com.fenletor.layout.queue_v4.client.ClientInteractor
import com.fenletor.layout.queue_v4.find
import com.fenletor.model.Category
import com.fenletor.model.Config
import com.fenletor.model.Label
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlin.jvm.JvmStatic

class CategoryFragment : Fragment(), CategoryInteractor.SelectionPresenter, CoroutineScope by MainScope() {
    val TAG: String = CategoryFragment::class.java.simpleName

    lateinit var listener: ClientInteractor.EnterListener
    var title: Label? = null
    lateinit var selectionCategory: Array<Category>
    /**
     * The same list instance is handed to every select call, so whatever the interactor changes in
     * it is seen by whoever created this fragment.
     */
    lateinit var saveList: CopyOnWriteArrayList<Category>
    lateinit var adapter: ChoicesAdapter
    lateinit var config: Config

    lateinit var selectionInteractor: CategoryInteractor

    companion object {
        /**
         * The lateinit fields are set only here, so the fragment must be created through this
         * factory before its view is built, or the first access throws.
         */
        @JvmStatic
        fun newInstance(parentId: Int, listener: ClientInteractor.EnterListener, config: Config, selectedCategory: Array<Category>, saveList: CopyOnWriteArrayList<Category>, title: Label?) =
            CategoryFragment().apply {
                this.listener = listener
                this.selectionCategory = selectedCategory
                this.saveList = saveList
                this.config = config
                // The interactor gets the same config that styles this screen.
                selectionInteractor = CategoryInteractor(config = config)
                this.title = title
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.queue_v4_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /* set recycler view layout manager */
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        requireView().findViewById<RecyclerView>(R.id.recyclerView_client_choices).layoutManager = layoutManager
        // The category code goes into each Choice so that a click can be traced back to its
        // Category; the null fields are not set for categories.
        val choices = selectionCategory.map {
            val choice = Choice(
                it.code,
                it.name.tc,
                it.name.en,
                null,
                null,
                null,
                null
            )
            return@map choice
        }.toTypedArray()
        // find never returns null, so title is always set from here on, which the later title!!
        // uses depend on.
        if (title == null)
            title = config.labels.find("sys-title-select-category")
        updateView(
            CategoryViewModel.initialize(
            signageStyle = config.customize.signage,
            title = title!!,
            choices = choices)
        )
    }
    override fun updateView(viewModel: CategoryViewModel) {
        val signageStyle = viewModel.signageStyle
        // Both title lines take the style's text colour, with separate sp sizes for the tc and en
        // lines.
        requireView().findViewById<TextView>(R.id.textView_client_selection_titleTc).setTextColor(signageStyle.textColor)
        requireView().findViewById<TextView>(R.id.textView_client_selection_titleTc).setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.titleTextSize.tc)
        requireView().findViewById<TextView>(R.id.textView_client_selection_titleEn).setTextColor(signageStyle.textColor)
        requireView().findViewById<TextView>(R.id.textView_client_selection_titleEn).setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.titleTextSize.en)

        /* Dimension */
        val buttonSize = run {
            val displayMetrics = Resources.getSystem().displayMetrics
            val screenWidth = displayMetrics.widthPixels
            return@run screenWidth / 7
        }
        val buttonColor = viewModel.signageStyle.cardView.backgroundColor
        // Initialize a GradientDrawable object with orientation top to bottom
        val backgroundDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(buttonColor.startColor, buttonColor.endColor)
        ).apply {
            cornerRadius = resources.getDimension(R.dimen.client_cornerRadius_secondary)
        }
        // A new adapter replaces the old one on every updateView call.
        adapter = ChoicesAdapter(
            dataSource = viewModel.choices,
            cardViewWidth = buttonSize,
            cardViewHeight = -1,
            backgroundDrawable = backgroundDrawable,
            cardViewStyle = viewModel.signageStyle.cardView,
            listener = object : ChoicesAdapter.Listener {
                override fun onChoiceClick(choice: Choice) {
                    selectionInteractor.select(
                        category = selectionCategory.first {
                            it.code == choice.value
                        },
                        listener = listener,
                        saveList = saveList,
                        title = title!!
                    )
                }
            }
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView_client_choices).adapter = adapter
        // The view model's title shadows the field from here on.
        val title = viewModel.title
        requireView().findViewById<TextView>(R.id.textView_client_selection_titleEn).text = title.en
        requireView().findViewById<TextView>(R.id.textView_client_selection_titleTc).text = title.tc
    }

}
