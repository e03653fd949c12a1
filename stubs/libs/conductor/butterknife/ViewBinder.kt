/*
 * Replacement for `conductor.butterknife` (a Kotterknife-style view binder for Conductor controllers),
 * which no package registry serves. Written from this app's callers: ViewBindingController calls
 * `ViewBinder.bind(this, view)` right after inflating, before Conductor hands the view to the controller,
 * and `ViewBinder.unbind(this)` in onDestroyView; the list controllers declare `by bindView(id)`
 * properties.
 */
package conductor.butterknife

import android.util.SparseArray
import android.view.View
import com.bluelinelabs.conductor.Controller
import java.util.WeakHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Keeps, per controller, the view it is bound to and the child views found in it so far. Binding a new
 * view starts over, and unbinding drops the old views, so a controller whose view is destroyed and
 * recreated reads its properties from the new view and keeps no reference to the old one.
 * Used on the main thread, like the views themselves.
 */
object ViewBinder {

    private class Binding(val root: View) {
        val found = SparseArray<View>()
    }

    private val bindings = WeakHashMap<Controller, Binding>()

    @JvmStatic
    fun bind(controller: Controller, view: View) {
        bindings[controller] = Binding(view)
    }

    @JvmStatic
    fun unbind(controller: Controller) {
        bindings.remove(controller)
    }

    internal fun findView(controller: Controller, id: Int, property: KProperty<*>): View {
        val binding = bindings[controller] ?: throw IllegalStateException(
            "'${property.name}' read while ${controller.javaClass.simpleName} has no bound view.")
        return binding.found[id] ?: (binding.root.findViewById<View>(id)?.also { binding.found.put(id, it) }
            ?: throw IllegalStateException(
                "View ID $id for '${property.name}' not found in ${controller.javaClass.simpleName}'s view."))
    }
}

/**
 * Binds the view with [id] inside the view this controller is currently bound to (see [ViewBinder]); the
 * property can be read between `ViewBinder.bind` and `ViewBinder.unbind`.
 */
fun <V : View> Controller.bindView(id: Int): ReadOnlyProperty<Controller, V> = ControllerView(id)

private class ControllerView<out V : View>(private val id: Int) : ReadOnlyProperty<Controller, V> {
    override fun getValue(thisRef: Controller, property: KProperty<*>): V {
        @Suppress("UNCHECKED_CAST")
        return ViewBinder.findView(thisRef, id, property) as V
    }
}
