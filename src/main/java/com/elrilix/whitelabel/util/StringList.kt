/*
 * A String-typed ArrayList built either as a copy of a given collection or empty with an initial
 * capacity; each overridden member only delegates to ArrayList.
 */
package com.elrilix.whitelabel.util

class StringList : ArrayList<String> {

    constructor(collection: Collection<String>) : super(collection)

    constructor(capacity: Int) : super(capacity)

    override val size: Int
        get() = super.size

    override fun contains(element: String): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: String): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: String): Int {
        return super.lastIndexOf(element)
    }

    /**
     * Removes by position and shifts later elements left, unlike remove(element), which drops only
     * the first equal entry.
     */
    override fun removeAt(i: Int): String {
        return super.removeAt(i)
    }

    override fun remove(element: String): Boolean {
        return super.remove(element)
    }



}
