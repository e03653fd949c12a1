/*
 * Collects small helpers for views, the soft keyboard, numbers, lists and strings. The visible
 * property maps a Boolean onto the view's visibility and backs the Action1 and Java-named
 * variants. The Variable.bindTo overloads hand the Variable's observable to matching bindTo
 * overloads. The keyboard helpers get the InputMethodManager from the view's context. Tablet
 * detection decides which input type a numeric EditText gets.
 */
package com.elrilix.whitelabel.extensions

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.rxlifecycle.RxController
import com.bluelinelabs.conductor.rxlifecycle.RxRestoreViewOnCreateController
import com.elrilix.whitelabel.util.Variable
import java.net.URLEncoder
import rx.Subscription
import rx.functions.Action1

/**
 * Reads true only for VISIBLE, so INVISIBLE also reads false. Setting false always uses GONE,
 * never INVISIBLE.
 */
var View.visible: Boolean
    get() = this.visibility == View.VISIBLE
    set(value) {
        this.visibility = if (value) View.VISIBLE else View.GONE
    }

fun View.visible() = Action1<Boolean> { this.visible = it }

/**
 * The property already compiles to setVisible and getVisible with these JVM signatures. The
 * JvmName avoids that clash.
 */
@JvmName("setVisibleTo")
fun View.setVisible(value: Boolean) { visible = value }

@JvmName("isVisibleNow")
fun View.getVisible(): Boolean = visible

/**
 * Multiplies by the display density and truncates, so 10 at density 2.75 gives 27.5 and then 27.
 */
fun Int.toDp(res: Resources): Int {
    return (this * res.displayMetrics.density).toInt()
}

fun <T> Variable<T>.bindTo(action: Action1<in T>): Subscription {
    return asObservable().bindTo(action)
}

fun <T> Variable<T>.bindTo(controller: RxController, action: Action1<in T>): Subscription {
    return asObservable().bindTo(controller, action)
}

fun <T> Variable<T>.bindTo(controller: RxRestoreViewOnCreateController, action: Action1<in T>): Subscription {
    return asObservable().bindTo(controller, action)
}

fun View.showKeyboard() {
    val managerVal = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // This toggles, so calling it while the keyboard is shown can hide it.
    managerVal.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

@JvmName("showKeyboardFor")
fun showKeyboard(view: View) = view.showKeyboard()

fun View.hideKeyboard(): Boolean {
    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    return inputManager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Hides the keyboard from the controller's view; without a view there is nothing to hide.
 */
fun Controller.hideKeyboard(): Boolean = view?.hideKeyboard() ?: false

/**
 * Uses the token of the application window the view belongs to rather than the view's own window
 * token.
 */
fun View.hideKeyboardWithAppWindowToken(): Boolean {
    val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    return inputManager.hideSoftInputFromWindow(this.applicationWindowToken, 0)
}

@JvmName("hideKeyboardWithAppWindowTokenOf")
fun hideKeyboardWithAppWindowToken(view: View): Boolean = view.hideKeyboardWithAppWindowToken()

/**
 * 3.14159.format(2) gives "3.14". Because the default locale is used, the decimal separator may be
 * a comma.
 */
fun Double.format(digits: Int) = java.lang.String.format("%." + digits + "f", this)

/**
 * Equal only with the same size and equal elements in the same order.
 */
fun <K, T: Comparable<K>> List<T>.listEquals(other: List<T>): Boolean {
    if (this.size != other.size) return false

    for (i in 0 until this.size) {
        if (this[i] != other[i]) return false
    }

    return true
}

/**
 * True for the large and xlarge screen size buckets.
 */
private fun isTablet(editText: EditText): Boolean {
    return editText.context.resources.configuration.screenLayout and
            Configuration.SCREENLAYOUT_SIZE_MASK >=
            Configuration.SCREENLAYOUT_SIZE_LARGE
}

/**
 * Measures the physical diagonal. A 1080x1920 screen at 420 dpi is about 2.57 by 4.57 inches, or
 * 5.24 inches diagonally, so it is not a tablet.
 */
private fun isTabletForDiagonal(editText: EditText): Boolean {
    val metrics = editText.context.resources.displayMetrics
    val widthInches = metrics.widthPixels / metrics.xdpi.toDouble()
    val heightInches = metrics.heightPixels / metrics.ydpi.toDouble()
    val diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches)
    return diagonalInches >= 6.5
}

/**
 * @return true if the device was detected as a tablet and the field was given a phone-style
 * input type, false otherwise.
 */
fun EditText.makeNumericTypeForTabletIfNeeded(): Boolean {
    // Tablets get the phone keypad. Other devices get decimal number input, and the listener
    // limits characters to digits, dot, comma, minus and space.
    if (isTabletForDiagonal(this) || isTablet(this)) {
        this.inputType = InputType.TYPE_CLASS_PHONE
        return true
    } else {
        this.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        this.keyListener = DigitsKeyListener.getInstance("0123456789.,- ")
    }
    return false
}

/**
 * Ignores order and repeats, so [a, a, b] and [b, a] count as the same.
 */
fun <T> isListsContentSame(list1: List<T>, list2: List<T>): Boolean {
    return list1.containsAll(list2) && list2.containsAll(list1)
}

fun String.encodeUTF8(): String {
    // Uses form encoding, where a space becomes '+'.
    return URLEncoder.encode(this, "UTF-8")
}

fun Any.log(string: String) {
}

fun Any.log(throwable: Throwable) {
}
