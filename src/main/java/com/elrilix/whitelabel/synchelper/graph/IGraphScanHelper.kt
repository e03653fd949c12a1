package com.elrilix.whitelabel.synchelper.graph

import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.util.Variable

import rx.Observable

/**
 * In-memory graph of the items waiting for synchronization, linked to their owners; the roots
 * among them are published for the screens.
 */
interface IGraphScanHelper {

    fun stop()

    fun remove(item: Synchronization)

    fun addAll(inputs: List<Synchronization>)

    /**
     * Takes null, as getGrandParent does.
     */
    fun add(item: Synchronization?)

    fun logData(key: String)

    fun getGrandParent(item: Synchronization?): Synchronization?

    fun collapseRootItemWithChilds(item: Synchronization)

    fun getRootGraphAsObservable(): Observable<List<Synchronization>>

    fun getGraph(): Variable<List<Synchronization>>

    /**
     * A snapshot of the roots; getRootGraphAsObservable emits the roots as they change.
     */
    fun getRootGraph(): List<Synchronization>
}
