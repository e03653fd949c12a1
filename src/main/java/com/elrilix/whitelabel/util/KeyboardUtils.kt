package com.elrilix.whitelabel.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells listeners when the soft keyboard opens or closes in an activity. After each layout pass it
 * measures how much of the window the visible display frame leaves uncovered at the bottom; more
 * than KEYBOARD_MIN_SHARE of the window height counts as an open keyboard. Listeners hear the first
 * state and then only changes.
 */
object KeyboardUtils {

    private const val KEYBOARD_MIN_SHARE = 0.15f

    interface SoftKeyboardToggleListener {
        fun onToggleSoftKeyboard(isVisible: Boolean)
    }

    /**
     * Holds each listener and its content view until they are removed.
     */
    private val watchers: MutableMap<SoftKeyboardToggleListener, KeyboardWatcher> = HashMap()

    /**
     * Adding a listener that is already registered moves it to the given activity.
     */
    fun addKeyboardToggleListener(activity: Activity, listener: SoftKeyboardToggleListener) {
        // Detaches any earlier watcher first, so a listener is never notified from two activities.
        removeKeyboardToggleListener(listener)
        watchers[listener] = KeyboardWatcher(activity.findViewById(android.R.id.content), listener)
    }

    fun removeKeyboardToggleListener(listener: SoftKeyboardToggleListener) {
        watchers.remove(listener)?.detach()
    }

    private class KeyboardWatcher(
            private val contentView: View,
            private val listener: SoftKeyboardToggleListener
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Null until the first layout, so the first measurement always notifies.
         */
        private var isVisible: Boolean? = null

        init {
            contentView.viewTreeObserver.addOnGlobalLayoutListener(this)
        }

        override fun onGlobalLayout() {
            val visibleFrame = Rect()
            contentView.getWindowVisibleDisplayFrame(visibleFrame)
            val windowHeight = contentView.rootView.height
            // Example: a window of 2000 px with the visible bottom at 1400 gives 600 > 300, so
            // open. A bottom at 1900 gives 100, so closed.
            val visible = windowHeight - visibleFrame.bottom > windowHeight * KEYBOARD_MIN_SHARE
            if (visible != isVisible) {
                isVisible = visible
                listener.onToggleSoftKeyboard(visible)
            }
        }

        fun detach() {
            contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
