/*
 * Lets the user pick one of the configured queue time periods, or skips the choice when it cannot
 * or need not be made. newInstance sets the fields, and onCreate keeps only the available periods.
 * onCreateView uses that count to choose between showing a selection screen, showing the
 * non-business-hour dialog, or reporting the single period at once. When a view exists,
 * onViewCreated builds one Choice per period and passes a CategoryViewModel to updateView, which
 * fills a horizontal RecyclerView whose clicks go back through enterListener.
 */
package com.fenletor.layout.queue_v4.timeperiod

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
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
import com.fenletor.layout.queue_v4.QueueV4
import com.fenletor.layout.queue_v4.category.CategoryViewModel
import com.fenletor.layout.queue_v4.category.Choice
import com.fenletor.layout.queue_v4.category.ChoicesAdapter
import com.fenletor.layout.queue_v4.client.ClientInteractor
import com.fenletor.layout.queue_v4.find
import com.fenletor.layout.queue_v4.isAvailable
import com.fenletor.layout.queue_v4.isStarted
import com.fenletor.model.Config
import com.fenletor.model.Label
import com.fenletor.model.TimePeriod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class TimePeriodFragment : Fragment(), TimePeriodInteractor.Presenter, CoroutineScope by MainScope() {

	val TAG = TimePeriodFragment::class.java.simpleName

	lateinit var enterListener: ClientInteractor.EnterListener
	lateinit var listener: ClientInteractor.Listener

	lateinit var config: Config
	lateinit var interactor: TimePeriodInteractor

	/**
	 * Every period from config.queue; a clicked choice is resolved against this full array, not
	 * the filtered list.
	 */
	lateinit var timePeriods: Array<TimePeriod>
	/**
	 * The timePeriods that pass isAvailable, set in onCreate and read by onCreateView and
	 * onViewCreated.
	 */
	lateinit var availableTimePeriods: List<TimePeriod>

	lateinit var title : Label
	lateinit var adapter : ChoicesAdapter

	/**
	 * One shared instance, so that removeItemDecoration in updateView can find it and drop it
	 * before it is added again.
	 */
	val itemDecorator = ItemDecorator()

	companion object {
		@JvmStatic
		fun newInstance(parentId: Int,
		                enterListener: ClientInteractor.EnterListener,
		                listener: ClientInteractor.Listener,
		                config: Config): TimePeriodFragment {

			// The fields are assigned with apply instead of fragment arguments, so they must be
			// set before onCreate reads config and timePeriods.
			return TimePeriodFragment().apply {
				this.enterListener = enterListener
				this.listener = listener

				this.config = config
				this.timePeriods = config.queue.timePeriods
			}
		}
	}


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		interactor = TimePeriodInteractor(config, this)

		availableTimePeriods = timePeriods
			.filter {
				isAvailable(it)
			}
	}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?): View? {

		// Only the case with two or more periods returns a view. The other branches return null,
		// so onViewCreated and updateView, which call requireView, do not run for them.
		return when {
			availableTimePeriods.size > 1 -> {
				inflater.inflate(R.layout.queue_v4_selection, container, false)
			}

			availableTimePeriods.isEmpty() -> {
				listener.showNonBusinessHourDialog()
				null
			}

			else -> {
				// With exactly one available period, the choice is made for the user.
				enterListener.onTimePeriodSelected(availableTimePeriods.first())
				null
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val linearLayoutManager = LinearLayoutManager(activity)
		linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL

		requireView()
				.findViewById<RecyclerView>(R.id.recyclerView_client_choices)
				.layoutManager = linearLayoutManager

		val choices : Array<Choice> = availableTimePeriods.map {
			val isStarted = isStarted(it)

			// The pre-available message shows only for periods not yet started; once isStarted is
			// true, both descriptions are null.
			var descriptionTc = if (isStarted) null else it.preAvailableMsg?.tc
			var descriptionEn = if (isStarted) null else it.preAvailableMsg?.en

			// The range text is the two times joined by " - ", and an iconUrl that is present gets
			// QueueV4.domainUrl as a prefix.
			Choice(it.code,
			       it.name.tc,
			       it.name.en,
			       "${it.startTime} - ${it.endTime}",
			       descriptionTc,
			       descriptionEn,
			       it.iconUrl?.let { path -> "${QueueV4.domainUrl}${path}" })
		}.toTypedArray()

		title = config.labels.find("sys-title-select-period")

		updateView(CategoryViewModel.initialize(config.customize.signage, title, choices))
	}

	override fun onResume() {
		super.onResume()
	}


	override fun onPause() {
		super.onPause()
	}


	override fun updateView(viewModel: CategoryViewModel) {

		requireView()
				.findViewById<TextView>(R.id.textView_client_selection_titleTc)
				.apply {
					setTextColor(viewModel.signageStyle.textColor)
					setTextSize(TypedValue.COMPLEX_UNIT_SP, viewModel.signageStyle.titleTextSize.tc)
				}

		requireView()
				.findViewById<TextView>(R.id.textView_client_selection_titleEn)
				.apply {
					setTextColor(viewModel.signageStyle.textColor)
					setTextSize(TypedValue.COMPLEX_UNIT_SP, viewModel.signageStyle.titleTextSize.en)
				}

		val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView_client_choices)
		recyclerView.visibility = View.VISIBLE

		val title = viewModel.title

		val textViewTitleEn = requireView().findViewById<TextView>(R.id.textView_client_selection_titleEn)
		textViewTitleEn.text = title.en

		val textViewTitleTc = requireView().findViewById<TextView>(R.id.textView_client_selection_titleTc)
		textViewTitleTc.text = title.tc

		// Landscape passes -1 to ChoicesAdapter, and portrait passes a ninth of the system screen
		// height; for example, 1920 px gives 213.
		val columns = if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
			-1
		}
		else {
			Resources.getSystem().displayMetrics.heightPixels / 9
		}
		// A seventh of the system screen width; for example, 1080 px gives 154.
		val horizontalSpacing = Resources.getSystem().displayMetrics.widthPixels / 7

		// The card background fades from startColor at the top to endColor at the bottom, with
		// rounded corners.
		val gd = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
									intArrayOf(
										viewModel.signageStyle.cardView.backgroundColor.startColor,
										viewModel.signageStyle.cardView.backgroundColor.endColor))
		gd.cornerRadius = resources.getDimension(R.dimen.client_cornerRadius_secondary)

		adapter = ChoicesAdapter(
			viewModel.choices,
			horizontalSpacing,
			columns,
			gd, viewModel.signageStyle.cardView, object : ChoicesAdapter.Listener {
				override fun onChoiceClick(choice: Choice) {
					// Finds the period whose code equals the choice's value; first throws
					// NoSuchElementException if none matches.
					enterListener.onTimePeriodSelected(timePeriods.first { it.code == choice.value })
				}
			})

		recyclerView.adapter = adapter

		// remove first so the decoration is never added twice
		recyclerView.removeItemDecoration(itemDecorator)
		recyclerView.addItemDecoration(itemDecorator)
	}

	inner class ItemDecorator : RecyclerView.ItemDecoration() {
		override fun getItemOffsets(
				outRect: Rect,
				view: View,
				parent: RecyclerView,
				state: RecyclerView.State) {
			super.getItemOffsets(outRect, view, parent, state)

			// Odd positions get 12 dp and even ones 24 dp, so positions 0, 1 and 2 get 24, 12 and
			// 24.
			val dpAnchor = if (parent.getChildPosition(view) % 2 == 1) 12 else 24

			// Converts dp to pixels with the fragment's metrics; for example, 24 dp at density 2.0
			// becomes 48 px. The other edges keep the zero set by super.
			outRect.left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpAnchor.toFloat(), resources.displayMetrics).toInt()
		}
	}

}
