/*
 * Converts between the project's JvmBundle and Android's Bundle, recursing into nested bundles in
 * both directions. Bundle lists, string lists and long lists are written under keys tagged with a
 * type prefix. toJvmBundle recognises the prefix, strips it and rebuilds the typed list, so a
 * round trip restores the original keys. toViewModel builds a ViewModel by reflection from a class
 * the bundle yields. Any value type not handled in a conversion raises a RuntimeException naming
 * the key.
 */
package com.elrilix.whitelabel.extensions

import android.os.Bundle
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.JvmBundleList
import com.elrilix.whitelabel.util.LongList
import com.elrilix.whitelabel.util.StringList
import com.elrilix.whitelabel.viewmodel.ViewModel
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.javaType

/**
 * Any Android Bundle key starting with one of these prefixes is read back as a list by
 * toJvmBundle.
 */
private const val bundleListPrefix: String = "jvmBundleList_"
private const val longListPrefix: String = "longBundleList_"
private const val stringListPrefix: String = "stringBundleList_"

/**
 * Converts a [JvmBundle] to an Android [Bundle]
 */
fun JvmBundle.toAndroidBundle(): Bundle {
    val bundle = Bundle()

    this.keySet().forEach {
        // Null values are skipped, so such keys are absent from the Android Bundle.
        val value = get(it) ?: return@forEach
        // String is tested before CharSequence, so plain strings go through putString. Only other
        // CharSequence types reach putCharSequence.
        when (value) {
            is Boolean -> bundle.putBoolean(it, value)
            is Int -> bundle.putInt(it, value)
            is Long -> bundle.putLong(it, value)
            is Float -> bundle.putFloat(it, value)
            is String -> bundle.putString(it, value)
            is CharSequence -> bundle.putCharSequence(it, value)
            is JvmBundle -> bundle.putBundle(it, value.toAndroidBundle())
            is JvmBundleList -> {
                val list = value.map { it.toAndroidBundle() }
                // A key "photos" is stored as "jvmBundleList_photos", with each element converted
                // recursively.
                bundle.putParcelableArrayList(bundleListPrefix + it, ArrayList(list))
            }
            is StringList -> bundle.putStringArrayList(stringListPrefix + it, ArrayList(value))
            is LongList -> bundle.putLongArray(longListPrefix + it, value.toLongArray())
            else -> throw RuntimeException("Invalid type for key $it. Value = $value")
        }
    }

    return bundle
}

/**
 * Converts a [JvmBundle] to a [ViewModel]
 * @throws [RuntimeException] if bundle was originally parsed as a different type.
 */
@Suppress("UNCHECKED_CAST")
fun <T: ViewModel> JvmBundle.toViewModel(): T {
    // If kClass yields null, the chain ends in the exception below.
    val kClass = this.kClass<T>("ViewModel.class")

    return kClass?.let { it ->
        (it.constructors.filter { it.parameters.size == 1 && it.parameters.first().type.javaType == JvmBundle::class.java } as List<KFunction<T>>).firstOrNull()?.let {
            it.call(this)
        }
    } ?: throw RuntimeException("JvmBundle could not be converted to a ViewModel")
}

/**
 * Converts an Android [Bundle] to a [JvmBundle]
 */
fun Bundle.toJvmBundle(): JvmBundle {
    val bundle = JvmBundle()
    keySet().forEach keys@ {
        // Special case of bundle list
        if (it.startsWith(bundleListPrefix)) {
            // A prefixed key without a list value fails here with a NullPointerException.
            val array = getParcelableArrayList<Bundle>(it)!!
            val list = JvmBundleList(array.size)
            array.forEach { list.add(it.toJvmBundle()) }
            // substringAfter removes the tag, so "jvmBundleList_photos" becomes "photos" again.
            bundle.putBundleList(it.substringAfter(bundleListPrefix), list)
            return@keys
        }

        // Special case of string list
        if (it.startsWith(stringListPrefix)) {
            bundle.putStringList(
                it.substringAfter(stringListPrefix),
                StringList(getStringArrayList(it)!!)
            )
            return@keys
        }

        // Special case of long list
        if (it.startsWith(longListPrefix)) {
            bundle.putLongList(
                it.substringAfter(longListPrefix),
                LongList(getLongArray(it)!!.asList())
            )
            return@keys
        }

        // Normal case
        when (val value = get(it)) {
            is Boolean -> bundle.put(it, value)
            is Int -> bundle.put(it, value)
            is Long -> bundle.put(it, value)
            is Float -> bundle.put(it, value)
            is String -> bundle.put(it, value)
            is CharSequence -> bundle.put(it, value)
            is Bundle -> bundle.put(it, value.toJvmBundle())

            else -> throw RuntimeException("Invalid type for key $it. Value = $value")
        }
    }

    return bundle
}
