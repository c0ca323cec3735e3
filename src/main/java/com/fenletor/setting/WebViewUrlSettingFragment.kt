/*
 * Shows a reorderable list of web view URL entries in a RecyclerView, with a button and dialog for
 * adding, editing and deleting entries when local settings are enabled. The list lives in urllist;
 * when local settings are enabled it is loaded from default shared preferences as JSON in
 * onResume, and updatePreference saves it after dialog edits and in onDestroyView. Every dialog
 * callback edits urllist, saves it, then calls reloadUrlList, which diffs the adapter's current
 * rows against the new list on a background dispatcher and applies the result on the UI scope.
 * Swipe and drag callbacks instead change the adapter's dataSource in place and notify individual
 * rows.
 */
package com.fenletor.setting

import android.os.Bundle
import android.preference.PreferenceManager
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.logger.Logger
import com.fenletor.common.R
import com.fenletor.model.MoshiAdapters
import com.fenletor.model.WebviewUrlInfo
import com.fenletor.utils.UILifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebViewUrlSettingFragment : Fragment(), UrlSettingAdapter.Listener, UrlSettingDialog.Listener, ItemTouchListener {
    /**
     * Working copy of the entries; newInstance may replace it before the view exists.
     */
    private var urllist = ArrayList<WebviewUrlInfo>()
    private lateinit var urlSettingAdapter: UrlSettingAdapter
    /**
     * Diff job in flight, kept so a newer reload can cancel it.
     */
    private var updateListJob: Job? = null
    private var urlSettingDialogFragment: UrlSettingDialog? = null
    /**
     * Coroutine scope that is added as a lifecycle observer in onCreate and runs the reload
     * coroutines.
     */
    private val UI = UILifecycleScope()
    /**
     * Lazy because it needs a context, so it must first be read after the fragment is attached.
     */
    val sharedPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }
    var itemTouchHelperCallback: SwipeItemCallback? = null
    /**
     * Decides whether the add button shows, whether preferences are read and written, and what the
     * adapter and swipe callback are told.
     */
    var isLocalSettingsEnable: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(UI)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_webview_url_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts with an empty list; onResume fills it through reloadUrlList.
        urlSettingAdapter = UrlSettingAdapter(context, arrayListOf(), this@WebViewUrlSettingFragment, isLocalSettingsEnable)
        itemTouchHelperCallback = SwipeItemCallback(context, this@WebViewUrlSettingFragment, this@WebViewUrlSettingFragment, isLocalSettingsEnable)
        ItemTouchHelper(itemTouchHelperCallback!!).attachToRecyclerView(
            requireView().findViewById(R.id.recyclerview_webview_url_list)
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerview_webview_url_list).layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerview_webview_url_list).adapter =
            urlSettingAdapter
        requireView().findViewById<Button>(R.id.button_setting_webview_url_add).setOnClickListener {
            if (context != null) {
                // Dismisses any dialog that is still open so only one is shown at a time.
                urlSettingDialogFragment?.dismiss()
                urlSettingDialogFragment = UrlSettingDialog.newInstance(
                    this@WebViewUrlSettingFragment,
                    urllist.size
                )
                requireActivity().supportFragmentManager.beginTransaction()
                    .apply {
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        urlSettingDialogFragment?.show(this, "WebviewUrlSettingDialog")
                    }
            }
        }
        requireView().findViewById<Button>(R.id.button_setting_webview_url_add).visibility =
            if (isLocalSettingsEnable) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        if (isLocalSettingsEnable) {
            urllist.clear()
            try {
                // Reads the stored JSON, falling back to the default string resource when nothing
                // is stored. A null parse returns early, so the list stays cleared and no reload
                // runs.
                val storedUrls = MoshiAdapters.PreferenceUrls.fromJson(
                    sharedPreferences.getString(
                        context?.getString(R.string.pref_url_setting_key),
                        null
                    ) ?: context?.getString(R.string.pref_url_setting_def)
                ) ?: return
                urllist.addAll(storedUrls)
            } catch (e: Exception) {
                // On a parse error the list stays empty and is still reloaded below.
                Logger.e(e, "corrupted data.reset now")
            }
        }
        reloadUrlList(urllist)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (isLocalSettingsEnable)
            updatePreference()
    }

    companion object {
        @JvmStatic
        fun newInstance(urllist: ArrayList<WebviewUrlInfo>, isLocalSettingsEnable:Boolean) = WebViewUrlSettingFragment().apply {
            this.urllist = urllist
            this.isLocalSettingsEnable = isLocalSettingsEnable
        }
    }

    /**
     * Writes urllist as JSON under the URL key. If serializing throws, the stored value is read
     * back, and if that cannot be parsed either, the default string is stored and parsed. Any
     * non-null result then replaces urllist, so memory matches what preferences hold.
     */
    private fun updatePreference() {
        try {
            val localList =
                MoshiAdapters.PreferenceUrls.toJson((urllist.toTypedArray()))
            with(sharedPreferences.edit()) {
                putString(context?.getString(R.string.pref_url_setting_key), localList)
                apply()
            }
        } catch (e: Exception) {
            Logger.e(e, "corrupted data.reset now")
            // Reload the stored list; if it cannot be parsed, reset it to the default first
            val localList: Array<WebviewUrlInfo>? = try {
                MoshiAdapters.PreferenceUrls.fromJson(
                    sharedPreferences.getString(
                        context!!.getString(R.string.pref_url_setting_key),
                        null
                    ) ?: context!!.getString(R.string.pref_url_setting_def)
                )
            } catch (e: Exception) {
                with(sharedPreferences.edit()) {
                    putString(
                        context?.getString(R.string.pref_url_setting_key),
                        context?.getString(R.string.pref_url_setting_def)
                    )
                    apply()
                }
                MoshiAdapters.PreferenceUrls.fromJson(
                    sharedPreferences.getString(
                        context!!.getString(R.string.pref_url_setting_key),
                        null
                    ) ?: context!!.getString(R.string.pref_url_setting_def)
                )
            }
            localList?.let {
                urllist.clear()
                urllist.addAll(it)
            }

        }
    }


    /**
     * Cancelling the previous job keeps an older diff from being applied after a newer one.
     */
    fun reloadUrlList(list: ArrayList<WebviewUrlInfo>) {
        updateListJob?.cancel()
        updateListJob = UI.launch {
            val result = withContext(Dispatchers.Default) {
                val urlSettingDiffCallback =
                    WebViewUrlSettingDiffCallback(
                        urlSettingAdapter.dataSource,
                        list
                    )
                // Passing true turns on move detection, so reordered entries are reported as
                // moves.
                DiffUtil.calculateDiff(urlSettingDiffCallback, true)
            }
            requireView().findViewById<RecyclerView>(R.id.recyclerview_webview_url_list)
                ?.let {
                    // The new list is set only after the diff has been computed against the old
                    // rows.
                    urlSettingAdapter.dataSource = list
                }
            result.dispatchUpdatesTo(urlSettingAdapter)
            // Rebinds every row after the diff has been dispatched.
            urlSettingAdapter.notifyDataSetChanged()
        }
    }

    override fun onUrlCreated(url: WebviewUrlInfo) {
        urllist.add(url)
        updatePreference()
        reloadUrlList(urllist)
    }

    override fun onUrlUpdated(
        index: Int,
        url: WebviewUrlInfo,
        action: UrlSettingDialog.Action
    ) {
        // For Update, the entry at index is replaced in an array copy. For Delete, it is removed
        // from urllist before copying. Either way urllist is rebuilt from the array and then
        // saved.
        val localList =
            when (action) {
                UrlSettingDialog.Action.Update -> {
                    urllist.toTypedArray().apply {
                        set(index, url)
                    }
                }
                UrlSettingDialog.Action.Delete -> {
                    urllist.removeAt(index)
                    urllist.toTypedArray()
                }
            }
        urllist.clear()
        urllist.addAll(localList)
        updatePreference()
        reloadUrlList(urllist)
    }


    /**
     * Opens the dialog filled with the tapped entry so it can be edited or deleted at that index.
     */
    override fun onUrlItemClicked(index: Int) {
        urlSettingDialogFragment?.dismiss()
        urlSettingDialogFragment = UrlSettingDialog.newInstance(
            this@WebViewUrlSettingFragment,
            urllist.size,
            index,
            urllist[index]
        )
        requireActivity().supportFragmentManager.beginTransaction()
            .apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                urlSettingDialogFragment?.show(this, "WebviewUrlSettingDialog")
            }
    }


    /**
     * Swipe-to-delete path from the adapter; it reuses the dialog's Delete handling, so the change
     * is saved and reloaded.
     */
    override fun urlDelete(index: Int, url: WebviewUrlInfo) {
        onUrlUpdated(index, url, UrlSettingDialog.Action.Delete)
    }

    override fun onSeqChange(moveUp: Boolean, index: Int, url: WebviewUrlInfo) {
        // Worked example: moveUp at index 2 swaps rows 2 and 1; moving down from 2 swaps 2 and 3.
        // The target must be in range, or the swap throws IndexOutOfBoundsException.
        val toIndex = if (moveUp) index - 1 else index + 1
        java.util.Collections.swap(urlSettingAdapter.dataSource, index, toIndex)
        urlSettingAdapter.notifyItemMoved(index, toIndex)
        // Both rows are rebound after the move, since their contents depend on where they sit.
        urlSettingAdapter.notifyItemChanged(index)
        urlSettingAdapter.notifyItemChanged(toIndex)
    }

    override fun itemTouchOnMove(oldPos: Int, newPos: Int) {
        // Drag reordering swaps only the adapter's rows; nothing is written to preferences here.
        java.util.Collections.swap(urlSettingAdapter.dataSource, oldPos, newPos)
        urlSettingAdapter.notifyItemMoved(oldPos, newPos)
        urlSettingAdapter.notifyItemChanged(oldPos)
        urlSettingAdapter.notifyItemChanged(newPos)
    }

    override fun itemTouchOnDismiss(pos: Int) {
        // Removes the swiped row from the adapter's data and animates its removal, without saving.
        urlSettingAdapter.dataSource.removeAt(pos)
        urlSettingAdapter.notifyItemRemoved(pos)
    }
}
