package com.elrilix.whitelabel

import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.elrilix.backend.BackendServer
import com.google.gson.JsonObject
import com.squareup.picasso.PicassoProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.URI
import java.util.concurrent.TimeUnit

/*
 * What the screen tests share: the backend replacement listening where host_base_url points, the
 * program started from MainActivity as the launcher starts it, and waiting for its background work.
 */

/** Runs the backend replacement (stubs/backend) on host_base_url's port for the length of a test. */
class BackendRule(private val data: () -> JsonObject = { BackendServer.defaultData() }) : ExternalResource() {
    lateinit var server: BackendServer

    override fun before() {
        val port = URI(RuntimeEnvironment.getApplication().getString(R.string.host_base_url)).port
        server = BackendServer.start(data(), port)
    }

    override fun after() = server.stop()
}

/** Starts the program as the device does: the manifest's content providers (Robolectric installs none), then MainActivity. */
fun startApp(): MainActivity {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.elrilix.woodframing.com.squareup.picasso")
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper (and its clock) until [condition] holds, while background threads work. */
fun waitFor(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

val MainActivity.top: Controller get() = router.backstack.last().controller()

fun Controller.text(id: Int): String = view!!.findViewById<TextView>(id).text.toString()

fun Controller.type(id: Int, text: String) = view!!.findViewById<EditText>(id).setText(text)

fun Controller.click(id: Int) = check(view!!.findViewById<View>(id).performClick()) { "nothing handled the click" }

/** Fills in the login screen and taps Log in. */
fun MainActivity.logIn(username: String, password: String, agree: Boolean = true) {
    val login = top
    login.type(R.id.etUsername, username)
    login.type(R.id.etPassword, password)
    login.view!!.findViewById<CheckBox>(R.id.cbDisclaimer).isChecked = agree
    login.click(R.id.btnLogin)
}

/** Logs in and waits for the main menu after the first load. */
fun MainActivity.logInToMainMenu(username: String = "cuser", password: String = "field-pass-1") {
    logIn(username, password)
    waitFor("the main menu", 60_000) { top.javaClass.simpleName == "MainMenuController" }
}

/** The message of the dialog shown last among those still showing, or null. */
fun shownDialogMessage(): String? {
    val dialog: Dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } ?: return null
    return dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
}

/** Taps the main menu tile with this title (e.g. "SUPPORT"). */
fun MainActivity.openMenuItem(title: String) {
    val grid = top.view!!.findViewById<RecyclerView>(R.id.recyclerView)
    fun tile() = (0 until grid.childCount).map { grid.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.textView).text == title }
    waitFor("the $title tile") { tile() != null || false.also { grid.scrollBy(0, grid.height / 2) } }
    tile()!!.performClick()
}
