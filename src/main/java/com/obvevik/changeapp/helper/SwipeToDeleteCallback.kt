package com.obvevik.changeapp.helper

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe a row left to delete it; subclasses do the deleting in onSwiped. While swiping, a red
 * background with the given icon shows behind the row.
 */
abstract class SwipeToDeleteCallback(private val icon: Drawable) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    private val background = ColorDrawable(Color.parseColor("#f44336"))

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val item = viewHolder.itemView
        if (dX < 0) {
            background.setBounds(item.right + dX.toInt(), item.top, item.right, item.bottom)
            background.draw(c)
            // The icon sits centred vertically, one icon height from the right edge.
            val margin = (item.height - icon.intrinsicHeight) / 2
            val top = item.top + margin
            icon.setBounds(item.right - margin - icon.intrinsicWidth, top, item.right - margin, top + icon.intrinsicHeight)
            icon.draw(c)
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
