/*
 * Pairs a folder name with its id and shows only the name when converted to text.
 */
package com.elrilix.whitelabel.viewmodel

data class FolderNameId(val name: String, val id: Long) {
    override fun toString(): String {
        return name
    }
}
