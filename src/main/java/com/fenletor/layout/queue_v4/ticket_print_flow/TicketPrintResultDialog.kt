/*
 * Shows a dialog at the bottom of the screen after a ticket is printed, with a message in two
 * languages (tc and en text views) and a logo. newInstance sets config, message, logo and the
 * auto-dismiss flag straight onto the fragment, so these lateinit fields must be set before
 * onViewCreated reads them. onViewCreated builds a TicketPrintResultViewMode from the config's
 * signage dialog style and passes it to updateView. updateView colours and sizes the texts and
 * loads the logo asynchronously through the ImageLoader singleton. When autoDismiss is true,
 * onResume schedules the timed close and the onDismiss callback, and onPause cancels any close
 * that is still pending.
 */
package com.fenletor.layout.queue_v4.ticket_print_flow

import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener
import com.fenletor.common.R
import com.fenletor.model.Config
import com.fenletor.model.Label
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TicketPrintResultDialog : DialogFragment(), TicketPrintResultInteractor.Presenter, TicketPrintResultInteractor.Listener {

    companion object {
        @JvmStatic
        fun newInstance(
            config: Config,
            message: Label,
            logo: String,
            isDismissible: Boolean,
            onDismiss: (() -> Unit)? = null
        ): TicketPrintResultDialog {
            // Values are stored on properties rather than in an arguments Bundle, so only an
            // instance built through this method has them set.
            val fragment = TicketPrintResultDialog()
            fragment.config = config
            fragment.message = message
            fragment.logo = logo
            // isDismissible only turns on the timed auto close; this code does not change whether
            // the user can cancel the dialog.
            fragment.autoDismiss = isDismissible
            // A null callback leaves onDismiss doing nothing.
            if (onDismiss != null) {
                fragment.onDismiss = onDismiss
            }
            return fragment
        }
    }

    lateinit var config: Config
    lateinit var message: Label
    lateinit var logo: String
    var autoDismiss = false
    /**
     * The default is an empty lambda, so onResume can call it without a null check.
     */
    var onDismiss: () -> Unit = {}
    private val imageLoader = ImageLoader.getInstance()
    /**
     * Holds the pending auto-close coroutine between onResume and onPause; it is null when no
     * close is scheduled.
     */
    private var dismissJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the MessageDialogStyle theme to the dialog with the normal frame.
        setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.MessageDialogStyle)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_queue_v4_ticket_printed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // config.customize.signage.dialog supplies the colours and text sizes, so config must
        // already be set when the view is created.
        updateView(TicketPrintResultViewMode.initialize(config.customize.signage.dialog, message, logo))
    }


    override fun onDialogClicked() {
        return
    }

    override fun onResume() {
        super.onResume()
        // The fragment must be shown as a dialog; the !! throws when there is no dialog window.
        val window = dialog?.window!!
        val params: WindowManager.LayoutParams = window.attributes
        // Anchors the window to the bottom edge, centred horizontally.
        params.gravity = Gravity.BOTTOM or Gravity.CENTER
        window.attributes = params

        // Close the dialog by itself after three seconds
        if (autoDismiss) {
            // Each onResume starts another 3000 ms timer; onPause cancels it.
            dismissJob = MainScope().launch {
                delay(3000)
                // If the fragment has no dialog when the delay ends, nothing happens; otherwise
                // onDismiss fires right after dismiss().
                if (dialog != null) {
                    dismiss()
                    onDismiss()
                }
            }
        }
    }

    override fun onPause() {
        // Because the job is cancelled here, a paused dialog never closes itself, and the next
        // resume restarts the full three seconds.
        dismissJob?.cancel()
        dismissJob = null
        super.onPause()
    }

    override fun updateView(viewModel: TicketPrintResultViewMode) {
        val dialogStyle = viewModel.dialogStyle
        // Every lookup goes through requireView, so updateView must run only while the view
        // exists, which holds when it is called from onViewCreated.
        requireView().findViewById<RelativeLayout>(R.id.viewGroup_client_ticketPrinted_dialog).setBackgroundColor(dialogStyle.backgroundColor)
        requireView().findViewById<TextView>(R.id.textView_client_ticketPrinted_tc).setTextColor(dialogStyle.textColor)
        // Sizes are read as sp, so a tc size of 24 gives 24sp, scaled by the user's font setting.
        requireView().findViewById<TextView>(R.id.textView_client_ticketPrinted_tc).setTextSize(TypedValue.COMPLEX_UNIT_SP,
            dialogStyle.textSize.tc
        )
        requireView().findViewById<TextView>(R.id.textView_client_ticketPrinted_en).setTextColor(dialogStyle.textColor)
        requireView().findViewById<TextView>(R.id.textView_client_ticketPrinted_en).setTextSize(TypedValue.COMPLEX_UNIT_SP,
            dialogStyle.textSize.en
        )
        requireView().findViewById<TextView>(R.id.textView_client_ticketPrinted_tc).text = viewModel.message.tc
        requireView().findViewById<TextView>(R.id.textView_client_ticketPrinted_en).text = viewModel.message.en

        // The bitmap is fetched without a target view, and the listener places it by hand. Start,
        // failure and cancellation leave the image views as the layout defines them.
        imageLoader.loadImage(viewModel.logo, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                // The same bitmap fills both the main image and the ticket icon.
                // The dialog may have closed before the logo arrived.
                this@TicketPrintResultDialog.view?.findViewById<ImageView>(R.id.imageView_client_ticketPrinted)?.setImageBitmap(loadedImage)
                this@TicketPrintResultDialog.view?.findViewById<ImageView>(R.id.imageView_client_ticketPrinted_ticket_icon)?.setImageBitmap(loadedImage)
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
            }
        })
    }
}
