/*
 * Party name, id and selection flag; displays as its name.
 */
package com.elrilix.whitelabel.viewmodel

data class PartyNameId (val name: String, val id: Long, val selected: Boolean) {
    override fun toString(): String {
        return this.name
    }
}
