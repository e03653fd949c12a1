package com.elrilix.whitelabel.extensions

/**
 * Receives the position of the option the user picked in a selection dialog.
 */
interface OnItemSelected {
    fun onSelect(position: Int)
}
