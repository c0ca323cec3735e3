package com.fenletor.setting

/**
 * Receives drag moves and swipe dismissals. SwipeItemCallback passes adapter positions read at the
 * moment of each shift, so an index refers to the list as already reordered by earlier calls.
 */
interface ItemTouchListener {
    /***
     * Called when an item has been dragged far enough to trigger a move. This is called every time an item is shifted, and **not** at the end of a "drop" event.<br></br>
     * <br></br>
     * Implementations should call [RecyclerView.Adapter.notifyItemMoved] after
     * adjusting the underlying data to reflect this move.
     *
     * @param oldPos The start position of the moved item.
     * @param newPos Then resolved position of the moved item.
     * @see RecyclerView.ViewHolder.getAdapterPosition
     */
    fun itemTouchOnMove(oldPos: Int, newPos: Int)

    /***
     * Called when an item has been dismissed by a swipe.<br></br>
     * <br></br>
     * Implementations should call [RecyclerView.Adapter.notifyItemRemoved] after
     * adjusting the underlying data to reflect this removal.
     *
     * @param pos The position of the item dismissed.
     * @see RecyclerView.ViewHolder.getAdapterPosition
     */
    fun itemTouchOnDismiss(pos: Int)
}
