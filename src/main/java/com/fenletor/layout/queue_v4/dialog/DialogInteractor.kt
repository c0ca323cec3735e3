/*
 * Sends a call-assist request and, on success, shows a message dialog as a child of the host
 * MessageDialog fragment. callAssist runs the web call on Dispatchers.IO and reduces it to a
 * Boolean: true unless it threw. It then resumes on the main thread and passes the result to
 * displayMessageDialog, which builds and shows a non-cancelable MessageDialog through the host's
 * childFragmentManager. initImage hands image loading to the ImageLoader singleton. The Presenter
 * is lateinit and must be assigned before it is read.
 */
package com.fenletor.layout.queue_v4.dialog

import android.util.Log
import com.google.gson.Gson
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener
import com.squareup.moshi.JsonDataException
import com.fenletor.layout.queue_v4.QueueV4
import com.fenletor.layout.queue_v4.find
import com.fenletor.model.Config
import com.fenletor.model.Label
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class DialogInteractor(
    val messageDialog: MessageDialog,
    val config: Config,
    val logo: String
) : CoroutineScope{
    lateinit var presenter: Presenter

    /**
     * SupervisorJob stops one failed child from cancelling the others, and Dispatchers.Main runs
     * launched work on the UI thread.
     */
    private var scope = SupervisorJob() + Dispatchers.Main
    override val coroutineContext: CoroutineContext
        get() = scope

    fun callAssist(layoutHeight: Int) {
        MainScope().launch {
            // The request counts as successful unless it throws
            val data = async(Dispatchers.IO) {
                var result = true
                try {
                    QueueV4.webService.callAssist()
                } catch (e: Exception) {
                    // A JsonDataException logs its full stack trace at debug level, a cancellation
                    // is not logged, and any other exception is logged at error level; every
                    // exception yields false.
                    if (e is JsonDataException) {
                        val sw = StringWriter()
                        e.printStackTrace(PrintWriter(sw))
                        Log.d("request fail", "request failed@$sw")
                    }
                    else if (e !is CancellationException) Log.e(e.toString(), "request failed")
                    result = false
                }
                result
            }
            val response = data.await()

            // Gson serializes the Boolean, so this logs "true" or "false".
            Log.d("response", Gson().toJson(response))

            // A false result shows nothing, and the isAdded check skips the dialog when the host
            // fragment is no longer attached.
            if (response && messageDialog.isAdded) {
                // The !! throws if find returns null for this key.
                val message = config.labels.find("sys-call-assist-success")!!
                displayMessageDialog(config, message, logo, true, false, layoutHeight)
            }

        }
    }

    fun initImage(imageUrl: String, imageLoadingListener: ImageLoadingListener) {
        ImageLoader.getInstance().loadImage(imageUrl, imageLoadingListener)
    }

    fun displayMessageDialog(config: Config, message: Label, logo: String, isDismissible: Boolean, isCallAssist: Boolean, layoutHeight: Int) {
        val dialog = MessageDialog.newInstance(config, message, logo, isDismissible, isCallAssist, layoutHeight)
        // isCancelable false blocks dismissal by back press or an outside touch.
        dialog?.isCancelable = false
        val transaction = messageDialog.childFragmentManager?.beginTransaction()
        // If newInstance or childFragmentManager returns null, no dialog is shown.
        if (transaction != null && dialog != null) {
            dialog.show(transaction, "messageDialog")
        }
    }

    interface Presenter {
        fun updateView(viewModel: DialogViewModel)
    }

}
