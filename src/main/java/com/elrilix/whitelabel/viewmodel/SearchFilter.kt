package com.elrilix.whitelabel.viewmodel

/**
 * Tells whether an item matches the search term.
 */
typealias SearchFilter<T> = (T, String) -> Boolean
