package com.fenletor.layout.queue_v4.client

import android.graphics.Bitmap
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener
import com.fenletor.common.R
import com.fenletor.layout.queue_v4.client.exceedview.ContinueButton
import com.fenletor.model.Config
import com.fenletor.model.Label

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ClientFragment : ClientInteractor.Listener {
    private suspend fun fetchStatusAndInitImages() {
        clientInteractor.fetchSystemStatus(config.version, this)
        // Logo and background load independently. A failed, cancelled or null load leaves the
        // previous bitmap and view as they were.
        clientInteractor.initImage(logo, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {}
            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {}
            override fun onLoadingCancelled(imageUri: String?, view: View?) {}
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                if (loadedImage !== null) {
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
                if (loadedImage !== null) {
                    backgroundBitmap = loadedImage
                    updateView(ClientViewModel.updateBackgroundImage(backgroundBitmap))
                }
            }
        })
    }
    private suspend fun openDialogContent(message: Label, config: Config, isCallAssist: Boolean, isDismissible: Boolean) {
        callAssistBtn = dialog.findViewById(R.id.view_client_dialog_callAssistButton)
        dialog.visibility = View.VISIBLE
        dialog.findViewById<TextView>(R.id.textView_client_dialog_tc).text = message.tc
        dialog.findViewById<TextView>(R.id.textView_client_dialog_en).text = message.en
        config.customize.signage.dialog.let { saveDialog ->
//            message
            dialog.findViewById<TextView>(R.id.textView_client_dialog_tc).setTextColor(
                    saveDialog.textColor
            )
            // Sizes are in sp, so they scale with the user's font size setting.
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
        // The listener is attached even when the button is hidden. Each opening replaces the
        // earlier one.
        dialog.findViewById<CallAssistButton>(R.id.view_client_dialog_callAssistButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clientInteractor.callAssist()
            }
        })
        // a dismissible dialog hides itself after three seconds
        if (isDismissible) {
            // This runs in its own scope, so the function returns without waiting for the three
            // seconds.
            MainScope().launch() {
                delay(3000)
                dialog.visibility = View.GONE
            }
        }
    }
    private suspend fun dismissMessageDialog(parent: RelativeLayout, onDismiss: (() -> Unit)?) {
        // The views stay on screen for three seconds, then the parent is emptied and hidden before
        // onDismiss runs. A null onDismiss is skipped.
        delay(3000)
        parent.removeAllViews()
        parent.visibility = View.GONE
        if (onDismiss !== null) onDismiss()
    }
    private suspend fun applyQuotaExceedView(status: Boolean) {
        if (status) {
            quotaExceedView.visibility = View.VISIBLE
        } else if (!status) {
            quotaExceedView.visibility = View.GONE
        }
        // Setting the listener on every call replaces the previous one, so there is only ever one.
        quotaExceedView.findViewById<ContinueButton>(R.id.button_client_quota_exceed_dialog_continue).setOnClickListener {
            // INVISIBLE, unlike GONE, keeps the space this view takes in the layout.
            quotaExceedView.visibility = View.INVISIBLE
        }
    }
}
