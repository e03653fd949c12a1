/*
 * Extends a sync batch with its missing signature and sketch owners, reading both from the
 * database by local or external id. The two lookups run in sequence. The sketch step receives the
 * list that already holds the loaded signatures, so owners named by those signatures are fetched
 * too. Any id already present as a sketch entry is skipped.
 */
package com.elrilix.whitelabel.synchelper.db.parent

import com.elrilix.whitelabel.db.SignatureTable
import com.elrilix.whitelabel.db.SketchTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.util.convertRootTo
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadParentsGeneralUseCase(val db : StorIOSQLite, private val dbScanHelper: DBScanHelper) : BaseLoadParentsUseCase() {
    override fun execute(request: List<Synchronization>): Observable<List<Synchronization>> {
        // The final order is sketch parents, then signature parents, then the request items; the
        // inner flatMap passes the list through unchanged.
        return getParentSignature(request).flatMap {
            getParentSketch(it).flatMap { Observable.just(it) }
        }
    }
    private fun getParentSignature (items:List<Synchronization>) : Observable<List<Synchronization>>{
        val ids = getLocalOwnerIds(items, SynchronizationType.SIGNATURE)
        val exIds = getExternalOwnerIds(items, SynchronizationType.SIGNATURE)
        return db.getOneListAsObservable(Signature::class.java, SignatureTable.idsExternalIdsQuery(ids, exIds)).flatMap {
            it.convertRootTo(dbScanHelper)
            Observable.just(it.convertRootTo(dbScanHelper) + items)
        }
    }

    private fun getParentSketch (items:List<Synchronization>) : Observable<List<Synchronization>>{
        // This runs on the output of getParentSignature, so its owner ids include those of the
        // signature parents that were just added.
        val ids = getLocalOwnerIds(items, SynchronizationType.SKETCH)
        val exIds = getExternalOwnerIds(items, SynchronizationType.SKETCH)
        return db.getOneListAsObservable(Sketch::class.java, SketchTable.idsExternalIdsQuery(ids, exIds)).flatMap {
            it.convertRootTo(dbScanHelper)
            Observable.just(it.convertRootTo(dbScanHelper) + items)
        }
    }

}
