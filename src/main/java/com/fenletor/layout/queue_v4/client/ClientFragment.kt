/*
 * Runs the client screen of a queuing flow: it swaps child screens (party size, time period,
 * category selection, ticket detail) into a body frame through ClientInteractor and keeps their
 * tags in viewList so back navigation can undo them. User choices come back through listener
 * callbacks, are stored on the interactor and trigger request(). The interactor in turn calls
 * goTo*, updateView or the dialog methods. System status comes from fetchSystemStatus or from
 * EventBus StatusChange and ConnectionStatus events, and updateStatus turns it into a single
 * notice overlay. config, logo and backgroundImage must be set through newInstance before onCreate
 * runs.
 */
package com.fenletor.layout.queue_v4.client

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.ralvato.papercupphone.PaperCupPhone
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener
import com.fenletor.common.ObjectMapper
import com.fenletor.common.R
import com.fenletor.layout.queue_v4.QueueV4
import com.fenletor.layout.queue_v4.find
import com.fenletor.layout.queue_v4.category.CategoryFragment
import com.fenletor.layout.queue_v4.client.backbutton.BackButton
import com.fenletor.layout.queue_v4.client.exceedview.ContinueButton
import com.fenletor.layout.queue_v4.pax.PaxFragment
import com.fenletor.layout.queue_v4.ticket_print_flow.TicketPrintResultDialog
import com.fenletor.layout.queue_v4.ticketdetail.TicketDetailFragment
import com.fenletor.layout.queue_v4.timeperiod.TimePeriodFragment
import com.fenletor.layout.queue_v4.timeperiod.TimePeriodInteractor
import com.fenletor.model.Category
import com.fenletor.model.Config
import com.fenletor.model.Information
import com.fenletor.model.Label
import com.fenletor.model.SystemStatus
import com.fenletor.model.Ticket
import com.fenletor.model.TimePeriod
import com.fenletor.utils.Utils

import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import kotlin.jvm.JvmStatic

/**
 * Implements the interactor's three listener interfaces so the interactor and child screens can
 * call back into it. It is also a CoroutineScope, so every bare launch here runs on the main
 * thread through mainScope.
 */
class ClientFragment : Fragment(), CoroutineScope, ClientInteractor.Listener,
    ClientInteractor.EnterListener, ClientInteractor.PrintingFlowListener {

    /**
     * Dispatches on the main thread. Cancelling it in onDestroy also cancels every coroutine
     * started with launch, including a pending dialogDismissJob.
     */
    private val mainScope: CoroutineScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    val TAG = ClientFragment::class.java.simpleName
    /**
     * A successful image load caches its bitmap here. A non-null logoBitmap lets openDialog,
     * openMessageDialog and openDialogContent reuse it instead of loading the logo again.
     */
    var backgroundBitmap: Bitmap? = null
    var logoBitmap: Bitmap? = null
    /**
     * Set only by newInstance. Reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var logo: String
    lateinit var backgroundImage: String
    var parentId: Int = 0
    var layoutHeight: Int = -1
    var fullLayoutHeight: Int = 0
    /**
     * Filled from QueueV4.objectMapper in onCreate and read by the EventBus handlers on whatever
     * thread posts. While it holds null, those handlers drop their event without parsing it.
     */
    private val objectMapper: AtomicReference<ObjectMapper?> = AtomicReference(null)

    /**
     * Created in onCreate. Every lifecycle method and callback below relies on it, so none of them
     * may run before onCreate.
     */
    private lateinit var clientInteractor: ClientInteractor
    /**
     * Holds the last fragment handed to attachFragment. It is overwritten on each goTo* call.
     */
    private lateinit var currentDisplayFragment: Fragment
    lateinit var config: Config
    /**
     * Stack of child-screen tags in the order shown. For example, after pax, time period and one
     * category screen it holds pax, timePeriod and the category tag. onBackPressed pops the last
     * entry and needs at least two entries to act. goToTicketDetail adds nothing. onFlowFinished
     * clears the stack before goToPax pushes pax again.
     */
    private var viewList: ArrayDeque<String> = ArrayDeque()
    /**
     * All flags start false. If updateStatus runs while online before any real status has arrived,
     * isServiceEnabled is false, so the ServiceDisabled dialog is shown.
     */
    private var systemStatus: SystemStatus =
        SystemStatus(
            isBreakTime = false,
            isSufficientSeat = false,
            isCallAssistEnabled = false,
            isServiceEnabled = false,
            isRemoteQueuingEnabled = false,
            isQueuingQuotaExceeded = false
        )

    /**
     * Notice overlay inside this fragment's layout, reused by openDialog, openDialogContent and
     * dismissDialog. openMessageDialog inflates a separate copy instead.
     */
    private lateinit var dialog: ConstraintLayout
    /**
     * Pending auto-hide of the dialog overlay. openDialog cancels it before scheduling a new one,
     * so an older timer cannot hide a newer message.
     */
    private var dialogDismissJob: Job? = null

    /**
     * Assigned only inside openDialogContent.
     */
    private lateinit var callAssistBtn: CallAssistButton
    private lateinit var quotaExceedView: ConstraintLayout
    /**
     * Latest isQueuingQuotaExceeded value from a status update. goToPax replays it on later visits
     * to the pax screen.
     */
    private var isQuotaExceedViewShow = false

    /**
     * Stays false until a ConnectionStatus event arrives. While it is false, updateStatus always
     * shows the offline notice.
     */
    private var mqttConnected = false
    private var printingResultDialog: TicketPrintResultDialog? = null

    /**
     * True until the first goToPax completes. Before that, onViewCreated shows the quota overlay
     * from config.status. After that, goToPax and updateStatus use the live isQuotaExceedViewShow.
     */
    private var isFirstTimeInit = true

    /**
     * Waiting on the pax screen and Processing on the ticket detail screen. updateStatus refreshes
     * the quota overlay only while Waiting.
     */
    private var currentState: ClientInteractor.State = ClientInteractor.State.Waiting

    /**
     * Covering view shown while loading or while a print result dialog is open. updateView and
     * updateBlockView toggle it.
     */
    private lateinit var clientBlockView: View
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered here and again in onResume if it is not still registered. onPause unregisters
        // it, so events reach this fragment only while it is resumed or before its first pause.
        EventBus.getDefault().register(this)

        // Reads config directly, so newInstance must have set it first.
        val ticketDetailStyle = config.customize.signage.ticketDetail
        clientInteractor = ClientInteractor(this, config, ticketDetailStyle)

        // Posted to the main dispatcher and run after onCreate returns, by which time the hosting
        // activity is available.
        launch {
            (activity as? AppCompatActivity)?.supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.setDisplayShowHomeEnabled(true)
            }
        }

        // Published before any event handler can read it. Until this line runs, handlers drop
        // their events.
        objectMapper.set(QueueV4.objectMapper)
        // Restarts the interactor's idle timer. The RestartTimer and ResetScheduleTimeout events,
        // and each goTo* except goToTicketDetail, restart it too.
        clientInteractor.resetScheduleTimeout()
        clientInteractor.initCoroutineContext()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The three overlays are looked up once and kept in fields. updateView and the dialog
        // methods use those fields, so they must not run before this method.
        val layout = inflater.inflate(R.layout.queue_v4_client_main, container, false)
        dialog = layout.findViewById(R.id.dialog_view_queue_v4)
        quotaExceedView = layout.findViewById(R.id.dialog_view_queue_v4_restaurant_capacity_status)
        clientBlockView = layout.findViewById(R.id.view_client_blocked)
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the interactor's request. onEnter, onTimePeriodSelected and onCategorySelected
        // repeat this call after storing their selection.
        clientInteractor.request()
        // Runs in a coroutine because fetchStatusAndInitImages suspends. onViewCreated therefore
        // returns without waiting for the status or the images.
        launch { fetchStatusAndInitImages() }


        requireView().findViewById<BackButton>(R.id.viewGroup_client_back).setOnClickListener {
            // on back btn press
            onBackPressed()
        }

        // No live status exists yet on first creation, so the quota overlay uses the snapshot in
        // config.status.
        if (config.queue.showQueuingQuotaExceededMsg && isFirstTimeInit) {
            updateQuotaExceedView(config.status.queuingQuotaExceed)
        }
    }

    override fun onResume() {
        super.onResume()

        // EventBus throws if the same subscriber registers twice, and onCreate has already
        // registered before the first onResume.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        // determine mqtt connected
        EventBus.getDefault().post(PaperCupPhone.Event.GetConnectionStatus)
        // onPause cancelled the interactor's scope, so it is rebuilt on every resume.
        clientInteractor.initCoroutineContext()
    }

    override fun onPause() {
        super.onPause()
        // No MQTT or timer events are handled while paused. Events posted during this time are not
        // delivered to this fragment.
        EventBus.getDefault().unregister(this)
        clientInteractor.cancelScope()
    }

    override fun onDestroy() {
        // Cancels this fragment's coroutines before the fragment is torn down, so none of them
        // touch views afterwards.
        mainScope.cancel()
        super.onDestroy()
    }

    /**
     * Applies only the non-null fields of the model. Each ClientViewModel factory seems to fill
     * one part, so callers chain several calls; goToPax calls this four times in a row. Every
     * branch calls requireView(), so this throws if the view is gone.
     */
    override fun updateView(viewModel: ClientViewModel) {

        // Applies the full styling and label set once per pax entry: back button, call-assist
        // button, quota dialog and background colours.
        viewModel.initialValue?.apply {
            // If no label matches this key, backBtnLabel is null and both titles are set to null
            // text.
            val backBtnLabel = labels?.find("sys-title-back-button")
            requireView().findViewById<BackButton>(R.id.viewGroup_client_back)
                .titleTc.text = backBtnLabel?.tc
            requireView().findViewById<BackButton>(R.id.viewGroup_client_back)
            .titleEn.text = backBtnLabel?.en

            signageStyle.backButton.let {
                requireView().findViewById<BackButton>(R.id.viewGroup_client_back)
                    .icon.setColorFilter(it.iconTintColor, PorterDuff.Mode.MULTIPLY)
                requireView().findViewById<BackButton>(R.id.viewGroup_client_back)
                    .titleTc.setTextColor(it.textColor)
                requireView().findViewById<BackButton>(R.id.viewGroup_client_back)
                    .titleTc.setTextSize(COMPLEX_UNIT_SP, it.textSize.tc)
                requireView().findViewById<BackButton>(R.id.viewGroup_client_back)
                    .titleEn.setTextColor(it.textColor)
                requireView().findViewById<BackButton>(R.id.viewGroup_client_back)
                    .titleEn.setTextSize(COMPLEX_UNIT_SP, it.textSize.en)
            }
            signageStyle.callAssist.let {
                // The casts assume a StateListDrawable background with at least three
                // GradientDrawable children. Child 0 is coloured as the pressed state and child 2
                // as the released state. Any other drawable shape throws ClassCastException or
                // IndexOutOfBoundsException.
                val drawable = dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton).background as StateListDrawable
                val stateDraw = drawable.constantState as DrawableContainer.DrawableContainerState
                val children = stateDraw.children
                val gradientDrawable = children[0] as GradientDrawable
                val gradientDrawableRelease = children[2] as GradientDrawable

                gradientDrawable.setColor(it.pressedBackgroundColor)
                gradientDrawableRelease.setColor(it.backgroundColor)

                dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton)
                    .icon.setColorFilter(it.textColor, PorterDuff.Mode.SRC_ATOP)
                dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton)
                    .tc.setTextColor(it.textColor)
                dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton)
                    .tc.setTextSize(COMPLEX_UNIT_SP, it.textSize.tc)
                dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton)
                    .en.setTextColor(it.textColor)
                dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton)
                    .en.setTextSize(COMPLEX_UNIT_SP, it.textSize.en)
            }
            signageStyle.queuingQuotaExceededDialog.let {
                quotaExceedView.findViewById<AppCompatTextView>(R.id.textView_client_quota_exceed_dialog_tc)
                    .setTextColor(it.textColor)
                quotaExceedView.findViewById<AppCompatTextView>(R.id.textView_client_quota_exceed_dialog_tc)
                    .setTextSize(COMPLEX_UNIT_SP, it.textSize.tc)
                quotaExceedView.findViewById<AppCompatTextView>(R.id.textView_client_quota_exceed_dialog_en)
                    .setTextColor(it.textColor)
                quotaExceedView.findViewById<AppCompatTextView>(R.id.textView_client_quota_exceed_dialog_en)
                    .setTextSize(COMPLEX_UNIT_SP, it.textSize.en)

                quotaExceedView.findViewById<ConstraintLayout>(R.id.viewGroup_client_quota_exceed_dialog)
                    .setBackgroundColor(it.backgroundColor)


                quotaExceedView.findViewById<ContinueButton>(R.id.button_client_quota_exceed_dialog_continue)
                    .buttonTitleEn.setTextSize(COMPLEX_UNIT_SP, it.buttonTextSize.en)
                quotaExceedView.findViewById<ContinueButton>(R.id.button_client_quota_exceed_dialog_continue)
                    .buttonTitleTc.setTextSize(COMPLEX_UNIT_SP, it.buttonTextSize.tc)

                // Same three-child StateListDrawable assumption as the call-assist button: child 0
                // gets the pressed colour and child 2 the normal one.
                val drawable = quotaExceedView.findViewById<ContinueButton>(R.id.button_client_quota_exceed_dialog_continue).background as StateListDrawable
                val stateDraw = drawable.constantState as DrawableContainer.DrawableContainerState
                val children = stateDraw.children
                val gradientDrawable = children[0] as GradientDrawable
                val gradientDrawableRelease = children[2] as GradientDrawable

                gradientDrawable.setColor(it.buttonPressedBackgroundColor)
                gradientDrawableRelease.setColor(it.buttonBackgroundColor)

                // ColorStateList takes the first matching state set. A pressed button matches row
                // one and gets buttonPressedTextColor. The empty set matches anything, so it acts
                // as the default and gives buttonTextColor.
                val states = arrayOf(
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
                )

                val colors = intArrayOf(
                    it.buttonPressedTextColor,
                    it.buttonTextColor
                )

                val myList = ColorStateList(states, colors)

                quotaExceedView.findViewById<ContinueButton>(R.id.button_client_quota_exceed_dialog_continue)
                    .buttonTitleEn.setTextColor(myList)
                quotaExceedView.findViewById<ContinueButton>(R.id.button_client_quota_exceed_dialog_continue)
                    .buttonTitleTc.setTextColor(myList)
            }

            // Copies the configured call-assist, quota message and continue-button texts into the
            // views styled above.
            queueConfigInfo.let {
                val callAssistTxt = it.callAssistButtonText
                dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton)
                    .tc.text = callAssistTxt.tc
                dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton)
                    .en.text = callAssistTxt.en

                quotaExceedView.findViewById<AppCompatTextView>(R.id.textView_client_quota_exceed_dialog_tc)
                    .text = it.queuingQuotaExceededMsg.tc
                quotaExceedView.findViewById<AppCompatTextView>(R.id.textView_client_quota_exceed_dialog_en)
                    .text = it.queuingQuotaExceededMsg.en

                quotaExceedView.findViewById<ContinueButton>(R.id.button_client_quota_exceed_dialog_continue)
                    .buttonTitleTc.text = it.queuingQuotaExceededDlgBtnText.tc
                quotaExceedView.findViewById<ContinueButton>(R.id.button_client_quota_exceed_dialog_continue)
                    .buttonTitleEn.text = it.queuingQuotaExceededDlgBtnText.en
            }

            // Sets the base colours. goToTicketDetail later overrides the screen colour, and
            // onFlowFinished restores it.
            requireView().findViewById<ConstraintLayout>(R.id.layout_client_queue_v4)
                .setBackgroundColor(this.signageStyle.backgroundColor)

            requireView().findViewById<RelativeLayout>(R.id.layout_queue_v4_footer)
                .setBackgroundColor(this.signageStyle.footerBackgroundColor)
        }

        viewModel.isLoading?.let { isLoading ->
            clientBlockView.visibility = if (isLoading) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        viewModel.logo?.let {
            requireView().findViewById<ImageView>(R.id.imageView_queue_v4_client)
                .setImageBitmap(it)
        }

        viewModel.backgroundImage?.let {
            requireView().findViewById<ImageView>(R.id.imageview_queue_v4_background)
                .setImageBitmap(it)

        }

        // INVISIBLE keeps the image's layout space, so hiding the background does not shift the
        // other views.
        viewModel.backgroundImageVisibility?.let { isVisible ->
            val v = requireView().findViewById<ImageView>(R.id.imageview_queue_v4_background)
            v.visibility = if (isVisible) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
        viewModel.backgroundColorInt?.let {
            requireView().findViewById<ConstraintLayout>(R.id.layout_client_queue_v4)
                .setBackgroundColor(it)
        }

        // INVISIBLE keeps the back button's slot, so the header layout stays the same on screens
        // without it.
        viewModel.backButtonVisibility?.let { isVisible ->
            requireView().findViewById<BackButton>(R.id.viewGroup_client_back).let {
                it.visibility = if (isVisible) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
        }
    }

    /**
     * Returns the screen to the party-size step. It hides the back button, re-applies all styling,
     * attaches PaxFragment and resets state to Waiting. The caller must clear viewList first, as
     * onFlowFinished does; otherwise another pax entry is pushed onto the existing stack.
     */
    fun goToPax(frameId: Int, config: Config) {
        viewList.add("pax")
        updateView(ClientViewModel.updateBackButtonVisibility(false))
        updateView(ClientViewModel.setBackgroundImage(true))

        updateView(
            ClientViewModel.initialize(
                ClientViewModel.InitialValue(
                    logo,
                    backgroundImage,
                    config.customize.signage,
                    config.labels,
                    config.queue
                )
            )
        )
        updateView(ClientViewModel.loading(false))
        currentDisplayFragment =
            PaxFragment.newInstance(frameId, this, config)
        clientInteractor.attachFragment(
            frameId,
            currentDisplayFragment,
            "pax"
        )
        clientInteractor.resetScheduleTimeout()

        // Later visits replay the last live quota flag. The first visit is already covered by
        // onViewCreated, hence the !isFirstTimeInit check.
        if (config.queue.showQueuingQuotaExceededMsg && !isFirstTimeInit) {
            updateQuotaExceedView(isQuotaExceedViewShow)
        }

        // Cleared only after the quota check above, so the first call skips that replay.
        isFirstTimeInit = false
        this.currentState = ClientInteractor.State.Waiting
    }

    /**
     * Pushes timePeriod and shows the back button, so onBackPressed can return to pax.
     */
    fun goToTimePeriod(frameId: Int, config: Config) {
        viewList.add("timePeriod")
        updateView(ClientViewModel.updateBackButtonVisibility(true))
        updateView(ClientViewModel.loading(false))

        currentDisplayFragment =
            TimePeriodFragment.newInstance(frameId, this, this, config)
        clientInteractor.attachFragment(
            frameId,
            currentDisplayFragment,
            "timePeriod"
        )
        clientInteractor.resetScheduleTimeout()
    }

    /**
     * Shared by top-level and sub-category screens. The caller's fragmentTag is both the viewList
     * entry and the fragment tag, so onBackPressed can pass it to resetCurrentViewData. title is
     * optional and is null for the first level.
     */
    fun goToSelection(
        frameId: Int,
        config: Config,
        selectedCategory: Array<Category>,
        saveList: CopyOnWriteArrayList<Category>,
        fragmentTag: String,
        title: Label? = null) {
        viewList.add(fragmentTag)
        updateView(ClientViewModel.updateBackButtonVisibility(true))
        updateView(ClientViewModel.loading(false))
        currentDisplayFragment = CategoryFragment.newInstance(
            frameId,
            this,
            config,
            selectedCategory,
            saveList, title)

        clientInteractor.attachFragment(
            frameId,
            currentDisplayFragment,
            fragmentTag
        )
        clientInteractor.resetScheduleTimeout()
    }

    /**
     * Switches to the ticket screen with the back button hidden and the background image replaced
     * by the ticket colour. Nothing is pushed onto viewList, and the idle timer is not reset here.
     */
    fun goToTicketDetail(
        frameId: Int,
        config: Config,
        ticket: Ticket,
        information: Array<Information>
    ) {
        updateView(ClientViewModel.updateBackButtonVisibility(false))
        updateView(ClientViewModel.updateBackgroundColor(resources.getColor(R.color.background_ticket_detail)))
        updateView(ClientViewModel.setBackgroundImage(false))
        updateView(ClientViewModel.loading(false))

        currentDisplayFragment = TicketDetailFragment.newInstance(
            frameId,
            this,
            config,
            ticket,
            information
        )
        // Always attaches into layout_queue_v4_body. frameId is passed only to the fragment
        // itself.
        clientInteractor.attachFragment(
            R.id.layout_queue_v4_body,
            currentDisplayFragment,
            "ticketDetail"
        )
        // Processing stops updateStatus from showing the quota overlay over the ticket.
        currentState = ClientInteractor.State.Processing
    }

    override fun displayPrintingResultDialog(
        config: Config,
        message: Label,
        logo: String,
        isDismissible: Boolean
    ) {
        // The covering view stays up while the result dialog is open. The dialog's callback hides
        // it again.
        updateBlockView(true)
        // Dismisses any earlier result dialog first, so only one is shown at a time.
        this.printingResultDialog?.dismiss()
        this.printingResultDialog = TicketPrintResultDialog.newInstance(
            config,
            message,
            logo,
            isDismissible
        ) {
            updateBlockView(false)
        }
        // A non-cancelable DialogFragment ignores back presses and outside touches. It closes only
        // through its own logic.
        this.printingResultDialog?.setCancelable(false)
        val fragment = this.childFragmentManager.beginTransaction()
        this.printingResultDialog?.show(fragment, "ticketPrintResultDialog")
    }

    override fun onTimePeriodSelected(timePeriod: TimePeriod) {
        // Shows loading before request(). Clearing it is left to the next goTo*, each of which
        // calls loading(false).
        updateView(ClientViewModel.loading(true))
        clientInteractor.timePeriod = timePeriod
        clientInteractor.request()
    }

    /**
     * A pax value at or below config.queue.maxPax is stored and requested. With maxPax 8, entering
     * 9 shows maxPaxMsg as a dismissible message and posts MQTTEvent.Reset instead of requesting.
     */
    override fun onEnter(pax: Int) {
        // enter handler
        if (pax <= config.queue.maxPax) {

            updateView(ClientViewModel.loading(true))
            clientInteractor.pax = pax
            clientInteractor.request()
        } else {
            val maxPaxMsg = config.queue.maxPaxMsg
            openMessageDialog(config, maxPaxMsg, true)

            EventBus.getDefault().post(ClientInteractor.MQTTEvent.Reset)
        }
    }

    override fun onCategorySelected(selectedCategories: Array<Category>) {
        updateView(ClientViewModel.loading(true))
        clientInteractor.selectedCategories = selectedCategories
        clientInteractor.request()
    }

    /**
     * Drills into the next category level by pushing another selection screen with the caller's
     * tag and title.
     */
    override fun onSubCategorySelected(saveList: CopyOnWriteArrayList<Category>, subCategories: Array<Category>, tag: String, title: Label) {
        this.subCategoryRequest(subCategories, saveList, tag, title)
    }

    private fun subCategoryRequest(subCategories: Array<Category>, saveList: CopyOnWriteArrayList<Category>, tag: String, title: Label? = null) {
        this.goToSelection(R.id.layout_queue_v4_body, config,subCategories,saveList, tag, title)
    }

    override fun systemStatusReturn(systemStatus: SystemStatus) {
        // Stored first so updateStatus reads the new flags.
        this.systemStatus = systemStatus
        updateStatus()
    }

    /**
     * Picks a single notice in priority order, and only when both MQTT and the network are up;
     * otherwise it shows Offline. Example: service enabled, call assist on and break time on gives
     * isCallAssist, because call assist is checked before break time. With everything off except
     * the service, it gives None and the overlay is hidden.
     */
    private fun updateStatus() {
        val notice = if (mqttConnected && Utils.isNetworkAvailable(activity)) {
            if (!this.systemStatus.isServiceEnabled) {
                ClientInteractor.Notice.ServiceDisabled
            } else if (this.systemStatus.isCallAssistEnabled) {
                ClientInteractor.Notice.isCallAssist
            } else if (this.systemStatus.isBreakTime) {
                ClientInteractor.Notice.BreakTime
            } else if (this.systemStatus.isSufficientSeat) {
                ClientInteractor.Notice.SufficientSeat
            } else {
                ClientInteractor.Notice.None
            }
        } else {
            ClientInteractor.Notice.Offline
        }
        // Updated before the notice dialogs, so the quota check at the end uses this status.
        this.isQuotaExceedViewShow = systemStatus.isQueuingQuotaExceeded

        Log.d("systemStatusReturn", Gson().toJson(notice) + " || " + Gson().toJson(systemStatus) + " || $mqttConnected")

        when (notice) {
            is ClientInteractor.Notice.ServiceDisabled -> {
                openDialog(config, config.queue.serviceDisabledMsg, false, false)
            }
            is ClientInteractor.Notice.isCallAssist -> {
                // Call assist uses openDialogContent, the only path that shows the call-assist
                // button and wires its click to clientInteractor.callAssist().
                launch { openDialogContent(config.queue.callAssistMsg, config, true, false) }
            }
            is ClientInteractor.Notice.BreakTime -> {
                openDialog(config, config.queue.breakTimeMsg, false, false)
            }
            is ClientInteractor.Notice.SufficientSeat -> {
                openDialog(config, config.queue.sufficientSeatMsg, false, false)
            }
            is ClientInteractor.Notice.None -> {

                // no notice
                dismissDialog()
            }
            is ClientInteractor.Notice.Offline -> {

                openDialog(config, config.labels.find("sys-notice-offline"), false, false)
            }
        }

        // The quota overlay follows live status only after the first pax screen and only while
        // Waiting. On the ticket screen the flag is still stored and is replayed by the next
        // goToPax.
        if (config.queue.showQueuingQuotaExceededMsg && !isFirstTimeInit) {
            when (currentState) {
                ClientInteractor.State.Waiting -> {
                    updateQuotaExceedView(isQuotaExceedViewShow)
                }
                else -> {
                }
            }
        }
    }

    override fun removeViewList() {
        this.viewList.clear()
    }

    override fun updateBlockView(status: Boolean) {
        // Runs through launch so event handlers on non-main threads can call it.
        launch {
            if (status) {
                // Without an activity the colour is left unchanged, but the view is still shown.
                activity?.apply {
                    clientBlockView.setBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.background_queue_client_v4_blockview
                        )
                    )
                }
                clientBlockView.visibility = View.VISIBLE
            } else {
                // Resets to fully transparent so a later show starts from the configured colour.
                clientBlockView.setBackgroundColor(0x00000000)
                clientBlockView.visibility = View.GONE
            }

        }
    }

    override fun updateQuotaExceedView(status: Boolean) {
        // Both the visibility change and applyQuotaExceedView run on the main thread through
        // launch.
        launch {
            if (status) {
                quotaExceedView.visibility = View.VISIBLE
            } else {
                quotaExceedView.visibility = View.GONE
            }
            applyQuotaExceedView(status)
        }
    }

    /**
     * Shows a dismissible notice, returns the flow to pax and then removes the covering view. The
     * notice is queued through launch, so it is applied after the reset has run.
     */
    override fun showNonBusinessHourDialog() {
        openDialog(config, config.labels.find("sys-non-business-hours"), true, false)
        this.onFlowFinished()
        updateBlockView(false)
    }

    /**
     * Fills the shared overlay with the message, the dialog style and the logo, then shows it. A
     * dismissible dialog hides after config.queue.messageDlgAutoDismissTimeout ms. A
     * non-dismissible one stays until dismissDialog or another open replaces it.
     */
    fun openDialog(config: Config, message: Label, isDismissible: Boolean, showCallAssistBtn: Boolean) {
        launch {
            val dialogView = dialog
            dialogView.findViewById<TextView>(R.id.textView_client_dialog_tc).text = message.tc
            dialogView.findViewById<TextView>(R.id.textView_client_dialog_en).text = message.en

            val dialogStyle = config.customize.signage.dialog

            dialogView.findViewById<TextView>(R.id.textView_client_dialog_tc)
                .let {
                    it.setTextColor(dialogStyle.textColor)
                    it.setTextSize(COMPLEX_UNIT_SP, dialogStyle.textSize.tc)
                }

            dialogView.findViewById<TextView>(R.id.textView_client_dialog_en)
                .let {
                    it.setTextColor(dialogStyle.textColor)
                    it.setTextSize(COMPLEX_UNIT_SP, dialogStyle.textSize.en)
                }

            // Loads the logo only the first time. A failed or cancelled load leaves the image view
            // as it was.
            if (logoBitmap == null) {
                clientInteractor.initImage(
                    this@ClientFragment.logo,
                    object : ImageLoadingListener {
                        override fun onLoadingStarted(imageUri: String?, view: View?) {
                        }

                        override fun onLoadingFailed(
                            imageUri: String?,
                            view: View?,
                            failReason: FailReason?
                        ) {

                        }

                        override fun onLoadingComplete(
                            imageUri: String?,
                            view: View?,
                            loadedImage: Bitmap?
                        ) {

                            if (loadedImage != null) {
                                logoBitmap =
                                    loadedImage
                                dialog.findViewById<ImageView>(R.id.imageView_client_dialog)
                                    .setImageBitmap(logoBitmap)
                            }
                        }

                        override fun onLoadingCancelled(imageUri: String?, view: View?) {

                        }
                    }
                )
            } else {
                dialog.findViewById<ImageView>(R.id.imageView_client_dialog)
                    .setImageBitmap(logoBitmap)
            }

            if (showCallAssistBtn) {
                dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton).visibility =
                    View.VISIBLE
            } else {
                dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton).visibility =
                    View.GONE
            }

            dialog.visibility = View.VISIBLE

            // Cancelled for every open, dismissible or not, so a non-dismissible message cannot be
            // hidden by an earlier timer.
            dialogDismissJob?.cancel()
            if (isDismissible) {
                dialogDismissJob = launch {
                    delay(config.queue.messageDlgAutoDismissTimeout)
                    dialog.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Unlike openDialog, this inflates a fresh view and adds it to the activity's overhead
     * container. It returns silently if there is no context or no activity. Each call stacks
     * another view, and the dismiss step removes all of them. onDismiss runs only for dismissible
     * messages.
     */
    fun openMessageDialog(config: Config, message: Label, isDismissible: Boolean, onDismiss: (() -> Unit)? = null ) {
        // Declared as a local so the inflater and theme come from this fragment's current context.
        val context = this.context ?: return

        val dialogView = LayoutInflater.from(context).run {
            inflate(R.layout.dialogview_queue_v4_client, null, false )
        } as ConstraintLayout 

        dialogView.findViewById<TextView>(R.id.textView_client_dialog_tc).text = message.tc
        dialogView.findViewById<TextView>(R.id.textView_client_dialog_en).text = message.en

        val dialogStyle = config.customize.signage.dialog

        dialogView.findViewById<TextView>(R.id.textView_client_dialog_tc)
            .let {
                it.setTextColor(dialogStyle.textColor)
                it.setTextSize(COMPLEX_UNIT_SP, dialogStyle.textSize.tc)
            }

        dialogView.findViewById<TextView>(R.id.textView_client_dialog_en)
            .let {
                it.setTextColor(dialogStyle.textColor)
                it.setTextSize(COMPLEX_UNIT_SP, dialogStyle.textSize.en)
            }

        if (logoBitmap == null) {
            clientInteractor.initImage(
                this@ClientFragment.logo,
                object : ImageLoadingListener {
                    override fun onLoadingStarted(imageUri: String?, view: View?) {
                    }

                    override fun onLoadingFailed(
                        imageUri: String?,
                        view: View?,
                        failReason: FailReason?
                    ) {

                    }

                    override fun onLoadingComplete(
                        imageUri: String?,
                        view: View?,
                        loadedImage: Bitmap?
                    ) {

                        if (loadedImage != null) {
                            logoBitmap =
                                loadedImage
                            dialogView.findViewById<ImageView>(R.id.imageView_client_dialog)
                                .setImageBitmap(logoBitmap)
                        }
                    }

                    override fun onLoadingCancelled(imageUri: String?, view: View?) {

                    }
                }
            )
        } else {
            dialogView.findViewById<ImageView>(R.id.imageView_client_dialog)
                .setImageBitmap(logoBitmap)
        }

        // Message dialogs never offer call assist.
        dialogView.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton).visibility =
            View.GONE

        (activity ?: return).findViewById<RelativeLayout>(R.id.dialog_layout_overheadMessage).apply {

            visibility = View.VISIBLE
            addView(
                dialogView,
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
            )

            if (isDismissible) {
                // this@apply is the overhead RelativeLayout, passed on so the dismiss step can
                // empty and hide it.
                launch { dismissMessageDialog(this@apply, onDismiss) }
            }
        }
    }

    private fun dismissDialog() {
        // Hides the overlay only. A running dialogDismissJob is left alone and later sets GONE
        // again.
        launch { dialog.visibility = View.GONE }
    }

    private suspend fun fetchStatusAndInitImages() {
        // Passes this as the listener for the fetched status. The image loads below start only
        // after this suspend call returns.
        clientInteractor.fetchSystemStatus(config.version, this)
        // Logo and background load independently. A failed, cancelled or null load leaves the
        // previous bitmap and view as they were, and so does one that arrives once the view is gone.
        clientInteractor.initImage(logo, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {}
            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {}
            override fun onLoadingCancelled(imageUri: String?, view: View?) {}
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                if (loadedImage !== null && this@ClientFragment.view != null) {
                    logoBitmap = loadedImage
                    updateView(ClientViewModel.updateLogo(logoBitmap))
                }
            }
        })
        clientInteractor.initImage(backgroundImage, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {}
            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {}
            override fun onLoadingCancelled(imageUri: String?, view: View?) {}
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                if (loadedImage !== null && this@ClientFragment.view != null) {
                    backgroundBitmap = loadedImage
                    updateView(ClientViewModel.updateBackgroundImage(backgroundBitmap))
                }
            }
        })
    }
    private suspend fun openDialogContent(message: Label, config: Config, isCallAssist: Boolean, isDismissible: Boolean) {
        // Cancels a pending openDialog timer, so it cannot hide this message early.
        callAssistBtn = dialog.findViewById(R.id.view_client_dialog_callAssistButton)
        dialogDismissJob?.cancel()
        dialog.visibility = View.VISIBLE
        dialog.findViewById<TextView>(R.id.textView_client_dialog_tc).text = message.tc
        dialog.findViewById<TextView>(R.id.textView_client_dialog_en).text = message.en
        config.customize.signage.dialog.let { saveDialog ->
//            message
            dialog.findViewById<TextView>(R.id.textView_client_dialog_tc).setTextColor(
                    saveDialog.textColor
            )
            dialog.findViewById<TextView>(R.id.textView_client_dialog_tc).setTextSize(
                    COMPLEX_UNIT_SP, saveDialog.textSize.tc
            )
            dialog.findViewById<TextView>(R.id.textView_client_dialog_en).setTextColor(
                    saveDialog.textColor
            )
            dialog.findViewById<TextView>(R.id.textView_client_dialog_en).setTextSize(
                    COMPLEX_UNIT_SP, saveDialog.textSize.en
            )
//            logo
            if (logoBitmap === null) {
                clientInteractor.initImage(logo, object : ImageLoadingListener {
                    override fun onLoadingStarted(imageUri: String?, view: View?) {}
                    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {}
                    override fun onLoadingCancelled(imageUri: String?, view: View?) {}
                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                        if (loadedImage !== null) {
                            logoBitmap = loadedImage
                            dialog.findViewById<ImageView>(R.id.imageView_client_dialog).setImageBitmap(logoBitmap)
                        }
                    }
                })
            } else {
                dialog.findViewById<ImageView>(R.id.imageView_client_dialog).setImageBitmap(logoBitmap)
            }
        }

        if (isCallAssist) {
            dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton).visibility = View.VISIBLE
        } else {
            dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton).visibility = View.GONE
        }
        // The click listener is replaced on each call, so a single click calls callAssist()
        // exactly once.
        dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clientInteractor.callAssist()
            }
        })
        // a dismissible dialog hides itself after three seconds
        if (isDismissible) {
            MainScope().launch() {
                delay(3000)
                dialog.visibility = View.GONE
            }
        }
    }
    private suspend fun dismissMessageDialog(parent: RelativeLayout, onDismiss: (() -> Unit)?) {
        // The views stay on screen for messageDlgAutoDismissTimeout ms, then the parent is emptied and
        // hidden before onDismiss runs. A null onDismiss is skipped.
        delay(config.queue.messageDlgAutoDismissTimeout)
        // Clears every message view stacked by openMessageDialog, not only the one that started
        // this timer.
        parent.removeAllViews()
        parent.visibility = View.GONE
        if (onDismiss !== null) onDismiss()
    }
    /**
     * Sets the same visibility as updateQuotaExceedView and attaches the continue handler.
     * Continue only makes the overlay INVISIBLE, so the next status update while Waiting shows it
     * again if the quota is still exceeded.
     */
    private suspend fun applyQuotaExceedView(status: Boolean) {
        if (status) {
            quotaExceedView.visibility = View.VISIBLE
        } else if (!status) {
            quotaExceedView.visibility = View.GONE
        }
        quotaExceedView.findViewById<ContinueButton>(R.id.button_client_quota_exceed_dialog_continue).setOnClickListener {
            quotaExceedView.visibility = View.INVISIBLE
        }
    }

    // also triggered by the back button
    override fun onBackPressed() {

        // Example: with pax and timePeriod on the stack, timePeriod is removed, pax becomes last,
        // the back button is hidden and resetCurrentViewData(pax) runs. A stack of one entry does
        // nothing.
        if (viewList.size > 1) {
            MainScope().launch {
                // Checked again inside the coroutine because it runs later, and the stack may have
                // shrunk in between.
                if (viewList.size <= 1) return@launch
                // Pops one child back-stack entry for each viewList entry removed, keeping both
                // stacks in step.
                childFragmentManager.popBackStack()
                viewList.removeLast()
                when (viewList.last()) {
                    "pax" -> {
                        updateView(ClientViewModel.updateBackButtonVisibility(false))
                    }
                }
                clientInteractor.resetCurrentViewData(viewList.last())
            }

        }
    }

    override fun onFlowFinished() {
        // Returns early when detached, because goToPax uses childFragmentManager and
        // requireView().
        if (!isAdded)
            return
        // The interactor is reset and viewList is emptied before goToPax, so pax becomes the only
        // stack entry.
        clientInteractor.reset()
        this.removeViewList()

        this.goToPax(
            R.id.layout_queue_v4_body,
            config
        )
        // Restores the configured screen colour that goToTicketDetail replaced.
        updateView(ClientViewModel.updateBackgroundColor(config.customize.signage.backgroundColor))
    }

    /**
     * POSTING runs on the poster's thread. UI work reached from these handlers goes through
     * launch, which uses the main scope. Before objectMapper is set the event is dropped. Parse
     * failures are only logged.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: ClientInteractor.MQTTEvent.PrintingResult) {
        objectMapper.get()?.let {
            try {
                // requireNotNull turns a null parse into an exception, so it ends up in the same
                // log path as malformed JSON.
                val callback =
                    requireNotNull(it.printJobCallbackAction.fromJson(event.message))
                // The printed token and message go to the interactor along with the logo, and this
                // fragment is passed as the printing-flow listener.
                this.clientInteractor.printResultCallback(
                    callback.printJob.token,
                    callback.printJob.printMsg,
                    logo,
                    this
                )
            } catch (exp: Exception) {
                Log.e(exp.toString(), "payload@${event.message}")
            }
        }
    }

    /**
     * A status payload that parses to null throws here and is logged, leaving
     * the previous status in place.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: ClientInteractor.MQTTEvent.StatusChange) {
        objectMapper.get()?.let {
            try {
                val response =
                    requireNotNull(it.systemStatusAction.fromJson(event.message))
                // The parsed wrapper carries the SystemStatus in its message field.
                val systemStatus = response.message
                systemStatusReturn(systemStatus)
            } catch (exp: Exception) {
                Log.e(exp.toString(), "payload@${event.message}")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: TimePeriodInteractor.TimePeriodEvent.nonBusinessHour) {
        // Same steps as showNonBusinessHourDialog, but the text comes from the event. The UI steps
        // reach the main thread through launch.
        openDialog(config, event.message, true, false)
        this.onFlowFinished()
        updateBlockView(false)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(connectionStatus: PaperCupPhone.Event.ConnectionStatus) {
        Log.d("mqttReturn", Gson().toJson(connectionStatus))
        // Stored before updateStatus so the Offline check uses the new connection state.
        mqttConnected = connectionStatus.isConnected
        this.updateStatus()
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: ClientInteractor.MQTTEvent.RestartTimer) {
        // Also the reply to the idle-timer restart request, the same as ResetScheduleTimeout
        // below.
        clientInteractor.resetScheduleTimeout()
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: ClientInteractor.MQTTEvent.ResetScheduleTimeout) {
        clientInteractor.resetScheduleTimeout()
    }

    companion object {
        /**
         * Assigns the fields that onCreate and onViewCreated read. It builds the fragment with
         * apply before any lifecycle call, so config and logo are set when onCreate first runs.
         */
        @JvmStatic
        fun newInstance(
            parentId: Int,
            config: Config,
            logo: String,
            backgroundImage: String,
            layoutHeight: Int,
            fullLayoutHeight: Int
        ) =
            ClientFragment().apply {
                this.parentId = parentId
                this.config = config
                this.logo = logo
                this.backgroundImage = backgroundImage
                this.layoutHeight = layoutHeight
                this.fullLayoutHeight = fullLayoutHeight
            }
    }
}
