/*
 * Sets up swipe-only row handling for a RecyclerView, leaving onSwiped to subclasses.
 */
package pt.aldalor.sam_brasil.notifications

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe left or right on a row; the caller's onSwiped removes it. Rows can't be dragged.
 */
abstract class SwipeToDeleteCallback(context: Context) :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning false refuses any move, which the zero drag directions already rule out.
        return false
    }
}
