/*
 * Adds to a batch of synchronization items the report fields and reports that own some of them but
 * are not in the batch yet. execute looks up missing report-field parents first, turns the found
 * rows into items and places them before the originals. The grown list then goes through the same
 * lookup for reports. Each step emits its list through an RxJava Observable built on a StorIO
 * query.
 */
package com.elrilix.whitelabel.synchelper.db.parent

import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.ReportTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.synchelper.util.convertRootTo
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadParentsReportUseCase(val db: StorIOSQLite,
                               private val dbScanHelper: DBScanHelper
): BaseLoadParentsUseCase() {

    /**
     * Report fields run first so that the report lookup also sees the items made from those
     * fields, not only the original request.
     */
    override fun execute(request: List<Synchronization>): Observable<List<Synchronization>> {
        return getParentReportField(request)
                .flatMap { Observable.just(it) }
                .flatMap { req -> getParentReport(req).flatMap {  Observable.just(it)   }}
    }

    // Loads the parent report fields referenced by the items and puts them ahead of the items
    private fun getParentReportField(items: List<Synchronization>): Observable<List<Synchronization>> {
        val type = SynchronizationType.REPORT_FIELD

        // Only parents missing from the batch are queried, because ids of report fields already
        // present are removed. Example: a field with localId 5 and children owned by 5 and 7 leave
        // idList [7].
        val ownerIds = items.filter { it.ownerType == type }
                .map{ it.ownerId }
                .toMutableList()
        ownerIds.removeAll(items.filter { it.type == type }
                    .map { it.localId })

        // Null owner ids are dropped only after the removal step, so the query receives non-null
        // ids alone.
        val idList = ownerIds.filterNotNull()

        // The same filtering runs on external ids, so a parent known only by its external id is
        // still found.
        val exOwnerIds = items.filter { it.ownerType == type }
                .map{ it.exOwnerId }
                .toMutableList()
        exOwnerIds.removeAll(items.filter { it.type == type }
                .map { it.externalId })

        val  exIdList = exOwnerIds.filterNotNull()

        return db.getOneListAsObservable(ReportField::class.java, ReportFieldTable.idsExternalIdsQuery(idList, exIdList))
                .flatMap {
                    it.convertRootTo(dbScanHelper)
                    Observable.just(it.convertRootTo(dbScanHelper) + items)
                }
    }

    // Loads the parent reports referenced by the items and puts them ahead of the items
    private fun getParentReport(items: List<Synchronization>): Observable<List<Synchronization>> {
        val type = SynchronizationType.REPORT

        val ownerIds = items.filter { it.ownerType == type }
                .map{ it.ownerId }
                .toMutableList()
        ownerIds.removeAll(items.filter { it.type == type }
                .map { it.localId })

        val idList = ownerIds.filterNotNull()

        val exOwnerIds = items.filter { it.ownerType == type }
                .map{ it.exOwnerId }
                .toMutableList()
        exOwnerIds.removeAll(items.filter { it.type == type }
                .map { it.externalId })

        val  exIdList = exOwnerIds.filterNotNull()

        return db.getOneListAsObservable(Report::class.java, ReportTable.idsExternalIdsQuery(idList, exIdList))
                .flatMap { Observable.just(it.mapNotNull { dbScanHelper.getReportWithTitle(it) } + items) }

    }
}
