package com.elrilix.whitelabel.util

/**
 * ArrayList of Long, built either from a copied collection or with an initial capacity.
 */
class LongList : ArrayList<Long> {
    constructor(collection: Collection<Long>) : super(collection)

    constructor(capacity: Int) : super(capacity)

    /** Returns true if this list contains the specified element  */
    override fun contains(element: Long): Boolean {
        return super.contains(element)
    }

    /** Returns the number of elements in the collection  */
    override val size: Int
        get() = super.size

    /**
     * Returns the index in this list of the first occurrence of the specified
     * element, or -1 if this list does not contain this element.
     */
    override fun indexOf(element: Long): Int {
        return super.indexOf(element)
    }

    /**
     * Returns the index in this list of the last occurrence of the specified
     * element, or -1 if this list does not contain this element.
     */
    override fun lastIndexOf(element: Long): Int {
        return super.lastIndexOf(element)
    }

    /** Removes the first occurrence of the specified element, if present.  */
    override fun remove(element: Long): Boolean {
        return super.remove(element)
    }

    /** Removes the element at the given index from the list.  */
    override fun removeAt(index: Int): Long {
        return super.removeAt(index)
    }
}
