/*
 * Records when one local row was last sent. The record counts as active while it is younger than a
 * timeout, and image rows get a longer timeout than other rows. Equality and ordering rely mainly
 * on the local id.
 */
package com.elrilix.whitelabel.syncmanager.postingtracker

import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.network.NetworkService

data class PostTrack(val type : String,
                     val localId : Long,
                     var lastSyncTime : Long = System.currentTimeMillis()
) : Comparable<PostTrack> {

    companion object {
        /**
         * The result is multiplied by 1000 so it can be compared with the millisecond deltas
         * below.
         */
        private const val WAIT_TIME = NetworkService.WRITE_TIMEOUT_DURATION * NetworkService.TIMEOUT_COEF * 1000
        private const val SHORT_WAIT_TIME = NetworkService.WRITE_SHORT_TIMEOUT_DURATION * NetworkService.TIMEOUT_COEF * 1000
    }

    val isActivePosting : Boolean  get() {
        return when (type) {
            ImageTable.TABLE_NAME -> {
                val delta = System.currentTimeMillis() - lastSyncTime
                delta < WAIT_TIME
            }
            else -> {
                val delta = System.currentTimeMillis() - lastSyncTime
                delta < SHORT_WAIT_TIME
            }
        }
    }

    /**
     * Orders by localId first and then by lastSyncTime, so two tracks for id 5 are ordered by
     * their times.
     */
    override fun compareTo(other: PostTrack): Int {
        return if (localId == other.localId) lastSyncTime.compareTo(other.lastSyncTime) else localId.compareTo(other.localId)
    }

    /**
     * Equality and the hash use only localId, so type and lastSyncTime do not take part in either.
     */
    override fun equals(other: Any?): Boolean  = other is PostTrack && other.localId == localId

    override fun hashCode(): Int =  localId.toInt()
}
