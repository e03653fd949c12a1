package com.elrilix.whitelabel.synchelper.db.parent

import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.util.UseCase
import rx.Observable

abstract class BaseLoadParentsUseCase : UseCase<List<Synchronization>, Observable<List<Synchronization>>> {
    /**
     * Collects ownerIds of items owned by an ownerType entry, minus local ids of items that are
     * themselves of that type; removeAll drops every equal value, and nulls are dropped last, so
     * the result may hold duplicates but no nulls.
     */
    fun getLocalOwnerIds(items: List<Synchronization>, ownerType: SynchronizationType): List<Long> {
        return items.filter{ it.ownerType == ownerType }.map{ it.ownerId }.toMutableList()
                .apply { removeAll(items.filter{ it.type == ownerType }.map { it.localId }) }
                .filterNotNull().toList()
    }
    /**
     * Same as the local version but pairs exOwnerId with externalId; with no owners of the given
     * type the result is empty.
     */
    fun getExternalOwnerIds(items: List<Synchronization>, ownerType: SynchronizationType): List<Long> {
        return items.filter{ it.ownerType == ownerType }.map{ it.exOwnerId }.toMutableList()
                .apply { removeAll(items.filter{ it.type == ownerType }.map { it.externalId }) }
                .filterNotNull().toList()
    }
}
