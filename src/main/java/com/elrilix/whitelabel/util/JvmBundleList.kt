/*
 * Holds bundles in a list that can be built from bundles or from bundleable objects and turned
 * back into objects through a creator function that the caller supplies.
 */
package com.elrilix.whitelabel.util

class JvmBundleList : ArrayList<JvmBundle> {

    constructor(collection: Collection<JvmBundle>) : super(collection)

    constructor(capacity: Int) : super(capacity)

    // Converts each bundleable item into its bundle form.
    constructor(list: List<JvmBundleable>) : super(list.size) {
        for (bundleable in list) {
            add(bundleable.toBundle())
        }
    }

    fun <T: JvmBundleable> toObjectList(creator: (JvmBundle) -> T): List<T> {
        return this.map { creator(it) }
    }
}
