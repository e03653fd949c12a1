/*
 * Links Synchronization records into a tree; addChild lazily creates the child list, appends the
 * child and sets the child's parent.
 */
package com.elrilix.whitelabel.synchelper.model

data class SyncGraph(var data: Synchronization) {
    var parent: SyncGraph? = null
    var childs: MutableList<SyncGraph>? = null

    fun addChild(child: SyncGraph) {
        if (childs == null) {
            childs = arrayListOf()
        }

        childs!!.add(child)
        child.parent = this
    }
}
