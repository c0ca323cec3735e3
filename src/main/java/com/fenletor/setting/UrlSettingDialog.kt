/*
 * Shows a dialog for adding a new webview URL entry, or for editing or deleting an existing one,
 * and reports the outcome to a Listener. newInstance fills in the entry, its index and a weakly
 * held listener; if no entry is given, the dialog opens in add mode. The entry, index and list
 * size are written to the saved-state bundle so they survive a recreate. The add button normalises
 * the typed URL, then calls onUrlCreated or onUrlUpdated and dismisses. The delete button reports
 * the original entry with Action.Delete.
 */
package com.fenletor.setting

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fenletor.common.R
import com.fenletor.model.WebviewUrlInfo
import java.lang.ref.WeakReference

class UrlSettingDialog : DialogFragment() {

    /**
     * Tells onUrlUpdated whether the entry at the given index is to be replaced by the passed
     * entry or removed.
     */
    enum class Action {
        Update,
        Delete
    }

    /**
     * onUrlCreated is called only in add mode (no entry given); onUrlUpdated is called only in
     * edit mode, with the entry's index.
     */
    interface Listener {
        fun onUrlCreated(url: WebviewUrlInfo)
        fun onUrlUpdated(
            index: Int,
            url: WebviewUrlInfo,
            action: Action
        )
    }

    companion object {

        /**
         * Use this factory method to create a new instance of this fragment using the provided
         * parameters.
         *
         * @return A new instance of fragment UrlSettingDialog.
         */
        fun newInstance(
            listener: Listener,
            listSize: Int,
            index: Int? = null,
            urlInfo: WebviewUrlInfo? = null
        ) = UrlSettingDialog()
            .apply {
                // The dialog's mode follows urlInfo alone: non-null gives the edit label and a
                // visible delete button, whatever index is.
                this.index = index
                urlinfo = urlInfo
                this.listSize = listSize
                // Held weakly so the dialog does not keep the listener alive; once it is cleared,
                // the listener getter falls back to searching the activity's fragments.
                listenerWeakReference = WeakReference(listener)
            }
    }


    private var listSize: Int = 0
    /**
     * Position of the edited entry; null in add mode.
     */
    private var index: Int? = null
    private var urlinfo: WebviewUrlInfo? = null
    private lateinit var listenerWeakReference: WeakReference<Listener>

    /**
     * After a recreate newInstance has not run, so the list fragment that the activity has put on
     * screen again is asked when a button is pressed.
     */
    private val listener: Listener?
        get() = (if (::listenerWeakReference.isInitialized) listenerWeakReference.get() else null)
            ?: activity?.supportFragmentManager?.fragments?.firstOrNull { it is Listener } as? Listener



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is null on first creation, so the newInstance values are kept; on a
        // recreate they are read back from the bundle.
        savedInstanceState?.let {
            listSize = it.getInt("listSize")
            // getInt returns 0 for a missing key, so containsKey is needed to tell "no index"
            // apart from index 0.
            index = if (it.containsKey("index")) it.getInt("index") else null
            // Only the url is saved, so a restored entry is rebuilt from its url alone.
            urlinfo = it.getString("url")?.let { url -> WebviewUrlInfo(url = url) }
        }
        // Back presses and outside touches do not close the dialog; only its buttons do.
        isCancelable = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("listSize", listSize)
        // Keys are written only for non-null values, so an absent key restores as null.
        index?.let { outState.putInt("index", it) }
        urlinfo?.let { outState.putString("url", it.url) }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.viewgroup_webview_url_setting_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The click lambdas are held by the views and capture this weak reference, not the
        // fragment, so a click after the fragment is gone does nothing.
        var weakRef = WeakReference(this)

        requireView().findViewById<Button>(R.id.button_webview_url_setting_dialog_add).text =
            if (urlinfo != null) getString(R.string.webview_url_setting_dialog_edit) else getString(R.string.webview_url_setting_dialog_add)
        requireView().findViewById<Button>(R.id.button_webview_url_setting_dialog_delete).visibility =
            if (urlinfo != null) View.VISIBLE else View.GONE

        requireView().findViewById<Button>(R.id.button_webview_url_setting_dialog_add).setOnClickListener {
            weakRef.get()?.saveButtonHasPressed()
        }

        requireView().findViewById<Button>(R.id.button_webview_url_setting_dialog_cancel)
            .setOnClickListener {
                weakRef.get()?.dismiss()
            }

        requireView().findViewById<Button>(R.id.button_webview_url_setting_dialog_delete)
            .setOnClickListener {
                // Reports the entry the dialog was opened with, not the edited text; if index or
                // urlinfo is null, nothing is reported and the dialog stays open.
                weakRef.get()?.let {
                    it.index?.let { index ->
                        it.urlinfo?.let { _urlinfo ->
                            it.listener
                                ?.onUrlUpdated(index, _urlinfo, Action.Delete)
                            it.dismiss()
                        }
                    }
                }
            }
        urlinfo?.let {
            requireView().findViewById<EditText>(R.id.editText_webview_url_setting_dialog)
                .setText(it.url, TextView.BufferType.EDITABLE)
        }

    }

    private fun saveButtonHasPressed() {
        view?.clearFocus()
        requireView().findViewById<EditText>(R.id.editText_webview_url_setting_dialog).text.run {
            var url: String = toString()
            // Default to http:// when no scheme is given
            if (url.isNotEmpty() && (!url.startsWith("http://") && !url.startsWith("https://"))) {
                url = "http://$url"
            }

            // Empty input shows an alert instead, and the dialog stays open with its input.
            if (url.isNotEmpty()) {
                // A null index falls back to 0 for the update report.
                val _index = index ?: 0
                if (urlinfo != null) {
                    // If no listener can be found, the ?. call skips the report, but the dialog is
                    // still dismissed below.
                    listener
                        ?.onUrlUpdated(
                            _index
                             , WebviewUrlInfo(url = url)
                            , Action.Update
                        )
                } else {

                    listener
                        ?.onUrlCreated(
                            WebviewUrlInfo(url = url)
                        )
                }
                dismiss()
            } else {
                // context is null once the fragment is detached; then no alert appears.
                context?.let {
                    AlertDialog.Builder(it, R.style.AlertDialogCustom).run {
                        setMessage(R.string.webview_url_setting_dialog_url_isEmpty_message)
                        // The neutral button closes only the alert and leaves the URL dialog open.
                        setNeutralButton(
                            R.string.webview_url_setting_dialog_url_isEmpty_positive,
                            DialogInterface.OnClickListener { it, _ ->
                                it.dismiss()
                            })
                        show()
                    }
                }


            }
        }
    }


}
