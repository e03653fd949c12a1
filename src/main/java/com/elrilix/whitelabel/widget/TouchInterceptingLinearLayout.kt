package com.elrilix.whitelabel.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * LinearLayout that reports the touch events passing through it to its children. The events are
 * never intercepted, so the children still receive them.
 */
class TouchInterceptingLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private var touchInterceptListener: ((MotionEvent) -> Unit)? = null

    /**
     * Replaces the listener of an earlier bind, so a recycled row reports only to its current one.
     */
    fun setTouchInterceptListener(touchInterceptListener: (MotionEvent) -> Unit) {
        this.touchInterceptListener = touchInterceptListener
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Called only for events passing down to children. After a child calls
        // requestDisallowInterceptTouchEvent, the rest of that gesture skips this.
        touchInterceptListener?.invoke(ev)
        // Returns the default decision, so reporting never takes a gesture away from the children.
        return super.onInterceptTouchEvent(ev)
    }
}
