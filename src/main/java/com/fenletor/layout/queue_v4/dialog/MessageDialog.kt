/*
 * Shows a two-language (tc and en) message with a logo and an optional call-assist button in a
 * dialog anchored to the bottom of the screen. newInstance fills the lateinit fields, onCreate
 * builds a DialogInteractor from config and logo, and onViewCreated builds a DialogViewModel and
 * binds it through updateView, the Presenter side of DialogInteractor. onResume positions the
 * window and may start a three-second dismiss timer, which onPause cancels. Escape and menu keys,
 * and touches with five or more fingers, are passed on to the host activity.
 */
package com.fenletor.layout.queue_v4.dialog

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener
import com.orhanobut.logger.Logger
import com.fenletor.common.R
import com.fenletor.layout.queue_v4.client.CallAssistButton
import com.fenletor.layout.queue_v4.find
import com.fenletor.model.Config
import com.fenletor.model.Label
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MessageDialog : DialogFragment(), DialogInteractor.Presenter {

    val TAG: String = DialogFragment::class.java.simpleName
    /**
     * These three must be assigned, as newInstance does, before onCreate, which reads config and
     * logo; reading them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var message: Label
    lateinit var config: Config
    lateinit var logo : String
    private lateinit var dialogInteractor: DialogInteractor
    var autoDismiss = false
    var isCallAssistEnable = false
    /**
     * Feeds the bottom offset in onResume and is passed to callAssist; with the default -1 and a
     * percent of 0.1, the offset becomes (-0.1).toInt() = 0.
     */
    var layoutHeight: Int = -1
    private lateinit var logoView:ImageView
    private val imageLoader = ImageLoader.getInstance()
    /**
     * Holds the running timer so that onPause can cancel it.
     */
    private var dismissJob: Job? = null

    companion object {

        /**
         * Each default argument leaves the matching field at its own default; isDismissible is
         * stored as autoDismiss.
         */
        @JvmStatic
        fun newInstance(
            config: Config,
            message: Label,
            logo : String,
            isDismissible: Boolean = false,
            isCallAssistEnable: Boolean = false,
            layoutHeight : Int = -1
        ): MessageDialog {
            val dialog = MessageDialog()
            dialog.message = message
            dialog.config = config
            dialog.autoDismiss = isDismissible
            dialog.isCallAssistEnable = isCallAssistEnable
            dialog.logo = logo
            dialog.layoutHeight = layoutHeight
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, before onCreateView, because the assist click listener and updateView both
        // call into it.
        dialogInteractor = DialogInteractor(this,config,logo)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MessageDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.dialog_queue_v4_client, container, false)
        // Must be set before updateView runs, because the image-loading callback writes the bitmap
        // into this view.
        logoView = view.findViewById(R.id.imageView_client_dialog)

        // Intercept escape and menu keys
        dialog?.setOnKeyListener { dialogInterface, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_MENU -> {

                    // Forward event to activity
                    activity?.dispatchKeyEvent(event)
                    // Returning true consumes the key so the dialog does not handle it further;
                    // every other key returns false and gets the dialog's default handling.
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }

        view.findViewById<CallAssistButton>(R.id.button_call_assist_dialog_queue_v4_client).setOnClickListener {
            Logger.d("assist onClick")
            dialogInteractor.callAssist(layoutHeight)
        }

        // The touch listener sits on the window's decor view, so it sees touches anywhere in the
        // dialog window.
        dialog?.window?.decorView?.setOnTouchListener { v, event ->
            val pointerCount = event.pointerCount
            if (pointerCount >= 5) {
                // five-finger touch is forwarded to the activity
                activity?.dispatchTouchEvent(event)
                // Consumed after forwarding; touches with fewer than five pointers return false
                // and are handled as usual.
                return@setOnTouchListener true
            } else {
                Logger.d("decorView OnTouch")
            }
            false
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // updateView runs once here, after onCreateView has returned, so its view!! lookups find
        // the inflated layout.
        updateView(DialogViewModel.initialize(config.customize.signage.dialog, message,logo, isCallAssistEnable,config.labels))
    }

    override fun onResume() {
        super.onResume()
        val window = dialog?.window ?: throw NullPointerException()
        val params = window.attributes
        // With BOTTOM gravity, params.y is an offset measured up from the bottom edge.
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        // The offset is set only when call assist is off. For example, layoutHeight 1080 and a
        // percent of 0.25 give y = 270.
        if(!isCallAssistEnable) {
            val outValue = TypedValue()
            // The dimension is read as a raw float value, so the resource must hold a plain
            // fraction rather than a size with units.
            resources.getValue(R.dimen.client_layout_bottomDialog_heightPercent, outValue, true)
            val heightPercent = outValue.float
            params.y = (layoutHeight * heightPercent).toInt()
        }
        window.attributes = params

        // Every resume starts a new 3-second timer; onPause cancels it. The dialog check skips
        // dismiss() once the dialog is gone.
        if(autoDismiss) {
            // MainScope runs on the main dispatcher, so dismiss() is called on the UI thread.
            dismissJob = MainScope().launch {
                delay(3000)
                dialog?.let { dismiss() }
            }
        }
    }

    override fun onPause() {
        // Cancelling here keeps a paused dialog from dismissing itself; the next onResume starts a
        // fresh timer.
        dismissJob?.cancel()
        dismissJob = null
        super.onPause()
    }

    /**
     * Every lookup uses view!!, so this must not run before onCreateView returns or after the view
     * is destroyed.
     */
    override fun updateView(viewModel: DialogViewModel) {

        viewModel.dialogStyle.let {
            view!!.findViewById<RelativeLayout>(R.id.viewGroup_client_dialog).setBackgroundColor(it.backgroundColor)
        }

        viewModel.dialogStyle.let {
            view!!.findViewById<TextView>(R.id.textView_client_dialog_tc).apply {
                setTextColor(it.textColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, it.textSize.tc)
            }
        }
        viewModel.dialogStyle.let {
            view!!.findViewById<TextView>(R.id.textView_client_dialog_en).apply {
                setTextColor(it.textColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, it.textSize.en)
            }
        }

        viewModel.labels?.let {
            // The button's label text is updated only when the view model carries labels;
            // otherwise it keeps the text it already has.
            val callAssistLabel = it.find("sys-call-assist-button")
            view!!.findViewById<CallAssistButton>(R.id.button_call_assist_dialog_queue_v4_client).tc.setText(callAssistLabel.tc)
            view!!.findViewById<CallAssistButton>(R.id.button_call_assist_dialog_queue_v4_client).en.setText(callAssistLabel.en)
        }


        view!!.findViewById<TextView>(R.id.textView_client_dialog_tc).setText(viewModel.message.tc)
        view!!.findViewById<TextView>(R.id.textView_client_dialog_en).setText(viewModel.message.en)

        // Only onLoadingComplete acts. A null bitmap, a failure or a cancel leaves the logo view
        // as it was.
        dialogInteractor.initImage(viewModel.logo, object : ImageLoadingListener{
            override fun onLoadingStarted(imageUri: String?, view: View?) {

            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                Logger.d("p2 $loadedImage")
                loadedImage?.let {
                    logoView.setImageBitmap(loadedImage)
                }
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {

            }
        })

        // bind call assist button
        when {
            viewModel.isCallAssistEnable -> {
                view!!.findViewById<CallAssistButton>(R.id.button_call_assist_dialog_queue_v4_client).visibility =
                    View.VISIBLE
            }
            else -> {
                // GONE also removes the button from the layout, so it takes no space.
                view!!.findViewById<CallAssistButton>(R.id.button_call_assist_dialog_queue_v4_client).visibility =
                    View.GONE
            }
        }

        // SRC_OVER paints the configured colour over the button background, and SRC_ATOP recolours
        // only the icon's opaque pixels so the icon keeps its shape.
        config.customize.signage.callAssist.let { callAssist ->
            view!!.findViewById<CallAssistButton>(R.id.button_call_assist_dialog_queue_v4_client).background.setColorFilter(
                callAssist.backgroundColor,
                PorterDuff.Mode.SRC_OVER
            )
            view!!.findViewById<CallAssistButton>(R.id.button_call_assist_dialog_queue_v4_client).icon.setColorFilter(
                callAssist.textColor,
                PorterDuff.Mode.SRC_ATOP
            )
            view!!.findViewById<CallAssistButton>(R.id.button_call_assist_dialog_queue_v4_client).tc.setTextColor(
                callAssist.textColor
            )
            // Text sizes use scaled pixels, so they follow the user's font-size setting.
            view!!.findViewById<CallAssistButton>(R.id.button_call_assist_dialog_queue_v4_client).tc.setTextSize(
                TypedValue.COMPLEX_UNIT_SP, callAssist.textSize.tc
            )
            view!!.findViewById<CallAssistButton>(R.id.button_call_assist_dialog_queue_v4_client).en.setTextColor(
                callAssist.textColor
            )
            view!!.findViewById<CallAssistButton>(R.id.button_call_assist_dialog_queue_v4_client).en.setTextSize(
                TypedValue.COMPLEX_UNIT_SP, callAssist.textSize.en
            )
        }
    }
}
