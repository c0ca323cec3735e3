package com.fenletor.setting

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.DOWN
import androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback
import androidx.recyclerview.widget.ItemTouchHelper.UP
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

/**
 * A [ItemTouchHelper.Callback] that controls the item move gesture. Only restrict the move gesture
 * to the up and down directions; swiping is disabled.
 */
class SwipeItemCallback(context: Context?,
                        var listener: ItemTouchListener,
                        var urlSettingListener: UrlSettingDialog.Listener,
                        var isLocalSettingEnable: Boolean
): SimpleCallback(UP or DOWN, 0) {

    /**
     * Same flags as the constructor passes, drag up and down with no swipe directions, so keep
     * both in step.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int =
            makeMovementFlags(UP or DOWN, 0)

    /**
     * Enable long press drag features, equivalent to calling [ItemTouchHelper.startDrag] programmatically
     * @return true only when local setting is enabled
     */
    override fun isLongPressDragEnabled() = isLocalSettingEnable

    /***
     * Enable swiping features
     */
    override fun isItemViewSwipeEnabled() = false

    /**
     * Called when *drag* gesture occurs. Informs the [ItemTouchListener] about the move.
     *
     * @param recyclerView The recyclerView whose contents are being dragged
     * @param viewHolder The originating or currently being dragged view holder
     * @param target The view hold whose position the `viewHolder` will be swapped with
     * @return true if the move was passed on, false when local setting is disabled
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder): Boolean {
        var isSuccess = false
        // isLongPressDragEnabled already blocks long-press drags in this mode, but this check also
        // covers drags started through ItemTouchHelper.startDrag.
        if (isLocalSettingEnable) {
            listener.itemTouchOnMove(viewHolder.adapterPosition, target.adapterPosition)
            isSuccess = true
        }

        // Returning false tells ItemTouchHelper nothing moved, so the dragged view is not shifted
        // past the target.
        return isSuccess
    }

    override fun onSelectedChanged(viewHolder: ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
    }

    /***
     * Called when an item has been dismissed by a swipe. Nothing to inform.
     *
     * @param viewHolder The originating or currently being dragged view holder
     * @param direction The movement direction, either ItemTouchHelper.LEFT or [ItemTouchHelper.RIGHT]
     */
    override fun onSwiped(viewHolder: ViewHolder, direction: Int) {}
}
