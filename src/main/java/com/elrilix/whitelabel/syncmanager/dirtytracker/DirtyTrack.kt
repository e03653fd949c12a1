/*
 * Holds one table's name, a pending count and a fetch-required flag.
 */
package com.elrilix.whitelabel.syncmanager.dirtytracker

data class DirtyTrack(
        val type: String,
        var count: Int,
        var requireFetch : Boolean = false
)
