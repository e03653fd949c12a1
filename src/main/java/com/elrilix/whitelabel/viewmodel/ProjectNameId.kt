/*
 * Pairs a project's name and id, and prints as only the name.
 */
package com.elrilix.whitelabel.viewmodel

data class ProjectNameId(val name: String, val id: Long) {
    override fun toString(): String {
        return name
    }
}
