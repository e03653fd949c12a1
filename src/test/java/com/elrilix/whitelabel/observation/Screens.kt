package com.elrilix.whitelabel.observation

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.elrilix.whitelabel.*

/*
 * Screen steps the observation, open-issue, batch and analytics tests share.
 */

fun Controller.firstCard(): View {
    // The tree is searched again after the wait because a card may appear later. Only a card that
    // is shown counts.
    waitFor("a question card") { view!!.descendants().any { it.id == R.id.card && it.isShown } }
    return view!!.descendants().first { it.id == R.id.card && it.isShown }
}

fun View.lastRowEdit(container: Int): EditText {
    // The newest row is appended at the end, so the last editText in the container is the one just
    // added.
    waitFor("a new row") { (findViewById<ViewGroup>(container).descendants().lastOrNull { it.id == R.id.editText } as? EditText)?.isShown == true }
    return findViewById<ViewGroup>(container).descendants().last { it.id == R.id.editText } as EditText
}

/** Logs in (as cuser by default) and reads through the news of the day to the main menu. */
fun MainActivity.toMainMenu(username: String = "cuser", password: String = "field-pass-1") {
    logIn(username, password)
    waitFor("the main menu", 60_000) {
        // The news screen is closed through its done item, but only once its view exists. This is
        // retried on every poll until the main menu is on top.
        if (top.javaClass.simpleName == "NewsController" && top.view != null) top.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.done))
        top.javaClass.simpleName == "MainMenuController"
    }
}

/**
 * The walk is depth-first and includes the view itself before its children.
 */
fun View.descendants(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).descendants() } } ?: emptySequence())

fun Controller.texts(): List<String> = view!!.descendants().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()

fun Controller.findText(text: String): View? = view!!.descendants().firstOrNull { it is TextView && it.isShown && it.text.toString() == text }

/** Taps the shown text [text], as the nearest view that handles clicks. */
fun Controller.clickText(text: String) {
    waitFor("\"$text\" on ${javaClass.simpleName}", 10_000) { findText(text) != null }
    var v: View? = findText(text)
    // Text views often have no listener of their own, so the walk climbs the parents to the
    // nearest view that has one. check() fails if no ancestor handled the click.
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    check(v!!.performClick())
}
