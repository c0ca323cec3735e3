/*
 * Holds the queue kiosk's in-progress ticket choice (pax, time period, category path) and drives
 * the request for it. Each request() call sends the fragment to the first missing choice; once all
 * three are set, it posts the ticket request on IO, builds the ticket detail rows and starts the
 * print flow. The print flow arms a 10-second failure timer keyed by a token, which a matching
 * printResultCallback cancels; either outcome ends in a 3-second job that returns state to Waiting
 * and unblocks the view. Coroutines run in a replaceable SupervisorJob on Main, so one failing
 * child does not cancel the others.
 */
package com.fenletor.layout.queue_v4.client

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener
import com.squareup.moshi.JsonDataException
import com.fenletor.common.R
import com.fenletor.layout.queue_v4.QueueV4
import com.fenletor.layout.queue_v4.find
import com.fenletor.layout.queue_v4.isAvailable
import com.fenletor.layout.queue_v4.timeperiod.TimePeriodInteractor
import com.fenletor.model.Category
import com.fenletor.model.Config
import com.fenletor.model.Information
import com.fenletor.model.Label
import com.fenletor.model.RequestTicketParams
import com.fenletor.model.SystemStatus
import com.fenletor.model.SystemStatusResponse
import com.fenletor.model.TimePeriod
import com.fenletor.model.style.SignageStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import retrofit2.Response
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext

/**
 *  Client Interactor
 *
 *  the interactor that use to store all queue data
 *
 *  @param clientFragment the client fragment
 *  @param config the config
 */
class ClientInteractor(val clientFragment: ClientFragment, val config: Config, val ticketDetailStyle: SignageStyle.TicketDetailStyle) : CoroutineScope {

    /**
     * Processing is set while a ticket request and its print flow run. resetScheduleTimeout arms
     * the idle timer only in Waiting.
     */
    enum class State {
        Waiting, Processing
    }

    sealed class Notice{
        object None: Notice()
        object Offline: Notice()
        object ServiceDisabled: Notice()
        object BreakTime: Notice()
        object SufficientSeat: Notice()
        object isCallAssist: Notice()
    }

    // MQTT Event
    sealed class MQTTEvent{
        object RestartTimer: MQTTEvent()
        data class StatusChange(val message: String): MQTTEvent()
        data class PrintingResult(val message: String): MQTTEvent()
        data class ResetScheduleTimeout(val status:Boolean): MQTTEvent()
        object Reset: MQTTEvent()
    }

    /**
     * Assigned only by fetchSystemStatus. Reading it before the first assignment throws
     * UninitializedPropertyAccessException. request() declares its own local response and does not
     * touch this one.
     */
    lateinit var response: Response<SystemStatusResponse>

    interface Listener {
        fun onBackPressed()
        fun removeViewList()
        fun updateBlockView(status: Boolean): Unit
        fun updateView (viewModel:ClientViewModel)
        fun systemStatusReturn(systemStatus: SystemStatus)
        fun showNonBusinessHourDialog()
        fun updateQuotaExceedView(status: Boolean): Unit
    }

    interface EnterListener {
        fun onEnter(pax: Int): Unit
        fun onTimePeriodSelected(timePeriod: TimePeriod): Unit
        fun onCategorySelected(selectedCategories: Array<Category>): Unit
        fun onSubCategorySelected(saveList: CopyOnWriteArrayList<Category>,subCategories: Array<Category>, tag: String, title:Label): Unit
    }

    /**
     * request() passes clientFragment as this listener, so the fragment receives the print result
     * dialog and the flow-finished call.
     */
    interface PrintingFlowListener{
        fun onFlowFinished()
        fun displayPrintingResultDialog(config: Config, message: Label, logo: String, isDismissible: Boolean)
    }

    /**
     * This is a context, not a scope. The coroutineContext getter reads it on every launch, so
     * replacing it in initCoroutineContext gives later launches a fresh job after cancelScope.
     */
    private var scope = SupervisorJob() + Dispatchers.Main
    override val coroutineContext: CoroutineContext
        get() = scope

    /**
     * Null means not chosen yet. request() checks pax, then timePeriod, then this, and stops at
     * the first null.
     */
    var selectedCategories: Array<Category>? = null
    var pax: Int? = null
    var timePeriod: TimePeriod? = null
    internal var state = State.Waiting
    private var timeoutJob: Job? = null
    internal var timeout : Job?= null
    private lateinit var awaitPrintingTimeout: Job
    /**
     * Holds the token of the print still awaiting a result, or null when there is none or the
     * 10-second wait has expired.
     */
    var pendingPrintToken = AtomicReference<String>()
    /**
     * The chosen category path, root first. Its last entry is the category sent with the ticket
     * request.
     */
    var saveList = CopyOnWriteArrayList<Category>()
    /**
     * The saveList size when the multi-choice selection screen was last shown.
     * resetCurrentViewData trims back to it when the back tag matches no saved category.
     */
    private var selectionOrigin = 0

    /**
     * Replaces whatever is in resId and records the transaction on the back stack under
     * fragmentTag, so a back press restores the previous fragment.
     */
    fun attachFragment(resId: Int, fragment: Fragment, fragmentTag: String) {
        with(clientFragment.childFragmentManager.beginTransaction()) {
            replace(resId, fragment, fragmentTag)
            addToBackStack(fragmentTag)
            commit()
        }
    }

    /**
     * Retries until the image loads. Each attempt starts loadImage on Main, then waits on a
     * background thread for any finishing callback. Only onLoadingComplete sets the flag; failure,
     * cancel or silence leads to a 2-second pause and a new attempt. The loop ends on success or
     * when the scope is cancelled at a suspension point.
     */
    fun initImage(imageUrl: String,  imageLoadingListener: ImageLoadingListener){
        launch(Dispatchers.Default) {
            var isImageLoaded = false

            while (!isImageLoaded) {
                val latch = CountDownLatch(1)
                val ab = AtomicBoolean()

                withContext(Dispatchers.Main) {
                    ImageLoader.getInstance().loadImage(imageUrl, object : ImageLoadingListener {
                        override fun onLoadingStarted(imageUri: String?, view: View?) {
                            imageLoadingListener.onLoadingStarted(imageUri, view)
                        }

                        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                            imageLoadingListener.onLoadingFailed(imageUri, view, failReason)
                            latch.countDown()
                        }

                        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                            imageLoadingListener.onLoadingComplete(imageUri, view, loadedImage)
                            ab.set(true)
                            latch.countDown()
                        }

                        override fun onLoadingCancelled(imageUri: String?, view: View?) {
                            imageLoadingListener.onLoadingCancelled(imageUri, view)
                            latch.countDown()
                        }
                    })
                }

                // If no callback arrives within one minute, the attempt counts as failed even
                // though that load may still be running.
                latch.await(1, TimeUnit.MINUTES)
                isImageLoaded = ab.get()
                if (!isImageLoaded) delay(2000)
            }
        }
    }

    /**
     * Polls the system status every 2 seconds until a successful response is received.
     */
    suspend fun fetchSystemStatus(version: String, listener: Listener) = withContext(Dispatchers.IO) {
        while (true) {
            var isSuccess: Boolean
            try {
                // The result is kept in the field, so the last successful response stays readable
                // after the loop ends. Non-2xx replies and thrown exceptions both count as
                // failures.
                response = QueueV4.webService.fetchSystemStatus(version)
                isSuccess = response.isSuccessful
            } catch (e: Exception) {
                isSuccess = false
            }

            if (isSuccess) {
                listener.systemStatusReturn(response.body()!!.message)
                break
            }
            delay(2000)
        }
    }

    /**
     * Besides cancelling the idle timer, this overwrites awaitPrintingTimeout with the new
     * 10-second job.
     */
    fun ticketPrintingFlowStart(token: String, listener: PrintingFlowListener){
        // prevent the idle timeout from firing
        timeout?.cancel()

        // If within 10 seconds, there is no response, we treat printer is unavailable
        pendingPrintToken.set(token)
        awaitPrintingTimeout =
            MainScope().launch {
                delay(10000)
                // Clearing the token before showing the failure dialog makes any result arriving
                // after this point fail the token check in printResultCallback.
                state = State.Waiting
                pendingPrintToken.set(null)
                onPrintingFailed(listener)
            }
    }

    fun printResultCallback(token: String, message: Label, logo: String, listener: PrintingFlowListener){
        // A result is accepted only for the token of the current print flow. Once the 10 second
        // timer has fired, pendingPrintToken is null and late results are dropped. This early return also
        // keeps the lateinit awaitPrintingTimeout from being read before ticketPrintingFlowStart
        // has set it.
        if (pendingPrintToken.get() != token)
            return
        awaitPrintingTimeout.cancel() // prevent from executing => onPrintingFailed()
        pendingPrintToken.set(null) // release from memory
        // Called only for the pending token, so at most one result dialog is shown per print flow.
        listener.displayPrintingResultDialog(config, message, logo, true)

        // DisplayMsg 3 sec
        scheduleTimeoutJob(listener)
    }

    /**
     * Shows the configured print-failure label, then takes the same 3-second path to finish as a
     * successful result. Example: with no result, the failure appears at 10 s and the flow
     * finishes at 13 s.
     */
    private fun onPrintingFailed(listener: PrintingFlowListener){
        val message = find(config.labels, "sys-print-failure")
        clientFragment.openMessageDialog(config, message, true)
        scheduleTimeoutJob(listener)
    }

    /**
     * Example: a result at 4 s shows its dialog then; 3 s later, at 7 s, state is Waiting, the
     * listener is told the flow finished and the block view is lifted.
     */
    private fun scheduleTimeoutJob(listener: PrintingFlowListener){
        timeoutJob = launch {
            delay(3000)
            state = State.Waiting
            listener.onFlowFinished()
            clientFragment.updateBlockView(false)
        }
    }


    /**
     * Staged: a call with a missing choice only hands that choice to the fragment and returns. The
     * ticket is requested only when pax, timePeriod and selectedCategories are all set.
     */
    fun request() {
        launch {
            if (pax == null) {
                clientFragment.goToPax(R.id.layout_queue_v4_body, config)
                return@launch
            }

            if (timePeriod == null){
                // Example: of three configured periods, two pass isAvailable, so the picker opens.
                // With exactly one, it is chosen directly. With none, a non-business-hours event
                // goes out on EventBus. Every branch returns.
                val origTimePeriods = config.queue.timePeriods.filter { tp -> isAvailable(tp) }

                if (origTimePeriods.size > 1) {
                    clientFragment.goToTimePeriod(R.id.layout_queue_v4_body, config)
                    return@launch
                }
                else if (origTimePeriods.size == 1) {
                    clientFragment.onTimePeriodSelected(origTimePeriods.first())
                    return@launch
                }else if(origTimePeriods.isEmpty()){
                    EventBus.getDefault().post(
                        TimePeriodInteractor.TimePeriodEvent.nonBusinessHour(find(config.labels, "sys-non-business-hours"))
                    )
                    return@launch
                }
            } else if (selectedCategories == null) {
                // Resolves the period's category codes against the configured categories, keeping
                // the period's order. If nothing matches, categorySelect gets an empty array and
                // shows the selection screen.
                var categories = arrayListOf<Category>()
                timePeriod!!.categories.forEach { id ->
                    config.queue.categories.forEach { category ->
                        if (id == category.code) {
                            categories.add(category)
                        }
                    }
                }
                categorySelect(categories.toTypedArray())
                return@launch
            }
            // Marking Processing before resetScheduleTimeout means that call only cancels and does
            // not re-arm, so no idle timer runs while the request is in flight.
            timeout?.cancel()
            state = State.Processing

            resetScheduleTimeout()

            // The local copies give the IO coroutine fixed, non-null values even if the fields are
            // reset meanwhile. Mutable properties cannot be smart-cast.
            val pax = pax ?: return@launch
            val timePeriod = this@ClientInteractor.timePeriod ?: return@launch
            val categories = selectedCategories ?: return@launch
            val request = async(Dispatchers.IO) {
                try {
                    // Only the deepest chosen category is sent. An empty array throws
                    // NoSuchElementException here, which the catch turns into null and so into the
                    // general error.
                    val category = categories.last()

                    val params = RequestTicketParams(pax, timePeriod.code, category.code, "", "", "client")
                    QueueV4.webService.requestTicket(params)
                } catch (e: Exception) {
                    // A JsonDataException is logged with its full stack trace at debug level.
                    // Cancellation is not logged, and other exceptions get an error line. All of
                    // these yield null.
                    if (e is JsonDataException) {
                        val sw = StringWriter()
                        val pw = PrintWriter(sw)
                        e.printStackTrace(pw)
                        Log.d("request fail", "request failed@$sw")
                    } else if (e !is CancellationException){
                        Log.e(e.toString(), "request failed")
                    }
                    null
                }
            }

            /*
             * Response Case:
             * 1. response = Success => go to Ticket Screen and start the printing flow
             * 2. response = null (request failed) => show General Error Message
             * 3. response without ticket or print => show the backend status Message
             */

            val response = request.await()

            //  General Error
            if (response == null){
                // The block given to openMessageDialog restores Waiting, finishes the flow and
                // unblocks the view.
                val message = find(config.labels, "sys-general-error")
                clientFragment.openMessageDialog(config, message, true) {
                    state = State.Waiting
                    clientFragment.onFlowFinished()
                    clientFragment.updateBlockView(false)
                }
                return@launch
            } else {
                // Backend Status Error
                if (response.ticket == null || response.print ==null) {
                    // A reply without a ticket or print is shown using the label found under the
                    // backend's status string.
                    val message = find(config.labels, response.status)
                    clientFragment.openMessageDialog(config, message, true) {
                        state = State.Waiting
                        clientFragment.onFlowFinished()
                        clientFragment.updateBlockView(false)
                    }
                } else{

                    /*
                     * Ticket Info
                     */
                    val information = withContext(Dispatchers.Default) {
                        // Rows are added in a fixed order (pax, period, then each chosen category
                        // in path order), each only when its style flag is set. The pax row
                        // formats the Int pax into both language labels, so those labels need a
                        // matching placeholder.
                        val informationList = arrayListOf<Information>()
                        val labels = config.labels

                        if (ticketDetailStyle.showInfo.showPax){
                            val paxTitleLabel = find(labels, "sys-title-pax")
                            val paxFormatLabel = find(labels, "sys-format-pax")
                            informationList.add(Information(paxTitleLabel.tc, paxTitleLabel.en, String.format( paxFormatLabel.tc, pax) , String.format(paxFormatLabel.en, pax)))
                        }
                        if (ticketDetailStyle.showInfo.showPeriod){
                            val timePeriodTitleLabel = find(labels, "sys-title-time-period")
                            informationList.add(Information(timePeriodTitleLabel.tc, timePeriodTitleLabel.en, timePeriod.name.tc, timePeriod.name.en))
                        }
                        if (ticketDetailStyle.showInfo.showCategory){
                            categories.forEach { category ->
                                informationList.add(Information(category.title.tc, category.title.en, category.name.tc, category.name.en))
                            }
                        }
                        informationList.toTypedArray()
                    }
                    Log.d("finalinformation", Gson().toJson(information))

                    // ticket was checked non-null in the branch condition. After navigation, the
                    // print flow starts with this response's print token and clientFragment as
                    // listener.
                    clientFragment.goToTicketDetail(R.id.layout_queue_v4_body, config, response.ticket!!, information)

                    /*
                     *  Start Printing Flow
                     */
                    ticketPrintingFlowStart(response.print.token, clientFragment)
                }
            }
        }
    }

    /**
     * Only a call that returns without throwing shows the configured success message. A failure is
     * logged and nothing is shown.
     */
    fun callAssist() {
        launch {
            val assistResponse = async(Dispatchers.IO) {
                try {
                    QueueV4.webService.callAssist()
                    true
                } catch (e: Exception) {
                    if (e is JsonDataException) {
                        val sw = StringWriter()
                        val pw = PrintWriter(sw)
                        e.printStackTrace(pw)
                        Log.d("request fail", "request failed@$sw")
                    } else if (e !is CancellationException){
                        Log.e(e.toString(), "request failed")
                    }
                    false
                }
            }

            val isSuccess = assistResponse.await()
            // Logs the boolean outcome as JSON.
            Log.d("response", Gson().toJson(isSuccess))
            if (isSuccess){
                val response = config.queue.callAssistSuccessMsg
                clientFragment.openMessageDialog(config, response, true)
            }
        }
    }

    /**
     * A list of one category is chosen automatically and appended to saveList, then its
     * subcategories are handled the same way until a leaf is reached. The whole path is then
     * passed to onCategorySelected. Example: [A], A has [B], B has [C, D] gives saveList [A, B]
     * and a screen for C and D titled by B's selectionTitle, with selectionOrigin 2.
     */
    private fun categorySelect(categories: Array<Category>, origin: Int? = null) {
        val to = origin ?: saveList.size
        if (categories.size == 1) {
            val category = categories.last()
            val subCategories = category.subCategories
            saveList.add(category)
            if (subCategories != null && subCategories.isNotEmpty())
                categorySelect(subCategories, to)
            else {
                val allSelectedCategories = saveList.toTypedArray()
                clientFragment.onCategorySelected(allSelectedCategories)
            }
        } else {

            // The default title is used when nothing is saved yet or the last saved category has
            // no selectionTitle.
            var title = find(config.labels, "sys-title-select-category")

            if (!saveList.isEmpty()) {
                val lastSelectiedCategoryTitle = saveList.last().selectionTitle
                title = lastSelectiedCategoryTitle ?: title
            }
            selectionOrigin = saveList.size
            clientFragment.goToSelection(R.id.layout_queue_v4_body, config, categories, saveList, "selection", title)
        }
    }

    private fun scheduleTimeout() {
        // idleTimeout is in seconds and delay takes milliseconds. Example: 30 becomes 30000.
        val timeoutTime = config.queue.idleTimeout * 1000

        timeout?.cancel()
        // When it fires, it clears its own reference, then ends the flow and unblocks the view. It
        // does not reset state or the chosen values.
        timeout = launch {
            delay(timeoutTime)
            timeout = null
            clientFragment.onFlowFinished()
            clientFragment.updateBlockView(false)
        }
    }

    /**
     * After this, the next request() starts again from pax. State and timers are not touched.
     */
    fun reset() {
        pax = null
        timePeriod = null
        selectedCategories = null
        saveList.clear()
        Log.d("reset", "all reset")
    }

    fun resetCurrentViewData (tag: String) {
        when (tag) {
            "pax" -> reset()
            "timePeriod" -> {
                // Going back to the time period keeps pax but drops everything chosen after it.
                timePeriod = null
                selectedCategories = null
                saveList.clear()
            }
            else -> {
                // Back on a category screen ("selection" or a category's code): keep only the
                // categories picked before that screen.
                val keep = saveList.indexOfFirst { it.code == tag } + 1
                // Example: saveList [A, B, C] and tag "B" give keep 2, so the list becomes [A, B].
                // Tag "selection" matches nothing, so keep is 0 and the list is trimmed to
                // selectionOrigin.
                while (saveList.size > (if (keep > 0) keep else selectionOrigin)) saveList.removeAt(saveList.size - 1)
            }
        }
    }

    /**
     * Always cancels the current idle timer, but re-arms it only in Waiting. Called during
     * Processing, it leaves no idle timer running.
     */
    fun resetScheduleTimeout(){
        timeout?.cancel()
        if (state != State.Waiting) return else scheduleTimeout()
    }

    /**
     * Needed after cancelScope, since a launch on a cancelled job never runs its body.
     */
    fun initCoroutineContext() {
        scope = SupervisorJob() + Dispatchers.Main
    }

    /**
     * Cancels the job in the current context, stopping every coroutine started through launch
     * here, including initImage loops and both timeout jobs. It does not stop the MainScope print
     * timer.
     */
    fun cancelScope() {
        cancel()
    }

}
