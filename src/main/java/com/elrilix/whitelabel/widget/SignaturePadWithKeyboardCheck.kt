package com.elrilix.whitelabel.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.extensions.hideKeyboardWithAppWindowToken
import com.github.gcacace.signaturepad.views.SignaturePad

/**
 * Wrapper over [SignaturePad] class.
 * While the software keyboard is open, a touch on this view only hides the keyboard
 * and is not passed on to [SignaturePad].
 * */
class SignaturePadWithKeyboardCheck(context: Context?, attrs: AttributeSet?) : SignaturePad(context, attrs) {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a MainActivity context can report keyboard state; any other context falls through
        // to normal drawing via the elvis branch.
        return ((context as? MainActivity)?.let {
            if (it.isSoftwareKeyboardActive) {
                hideKeyboardWithAppWindowToken()
                invalidate()
                // Returning false consumes nothing, so this touch and the rest of its gesture
                // never reach the signature stroke logic.
                false
            } else null
        }) ?: super.onTouchEvent(event)
    }
}
