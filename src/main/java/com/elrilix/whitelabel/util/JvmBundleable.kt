package com.elrilix.whitelabel.util

/**
 * Something that can write its state into a JvmBundle, so it can be stored in one.
 */
interface JvmBundleable {
    /**
     * The returned JvmBundle is what gets stored for this object.
     */
    fun toBundle(): JvmBundle
}
