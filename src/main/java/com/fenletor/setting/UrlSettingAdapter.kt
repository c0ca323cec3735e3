package com.fenletor.setting

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.common.R
import com.fenletor.model.WebviewUrlInfo
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Every row's layout depends on isLocalSettingEnable, so after changing it the existing rows keep
 * their old layout until they are rebound.
 */
class UrlSettingAdapter(context: Context?, var dataSource: ArrayList<WebviewUrlInfo>, listener: Listener, var isLocalSettingEnable: Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class UrlSettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val rowName: TextView = itemView.findViewById(R.id.textview_webview_url_item)
        val rowIndex: TextView = itemView.findViewById(R.id.textview_url_preference_index_item)

        val deleteButton: Button = itemView.findViewById(R.id.button_webview_url_item_delete)
        val seqIncrementButton: Button = itemView.findViewById(R.id.button_webview_url_item_seq_up)
        val seqDecrementButton: Button = itemView.findViewById(R.id.button_webview_url_item_seq_down)

        /**
         * Up is hidden on the first row and down on the last. A one-row list hides both, since
         * position 0 equals size minus 1.
         */
        fun bind(info: WebviewUrlInfo, position: Int, dataSourceSize: Int) = with(itemView) {
            rowName.text = info.url

            // Shows the zero-based position, so the top row reads "0".
            rowIndex.text = position.toString()

            val lastRow = position == dataSourceSize - 1
            if (lastRow) {
                seqDecrementButton.visibility = View.INVISIBLE
            } else if (!lastRow) {
                seqDecrementButton.visibility = View.VISIBLE
            }

            val firstRow = position == 0
            if (firstRow) {
                seqIncrementButton.visibility = View.INVISIBLE
            } else if (!firstRow) {
                seqIncrementButton.visibility = View.VISIBLE
            }
        }
    }

    class ReadOnlyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val rowNameReadOnly: TextView = itemView.findViewById(R.id.textview_webview_url_item_read_only)
        val rowIndexReadOnly: TextView = itemView.findViewById(R.id.textview_url_preference_index_item_read_only)

        fun bind(info: WebviewUrlInfo, position: Int) = with(itemView) {
            rowNameReadOnly.text = info.url
            rowIndexReadOnly.text = position.toString()
        }
    }

    /**
     * Held weakly so the adapter does not keep the listener alive. Once it is collected, row
     * clicks do nothing.
     */
    internal val weakReferenceListener: WeakReference<Listener> = WeakReference(listener)

    // RecyclerView lifecycle method
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View types are ordinals of the private enum, and any other value throws.
        return when (viewType) {
            ViewHolder.UrlSetting.ordinal -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.viewholder_webview_url_setting, parent, false)

                UrlSettingViewHolder(view)
            }
            ViewHolder.UrlSettingReadOnly.ordinal -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_webview_url_setting_local_setting_disable, parent, false)

                ReadOnlyViewHolder(view)
            }
            else -> throw IllegalArgumentException()
        }
    }

    // RecyclerView lifecycle method
    override fun getItemCount(): Int = dataSource.size

    // RecyclerView lifecycle method
    override fun getItemViewType(position: Int): Int = when (isLocalSettingEnable) {
        // All rows share one type, so each holder matches the current mode.
        true -> ViewHolder.UrlSetting
        false -> ViewHolder.UrlSettingReadOnly
    }.ordinal

    // RecyclerView lifecycle method
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val info = this.dataSource[position]
        // Click lambdas capture only this weak reference, so bound views do not keep the adapter
        // alive.
        val reference = WeakReference(this)

        when (holder) {
            is UrlSettingViewHolder -> {
                holder.bind(info, position, this.dataSource.size)

                // info is captured at bind time. The index is read from the holder on each click,
                // so it follows moves and removals.
                holder.itemView.setOnClickListener {
                    var currentAdapter = reference.get()
                    var listener = currentAdapter?.weakReferenceListener?.get()
                    val currentPosition = holder.adapterPosition
                    if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    listener?.onUrlItemClicked(currentPosition)
                }

                // Listener for deleting a url item
                holder.deleteButton
                    .setOnClickListener {
                        var currentAdapter = reference.get()
                        var listener = currentAdapter?.weakReferenceListener?.get()
                        val currentPosition = holder.adapterPosition
                        if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                        listener?.urlDelete(currentPosition, info)
                    }

                // Listener for moving a url item
                holder.seqIncrementButton
                    .setOnClickListener {
                        var currentAdapter = reference.get()
                        var listener = currentAdapter?.weakReferenceListener?.get()
                        // true means toward index 0. This button is hidden on the first row, so
                        // the index never goes below 0 from here.
                        val currentPosition = holder.adapterPosition
                        if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                        listener?.onSeqChange(true, currentPosition, info)
                    }

                // Listener for moving a url item
                holder.seqDecrementButton
                    .setOnClickListener {
                        var currentAdapter = reference.get()
                        var listener = currentAdapter?.weakReferenceListener?.get()
                        val currentPosition = holder.adapterPosition
                        if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                        listener?.onSeqChange(false, currentPosition, info)
                    }
            }
            is ReadOnlyViewHolder -> holder.bind(info, position)
        }
    }

    interface Listener {
        /***
         * Listener for swapping the webview url positions up or down
         *
         * @param moveUp Indicates whether the url is moved up or down
         * @param index An integer indicating the index of the row
         */
        fun onSeqChange(moveUp: Boolean, index: Int, url: WebviewUrlInfo)

        /***
         * Listener for deleting a url item
         *
         * @param index An integer indicating the index of the row
         */
        fun urlDelete(index: Int, url: WebviewUrlInfo)

        /***
         * Listener for clicking an url item in the list
         *
         * @param index An integer indicating the index of the row
         */
        fun onUrlItemClicked(index: Int)
    }

    /***
     * Enum for determining which viewHolder to inflate based on local setting enabled or not
     */
    private enum class ViewHolder {
        /**
         * Ordinals serve as view type ids. Reordering the entries changes the ids, which only
         * stays consistent because both sides read them from this enum.
         */
        UrlSetting,
        UrlSettingReadOnly
    }
}
