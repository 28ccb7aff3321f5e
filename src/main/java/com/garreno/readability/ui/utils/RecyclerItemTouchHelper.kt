/*
 * ItemTouchHelper calls onSelectedChanged when a row is picked up, onChildDraw and onChildDrawOver
 * during the gesture, clearView when it ends, and onSwiped once a swipe passes the threshold.
 * Every visual hook goes through foreground(), so the same view is moved during the gesture and
 * reset afterwards.
 */
package com.garreno.readability.ui.utils

import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R

/**
 * Swipe callback for lists whose rows have a foreground (R.id.foreground_container) over a
 * background: only the foreground follows the finger, uncovering the background under it. A row
 * without that view moves as a whole. Dragging is not supported; a finished swipe is reported to
 * the listener with the row's adapter position.
 */
class RecyclerItemTouchHelper(
    dragDirs: Int,
    swipeDirs: Int,
    private val listener: RecyclerItemTouchHelperListener
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = true

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // A null viewHolder arrives when the selection is released; clearView does the reset then.
        if (viewHolder != null) {
            getDefaultUIUtil().onSelected(foreground(viewHolder))
        }
    }

    override fun onChildDrawOver(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder?,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        if (viewHolder == null) return
        getDefaultUIUtil().onDrawOver(c, recyclerView, foreground(viewHolder), dX, dY, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Resets the translation and elevation set during the gesture, on the same foreground view
        // that was moved.
        getDefaultUIUtil().clearView(foreground(viewHolder))
    }

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        getDefaultUIUtil().onDraw(c, recyclerView, foreground(viewHolder), dX, dY, actionState, isCurrentlyActive)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // adapterPosition is RecyclerView.NO_POSITION (-1) if the adapter changed since the last
        // layout; the listener receives it unchanged.
        listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)
    }

    /**
     * findViewById searches the row and its descendants. The fallback keeps rows without the
     * container swipeable as a whole.
     */
    private fun foreground(viewHolder: RecyclerView.ViewHolder): View =
        viewHolder.itemView.findViewById(R.id.foreground_container) ?: viewHolder.itemView

    interface RecyclerItemTouchHelperListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int, position: Int)
    }
}
