package com.elrilix.whitelabel.controller.observation

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the question list from taking over drags that start on a card's suggestion list, so the
 * nested list scrolls on its own. Touches are never consumed here.
 */
class SetViewModelTouchListener : RecyclerView.OnItemTouchListener {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_MOVE) {
            // The parent of the nested list is asked, not the list itself; if the list has no
            // parent, nothing happens.
            rv.parent?.requestDisallowInterceptTouchEvent(true)
        }
        // Returning true would send the rest of the gesture to onTouchEvent, which does nothing.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
