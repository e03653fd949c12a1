/*
 * Adds a clear icon that shows only while the field has focus and holds text, and lets a
 * registered listener take over the tap. Focus changes and text changes both go through
 * setClearIconVisible, and onTouchEvent handles taps in the strip at the right edge.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.elrilix.whitelabel.R

class ClearableEditText : AppCompatEditText {
    private val clearDrawable: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_clear_gray_24dp)!!

    /**
     * Only one listener is kept; a later call replaces it.
     */
    private var onHandleClearClickTextListener: OnHandleClearClickTextListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setOnClearClickTextListener(onHandleClearClickTextListener: OnHandleClearClickTextListener) {
        this.onHandleClearClickTextListener = onHandleClearClickTextListener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = width - paddingRight - clearDrawable.intrinsicWidth
        if (event.x >= x && event.x <= width && event.y >= 0.0 && event.y <= bottom - top) {
            if (event.action == MotionEvent.ACTION_UP) {
                // With a listener set, the text is left unchanged and clearing is up to the
                // listener.
                if (onHandleClearClickTextListener != null) {
                    onHandleClearClickTextListener?.onClearClick()
                } else {
                    setText("")
                }
            }
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (focused) {
            setClearIconVisible(!TextUtils.isEmpty(text))
        } else {
            // Losing focus hides the icon whatever the text is.
            setClearIconVisible(false)
        }
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Text set while unfocused leaves the icon hidden until focus returns.
        if (isFocused) {
            setClearIconVisible(!TextUtils.isEmpty(text))
        }
    }

    private fun setClearIconVisible(visible: Boolean) {
        // Index 2 is the right drawable. It is replaced only when its presence differs from the
        // wanted state, and the left, top and bottom drawables are passed back unchanged.
        if (visible != (compoundDrawables[2] != null)) {
            val drawable = if (visible) clearDrawable else null
            setCompoundDrawablesWithIntrinsicBounds(
                compoundDrawables[0],
                compoundDrawables[1],
                drawable,
                compoundDrawables[3]
            )
        }
    }

    interface OnHandleClearClickTextListener {
        fun onClearClick()
    }
}
