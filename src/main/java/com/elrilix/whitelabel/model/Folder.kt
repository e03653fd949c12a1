/*
 * Pairs a folder id with its name; its text form is only the name.
 */
package com.elrilix.whitelabel.model

data class Folder(
    val id: Long,
    val name: String
) {
    /**
     * The id is left out, so folders sharing a name print identically.
     */
    override fun toString(): String {
        return name
    }
}
