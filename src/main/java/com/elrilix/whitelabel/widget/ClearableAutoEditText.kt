/*
 * Adds a clear button to an edit text: an icon at the right edge shows whenever there is text, and
 * tapping it empties the field. onTextChanged keeps the icon in step with the text, and
 * onTouchEvent treats the right-hand strip as the button.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.elrilix.whitelabel.R

class ClearableAutoEditText : AppCompatEditText {
    private val clearDrawable =
        ContextCompat.getDrawable(context, R.drawable.ic_clear_gray_24dp)!!

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Example: width 400, paddingRight 16 and a 48px icon make the strip run from x 336 to
        // 400, over the full height.
        val x = width - paddingRight - clearDrawable.intrinsicWidth
        if (event.x >= x && event.x <= width && event.y >= 0.0 && event.y <= bottom - top) {
            if (event.action == MotionEvent.ACTION_UP) {
                setText("")
            }
            // Down and move events in the strip are consumed as well, so the text clears only on
            // release and the editor never sees the tap.
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        setClearIconVisible(!TextUtils.isEmpty(text))
    }

    private fun setClearIconVisible(visible: Boolean) {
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
}
