/*
 * Replacement for Kotterknife's `butterknife.bindView` / `bindOptionalView` (Jake Wharton's Kotlin view
 * binding), which was never published to a package registry. Written from this app's callers: only the
 * receivers it binds on (custom Views and RecyclerView view holders).
 */
package butterknife

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Binds the child view with [id], looked up in this view on first read and kept from then on. */
fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
    required(id) { view: View -> view.findViewById(id) }

/** Binds the view with [id] inside the holder's item view, looked up on first read and kept from then on. */
fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    required(id) { holder: RecyclerView.ViewHolder -> holder.itemView.findViewById(id) }

/** Like [bindView], but reads null when the item view has no view with [id]. */
fun <V : View> RecyclerView.ViewHolder.bindOptionalView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V?> =
    optional { holder: RecyclerView.ViewHolder -> holder.itemView.findViewById(id) }

@Suppress("UNCHECKED_CAST")
private fun <T, V : View> required(id: Int, find: (T) -> View?): ReadOnlyProperty<T, V> =
    LazyView { thisRef: T, property ->
        (find(thisRef) ?: throw IllegalStateException(
            "View ID $id for '${property.name}' not found in ${thisRef?.let { it::class.java.simpleName }}.")) as V
    }

/**
 * Unlike Kotterknife, which also gives View a bindOptionalView, this stub offers the optional
 * binding on view holders only.
 */
@Suppress("UNCHECKED_CAST")
private fun <T, V : View> optional(find: (T) -> View?): ReadOnlyProperty<T, V?> =
    LazyView { thisRef: T, _ -> find(thisRef) as V? }

/**
 * Runs [initializer] on the first read and returns that result on every later read (null included), so
 * a holder looks its views up once.
 */
private class LazyView<in T, out V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private var value: Any? = Unset

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value === Unset) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }

    private object Unset
}
