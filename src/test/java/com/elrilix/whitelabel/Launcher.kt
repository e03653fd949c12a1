package com.elrilix.whitelabel

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.elrilix.backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.BindException
import java.net.URI

/**
 * README's start command: plays the host's part only. It starts the backend replacement on
 * host_base_url's port with its bundled data, launches MainActivity (and App, through the
 * manifest) under Robolectric, and prints what the first screen shows.
 *
 *     mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    /**
     * Written as a test method, so it runs under RobolectricTestRunner with the app's manifest and
     * resources.
     */
    @Test
    fun start() {
        val port = URI(RuntimeEnvironment.getApplication().getString(R.string.host_base_url)).port
        val server = try {
            BackendServer.start(BackendServer.defaultData(), port)
        } catch (e: BindException) {
            println("Port $port (host_base_url) is busy: stop what listens there and start again.")
            // Rethrown after the hint, so the run still fails.
            throw e
        }
        // finally stops the server even when waitFor times out after 30 s.
        try {
            println("Backend replacement listening on ${server.baseUrl()}")
            val activity = startApp()
            // A root controller is checked first, because top would throw on an empty back stack.
            waitFor("the first screen") { activity.router.hasRootController() && activity.top.view != null }
            println("First screen: ${activity.top.javaClass.simpleName}")
            show(activity.top.view!!, "  ")
        } finally {
            server.stop()
        }
    }

    private fun show(view: View, indent: String) {
        // A hidden view and its whole subtree print nothing.
        if (view.visibility != View.VISIBLE) return
        // getResourceEntryName needs a real id, so views without one print no name.
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else null
        // EditText is matched before TextView because it is one. A visible field prints even when
        // empty.
        when (view) {
            is EditText -> println("$indent[field ${id ?: ""}] ${view.hint ?: ""}: \"${view.text}\"")
            is TextView -> if (view.text.isNotEmpty()) println("$indent${view.javaClass.simpleName}${id?.let { " $it" } ?: ""}: ${view.text}")
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it), indent) }
        }
    }
}
