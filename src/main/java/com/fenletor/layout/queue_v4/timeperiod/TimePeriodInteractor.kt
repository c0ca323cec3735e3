/*
 * Holds the config and the Presenter, whose updateView receives a CategoryViewModel;
 * TimePeriodFragment implements it. TimePeriodEvent wraps a non-business-hour Label.
 */
package com.fenletor.layout.queue_v4.timeperiod

import com.fenletor.layout.queue_v4.category.CategoryViewModel
import com.fenletor.model.Config
import com.fenletor.model.Label

class TimePeriodInteractor(var config: Config,
                           val presenter: Presenter) {

	interface Presenter {
		fun updateView(viewModel: CategoryViewModel)
	}

	sealed class TimePeriodEvent {
		data class nonBusinessHour(val message: Label) : TimePeriodEvent()
	}
}
