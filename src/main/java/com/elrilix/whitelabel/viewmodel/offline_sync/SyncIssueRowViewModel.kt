/*
 * Wraps one `Synchronization` as a row of the sync list, with its title, type, formatted date and
 * sync flag. Two rows are treated as the same item when their types match and either id matches,
 * and the view model's list merge relies on this.
 */
package com.elrilix.whitelabel.viewmodel.offline_sync

import com.elrilix.whitelabel.model.DateTimeOfflineSyncItem
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType

data class SyncIssueRowViewModel(
        val syncItem: Synchronization
) {

    override fun toString(): String {
        return "SyncIssueRowViewModel(syncItem=$syncItem)"
    }

    override fun equals(other: Any?): Boolean {
        return if (other is SyncIssueRowViewModel) {
            // Same type with local id 5 on both rows means equal, even if external ids differ.
            // Null local ids with external id 9 on both also match. If both ids are null, the row
            // is not equal even to itself.
            type == other.type && (syncItem.localId != null && syncItem.localId == other.syncItem.localId
                    || syncItem.externalId != null && syncItem.externalId == other.syncItem.externalId)
        } else {
            false
        }
    }

    /**
     * The hash uses only the type, since equal rows may match on either id.
     */
    override fun hashCode(): Int {
        return type.hashCode()
    }

    var title : String? = syncItem.name
    val type = syncItem.type
    val formattedDate: String = DateTimeOfflineSyncItem.dateFormat.format(syncItem.time)
    val time = syncItem.time
    /**
     * Starts from the item's flag and is mutable, so the list merge can mark a dropped row as
     * synchronized.
     */
    var syncStatus = syncItem.isSynchronized
}
