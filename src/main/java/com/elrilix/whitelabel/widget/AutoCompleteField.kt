/*
 * An autocomplete field that controls when its suggestion list opens and how tall it gets.
 * Pressing Back with the popup open, and the Done action, both try to hide the soft keyboard
 * first, and they consume the event only if the keyboard was really hidden. Gaining focus reopens
 * the list once enough text is typed, and a single suggestion equal to the text closes it.
 * showDropDown limits the list height to the visible space below the field.
 */
package com.elrilix.whitelabel.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import com.wdullaer.materialdatetimepicker.Utils

class AutoCompleteField : AutoCompleteTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)


    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing) {
            // The first Back press only hides the keyboard. When no keyboard is hidden, the key
            // falls through to the superclass.
            if (hideKeyboard()) {
                return true
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // Also runs on focus loss; isFocused in showDropDownIfFocused stops the list from opening
        // then.
        showDropDownIfFocused()
    }

    override fun onEditorAction(actionCode: Int) {
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            // The list is closed even when the keyboard can't be hidden, and in that case the
            // superclass also handles the action.
            dismissDropDown()
            if (hideKeyboard())
                return

        }
        super.onEditorAction(actionCode)
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        if (adapter != null) {
            val textChanged = this.text.toString()
            try {
                // Typing "Paris" while "Paris" is the only suggestion closes the list, since
                // nothing else could be picked.
                if (adapter.count == 1) {
                    val firstItem = adapter.getItem(0)?.toString()
                    if (firstItem == textChanged)
                        dismissDropDown()
                }
            } catch (e: Exception) {
                // Adapter errors are printed, and the superclass still handles the change.
                e.printStackTrace()
            }
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
    }

    private fun showDropDownIfFocused() {
        if (enoughToFilter()) {
            if (isFocused && windowVisibility == View.VISIBLE) {
                showDropDown()
            }
        }
    }

    private fun hideKeyboard(): Boolean {
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focus = findFocus()
        if (focus != null) {
            val windowToken = focus.applicationWindowToken
            if (windowToken != null) {
                // Returns false if the keyboard was not shown, so the callers fall through to
                // default handling.
                return inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            }
        }
        return false
    }

    override fun showDropDown() {
        if (adapter != null) {
            val hvisibleFrame = Rect()
            getWindowVisibleDisplayFrame(hvisibleFrame)
            val location = IntArray(2)
            getLocationOnScreen(location)

            // location[1] becomes the screen y of the field's bottom edge.
            location[1] = location[1] + height
            val extraSpaceBelow = hvisibleFrame.bottom - location[1]
            // The height is capped only when the free space is at least the view's minimum height;
            // otherwise the previous dropDownHeight stays.
            if (extraSpaceBelow >= minimumHeight) {
                // Rows are counted as 48dp each: 3 items at 3x density give 432px, which is used
                // if it is below the free space; otherwise the free space is used.
                val dropdownHeight = adapter.count * Utils.dpToPx(48f,resources)
                dropDownHeight = if (dropdownHeight < extraSpaceBelow) dropdownHeight else extraSpaceBelow
            }
        }
        super.showDropDown()

    }


}
