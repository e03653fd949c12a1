/*
 * Holds values of mixed types under string keys in one map, with typed getters that return null,
 * or a given default, when a key is missing or holds another type. Reads use safe casts with no
 * conversion: after put("n", 5), optLong("n") is null because the stored value is an Int. The put
 * methods return the same bundle for chaining, store bundleable objects as their bundle form, and
 * keep classes as name strings that kClass loads back.
 */
package com.elrilix.whitelabel.util

import kotlin.reflect.KClass

open class JvmBundle {

    /**
     * Protected and reassignable, so subclasses can read the backing map or replace it.
     */
    protected var map: MutableMap<String, Any?> = HashMap()

    /**
     * True even when the key was put with a null value; the getters then return null.
     */
    fun has(key: String): Boolean {
        return map.containsKey(key)
    }

    fun optBoolean(key: String): Boolean? {
        return map[key] as? Boolean
    }

    fun booleanOrDefault(key: String, default: Boolean): Boolean {
        return map[key] as? Boolean ?: default
    }

    fun string(key: String): String? {
        return map[key] as? String
    }

    fun string(key: String, default: String): String {
        return map[key] as? String ?: default
    }

    /**
     * Also returns String values, since String is a CharSequence; string(key) returns null for a
     * CharSequence that is not a String.
     */
    fun charSequence(key: String): CharSequence? {
        return map[key] as? CharSequence
    }

    fun optInt(key: String): Int? {
        return map[key] as? Int
    }

    fun int(key: String): Int? = optInt(key)

    fun int_(key: String): Int? = optInt(key)

    fun intOrDefault(key: String, default: Int): Int {
        return map[key] as? Int ?: default
    }

    fun optLong(key: String): Long? {
        return map[key] as? Long
    }

    fun long(key: String): Long? = optLong(key)

    fun long(key: String, default: Long): Long = longOrDefault(key, default)

    fun long_(key: String): Long? = optLong(key)

    fun longOrDefault(key: String, default: Long): Long {
        return map[key] as? Long ?: default
    }

    fun optFloat(key: String): Float? {
        return map[key] as? Float
    }

    fun floatOrDefault(key: String, default: Float): Float {
        return map[key] as? Float ?: default
    }

    fun bundle(key: String): JvmBundle? {
        return map[key] as? JvmBundle
    }

    fun bundleList(key: String): JvmBundleList? {
        return map[key] as? JvmBundleList
    }

    fun stringList(key: String): StringList? {
        return map[key] as? StringList
    }

    fun longList(key: String): LongList? {
        return map[key] as? LongList
    }

    @Suppress("UNCHECKED_CAST")
    fun <T: Any> kClass(key: String): KClass<T>? {
        // Class.forName throws if no class with the stored name can be loaded, and the cast does
        // not check that the class matches T.
        string(key)?.let {
            return Class.forName(it).kotlin as KClass<T>
        }

        return null
    }

    fun put(key: String, value: Boolean?): JvmBundle {
        return this.apply { map[key] = value }
    }

    fun put(key: String, value: String?): JvmBundle {
        return this.apply { map[key] = value }
    }

    fun put(key: String, value: CharSequence?): JvmBundle {
        return this.apply { map[key] = value }
    }

    fun put(key: String, value: Int?): JvmBundle {
        return this.apply { map[key] = value }
    }

    fun put(key: String, value: Long?): JvmBundle {
        return this.apply { map[key] = value }
    }

    fun put(key: String, value: Float?): JvmBundle {
        return this.apply { map[key] = value }
    }

    fun put(key: String, value: JvmBundle?): JvmBundle {
        return this.apply { map[key] = value }
    }

    fun put(key: String, value: JvmBundleable?): JvmBundle {
        // Stores the result of toBundle, so the value reads back through bundle(key) and not as
        // the original object.
        return this.apply { map[key] = value?.toBundle() }
    }

    fun putBundleList(key: String, value: List<JvmBundle>?): JvmBundle {
        return this.apply {
            if (value != null)  {
                map[key] = JvmBundleList(value)
            } else {
                map[key] = null
            }
        }
    }

    fun putStringList(key: String, value: List<String>?): JvmBundle {
        // A null list leaves any existing entry for the key unchanged, whereas putBundleList
        // stores null.
        return this.apply { value?.let { map[key] = StringList(it) } }

    }

    fun putLongList(key: String, value: List<Long>?): JvmBundle {
        return this.apply { value?.let { map[key] = LongList(it) } }

    }

    fun put(key: String, value: KClass<*>?): JvmBundle {
        // The class is stored by binary name so kClass can load it back; for a class with no
        // canonical name, such as an anonymous one, null is stored.
        return this.apply { map[key] = value?.java?.takeIf { it.canonicalName != null }?.name }
    }

    /**
     * Returns the map's live key view, so later puts show up in it.
     */
    fun keySet(): Set<String> {
        return map.keys
    }

    fun get(key: String) = map[key]


}
