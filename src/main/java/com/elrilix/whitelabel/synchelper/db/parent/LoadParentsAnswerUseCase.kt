/*
 * Loads the answer records that request entries name as owners but that the request does not yet
 * contain, and returns them as sync entries ahead of the original list. The owner ids come from
 * the base class helpers, the query matches rows by either local or external id, and the injected
 * scan helper does the conversion.
 */
package com.elrilix.whitelabel.synchelper.db.parent

import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.util.convertRootTo
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadParentsAnswerUseCase(val db : StorIOSQLite, private val dbScanHelper: DBScanHelper) : BaseLoadParentsUseCase() {
    override fun execute(request: List<Synchronization>): Observable<List<Synchronization>> {
        return getParentAnswer(request).flatMap { Observable.just(it) }
    }
    private fun getParentAnswer (items:List<Synchronization>) : Observable<List<Synchronization>>{
        val ids = getLocalOwnerIds(items, SynchronizationType.ANSWER)
        val exIds = getExternalOwnerIds(items, SynchronizationType.ANSWER)
        // The result holds the loaded parents first, followed by the request items unchanged.
        return db.getOneListAsObservable(Answer::class.java, AnswerTable.idsExternalIdsQuery(ids, exIds)).flatMap {
            it.convertRootTo(dbScanHelper)
            Observable.just(it.convertRootTo(dbScanHelper) + items)
        }
    }
}
