/*
 * Abstract filterable list whose title comes from the constructor; subclasses can override how
 * each item is turned into a string.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.util.JvmBundle

abstract class SearchableListViewModel<DataType> (
        override var title: String,
        bundle: JvmBundle
) : FilterableListViewModel<DataType>(bundle) {

    /**
     * Translate the data to string representation.
     */
    open fun dataToString(data: DataType): String = data.toString()
}
