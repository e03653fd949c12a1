/*
 * Holds one record's sync state as a DirtyStateDbModel, identified by its type, its local and
 * external id and its owner. The secondary constructor builds it from a stored model. A model with
 * no dirtyAt counts as already synchronized with the server. The derived flags combine the server
 * flag, hasUnSynchronizedLeafs and dirtyAt. equals and hashCode rely on those flags rather than on
 * the database ids.
 */
package com.elrilix.whitelabel.synchelper.model

import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.util.JsonIgnore

data class Synchronization(
    override var _id: Long?,
    var type: SynchronizationType,
    @Volatile
    override var dirtyAt: Long?,
    var localId: Long?,
    var externalId: Long? = null,
    @JsonIgnore
    var ownerType: SynchronizationType?,
    var ownerId: Long?,
    var exOwnerId: Long? = null,
    var name: String? = null,
    var isDataSynchronizedWithServer: Boolean = false,
    var time: Long = System.currentTimeMillis(),
    override var id: Long? = null): DirtyStateDbModel {

    /**
     * This is not a constructor parameter, so it starts false and copy() does not carry it over;
     * it has to be set separately.
     */
    var hasUnSynchronizedLeafs: Boolean = false

    /**
     * The stored model's _id becomes localId and its id becomes externalId, while this record's
     * own _id and id stay null. For example, a model with dirtyAt = null starts with
     * isDataSynchronizedWithServer = true.
     */
    constructor(dbModel: DirtyStateDbModel,
                type: SynchronizationType,
                ownerType: SynchronizationType?,
                ownerId: Long?,
                exOwnerId: Long? = null,
                name: String? = null,
                time: Long = System.currentTimeMillis()):
            this(null, type, dbModel.dirtyAt, dbModel._id, dbModel.id, ownerType, ownerId, exOwnerId, name, dbModel.dirtyAt == null, time)

    val isDataSynchronized: Boolean
        get() = isDataSynchronizedWithServer && !hasUnSynchronizedLeafs

    /**
     * This is stricter than isDataSynchronized, because dirtyAt must also be null.
     */
    val isSynchronized: Boolean
        get() = isDataSynchronizedWithServer && !hasUnSynchronizedLeafs && dirtyAt == null

    val isDirty: Boolean
        get() = dirtyAt != null

    public fun toShortString(): String {
        return "type=${this.type}, syncServer=${this.isDataSynchronizedWithServer}, unsyncChilds=${this.hasUnSynchronizedLeafs}, " +
                "localId=${this.localId}, externalId=${this.externalId}, ownerType=${this.ownerType}, ownerId=${this.ownerId}, exOwnerId=${this.exOwnerId}, dirtyAt=${this.dirtyAt}, name=${this.name}"
    }

    override fun toString(): String {
        return "Synchronization(_id=${this._id}, id=${this.id}, type=${this.type}, localId=${this.localId}, " +
                "externalId=${this.externalId}, ownerType=${this.ownerType}, ownerId=${this.ownerId}, exOwnerId=${this.exOwnerId}, " +
                "name=${this.name}, isSynchedWithServer=${this.isDataSynchronizedWithServer}, dirtyAt=${this.dirtyAt}, " +
                "time=${this.time}, hasUnsynchedChilds=${this.hasUnSynchronizedLeafs})"
    }

    /**
     * Compares type, local or external id, sync state, dirtiness and name;
     * [_id], [id], [time] and the exact [dirtyAt] value are ignored
     */
    override fun equals(other: Any?): Boolean {
        val otherSync = other as? Synchronization ?: return false

        // An id only matches when the other record's id is non-null. A record whose localId and
        // externalId are both null is therefore never equal to anything, not even itself.
        return otherSync.type == this.type
                && ((otherSync.localId != null && otherSync.localId == this.localId)
                        || (otherSync.externalId != null && otherSync.externalId == this.externalId))
                && (otherSync.isDataSynchronized == this.isDataSynchronized)
                && (otherSync.isDirty == this.isDirty)
                && otherSync.name == this.name
    }

    override fun hashCode(): Int {
        // Hash parts are spaced by powers of ten: synchronized, type 3 gives 100 + 3 plus the
        // name hash. The ids are left out, since equal records may match on either id,
        // and an empty name hashes like a null one.
        return (if (this.isDataSynchronized) 1 else 0) * 100 +
                type.id + (name?.takeIf { it.isNotEmpty() }?.hashCode() ?: 0)
    }
}
