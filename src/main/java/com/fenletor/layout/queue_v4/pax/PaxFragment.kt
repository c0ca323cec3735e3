/*
 * Screen where a user types a party size on a keypad and confirms it with an enter button. The
 * fragment is the presenter for a PaxInteractor: keypad presses go straight to the interactor,
 * which echoes the digits back through setPax, and the enter button asks the interactor to pass
 * the number to the EnterListener. On start it applies labels, colors and sizes from the Config
 * given to newInstance. While resumed it listens on the EventBus for reset events that clear the
 * entry.
 */
package com.fenletor.layout.queue_v4.pax

import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fenletor.common.R
import com.fenletor.layout.queue_v4.client.ClientInteractor
import com.fenletor.layout.queue_v4.enterbutton.EnterButton
import com.fenletor.layout.queue_v4.find
import com.fenletor.layout.queue_v4.keypad.KeypadView
import com.fenletor.model.Config
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.jvm.JvmStatic

class PaxFragment : Fragment(), PaxInteractor.Presenter {

    val TAG = PaxFragment::class.java.simpleName

    lateinit var interactor: PaxInteractor
    lateinit var listener: ClientInteractor.EnterListener
    var parentId: Int = 0
    /**
     * config must be assigned before onCreateView runs, since it is read there and in onStart;
     * newInstance assigns it along with listener.
     */
    lateinit var config: Config

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate so it exists before onViewCreated hands it to the keypad and before
        // onStart calls updateView, which resets it.
        interactor = PaxInteractor(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.queue_v4_pax, container, false)
        with(view.findViewById<KeypadView>(R.id.viewGroup_client_pax_keypad)) {
            keyPadConfig = config
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(view.findViewById<KeypadView>(R.id.viewGroup_client_pax_keypad)) {
            // The interactor receives each key press directly; the fragment never sees individual
            // keys.
            this.listener = interactor
        }
        with(view.findViewById<EnterButton>(R.id.button_client_pax_enter)) {
            setOnClickListener { enterButtonOnClick() }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the keypad is prepared again whenever the fragment returns to
        // the foreground, before this fragment's own view model is applied.
        view!!.findViewById<KeypadView>(R.id.viewGroup_client_pax_keypad).initViewModel()
        // Populate the ViewModel and update the view
        updateView(viewModel = PaxViewModel.initialize(config = config))
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with unregister in onPause, so Reset events are only delivered
        // while the fragment is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Called by the interactor's pax setter on every change, including resets, so it needs the
     * view to exist.
     */
    override fun setPax(text: String) {
        with(view!!.findViewById<TextView>(R.id.textView_client_pax)) {
            this.text = text
        }
    }

    override fun updateView(viewModel: PaxViewModel) {
        // Clearing the entry first means each refresh starts from an empty pax display; because
        // reset goes through setPax, this must run only after the view is created.
        interactor.reset()
        // Each section below is skipped when its part of the view model is null, leaving the
        // layout's defaults in place.
        viewModel.signageStyle?.let { signageStyle ->
            // Update the label styling
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_titleTc)) {
                setTextColor(signageStyle.textColor)
            }
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_titleEn)) {
                setTextColor(signageStyle.textColor)
            }
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_titleTc)) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.titleTextSize.tc)
            }
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_titleEn)) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.titleTextSize.en)
            }
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_termsTc)) {
                setTextColor(signageStyle.subTextColor)
            }
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_termsEn)) {
                setTextColor(signageStyle.subTextColor)
            }
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_termsTc)) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.termsTextSize.tc)
            }
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_termsEn)) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.termsTextSize.en)
            }
            // Update the pax view styling
            with(view!!.findViewById<TextView>(R.id.textView_client_pax)) {
                setTextColor(signageStyle.textField.textColor)
            }
            with(view!!.findViewById<TextView>(R.id.textView_client_pax)) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.textField.textSize)
            }
            with(view!!.findViewById<TextView>(R.id.textView_client_pax)) {
                // SRC_OVER draws the configured color over the existing field background, so an
                // opaque color fully covers it while a translucent one lets it show through.
                background.setColorFilter(signageStyle.textField.backgroundColor, PorterDuff.Mode.SRC_OVER)
            }
            // Update the enter button styling
            with(view!!.findViewById<EnterButton>(R.id.button_client_pax_enter).enterIcon) {
                // MULTIPLY tints the enter icon by the button text color, so white parts take that
                // color and black parts stay black.
                setColorFilter(signageStyle.button.textColor, PorterDuff.Mode.MULTIPLY)
            }
            with(view!!.findViewById<EnterButton>(R.id.button_client_pax_enter).buttonTitleTc) {
                setTextColor(signageStyle.button.textColor)
            }
            with(view!!.findViewById<EnterButton>(R.id.button_client_pax_enter).buttonTitleTc) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.button.textSize.tc)
            }
            with(view!!.findViewById<EnterButton>(R.id.button_client_pax_enter).buttonTitleEn) {
                setTextColor(signageStyle.button.textColor)
            }
            with(view!!.findViewById<EnterButton>(R.id.button_client_pax_enter).buttonTitleEn) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, signageStyle.button.textSize.en)
            }
            // Builds the button background as a top-to-bottom gradient from startColor to endColor
            // with the secondary corner radius, replacing whatever background the EnterButton had.
            val buttonShape = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    signageStyle.button.backgroundColor.startColor,
                    signageStyle.button.backgroundColor.endColor
                )
            )
            buttonShape.cornerRadius = resources.getDimension(R.dimen.client_cornerRadius_secondary)
            with(view!!.findViewById<EnterButton>(R.id.button_client_pax_enter)) {
                background = buttonShape
            }
        }
        viewModel.labels?.let { labels ->
            // Update the labels
            val pax_title = labels.find("sys-title-input-pax")
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_titleTc)) {
                text = pax_title.tc
            }
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_titleEn)) {
                text = pax_title.en
            }
            val enter = labels.find("sys-title-enter-pax-button")
            with(view!!.findViewById<EnterButton>(R.id.button_client_pax_enter).buttonTitleTc) {
                text = enter.tc
            }
            with(view!!.findViewById<EnterButton>(R.id.button_client_pax_enter).buttonTitleEn) {
                text = enter.en
            }
        }
        viewModel.queueConfig?.let { queueConfig ->
            // Update the ticket message
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_termsTc)) {
                text = queueConfig.ticketMsg.tc
            }
            with(view!!.findViewById<TextView>(R.id.textView_client_pax_termsEn)) {
                text = queueConfig.ticketMsg.en
            }
        }
    }

    override fun enterButtonOnClick() {
        // An empty entry is ignored by validatePax, so pressing enter before any digit does
        // nothing.
        interactor.validatePax(listener = listener)
    }

    /**
     * POSTING delivers the event on whichever thread posted it, and clearing the entry updates the
     * pax text view from that thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(@Suppress("UNUSED_PARAMETER") event: ClientInteractor.MQTTEvent.Reset) {
        interactor.reset()
    }

    companion object {
        /**
         * Fields are set on the new instance rather than through arguments, so they must be
         * assigned here before the fragment is attached.
         */
        @JvmStatic
        fun newInstance(parentId: Int, listener: ClientInteractor.EnterListener, config: Config) =
            PaxFragment()
                .apply {
                    this.parentId = parentId
                    this.listener = listener
                    this.config = config
                }
    }
}
