/*
 * Builds the sync list for one report in two levels. The report's root Synchronization is first
 * expanded with its report fields. Those fields are then expanded with sketches, signatures,
 * images, multi answers and file attachments through inherited steps chained with flatMap. A final
 * step regroups the result by type, keeping sketches and signatures only when some image points to
 * them.
 */
package com.elrilix.whitelabel.synchelper.db.root

import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.FileAttachmentOwnerType
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.SketchOwnerType
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadRootReportUseCase
constructor(private val db: StorIOSQLite,
            private val dbScanHelper: DBScanHelper):
        BaseLoadRootUseCase(db, dbScanHelper){
    override fun getDb(): StorIOSQLite {
        return db
    }

    override fun execute(request: DirtyStateDbModel): Observable<List<Synchronization>> {
        // Throws for a non-Report argument or a null helper result.
        val synchronization:Synchronization = dbScanHelper.getReportWithTitle(request as Report)!!
        var list = listOf(synchronization)
        return loadReportChildItems(list)
    }

    private fun loadReportChildItems(rootList: List<Synchronization>): Observable<List<Synchronization>> {
        // The second level runs on the list emitted here, so the lookups that pass REPORT_FIELD as
        // owner type see the field records added by this step.
        return getChildReportField(rootList)
                .flatMap { list -> this.loadReportFieldChildItems(list)
                }
    }

    private fun loadReportFieldChildItems(rootList: List<Synchronization>): Observable<List<Synchronization>> {
        return getChildSketch(rootList, SynchronizationType.REPORT_FIELD, SketchOwnerType.REPORT_FIELD)
                .flatMap { list -> this.getChildSignature(list, SynchronizationType.REPORT_FIELD, SignatureOwnerType.REPORT_FIELD)}
                .flatMap { list -> this.getChildImage(list, SynchronizationType.REPORT_FIELD, ImageOwnerType.REPORT_FIELD)}
                .flatMap { list -> this.getChildMultiAnswer(list) }
                .flatMap { list -> this.getChildFileAttachment(list, SynchronizationType.REPORT_FIELD, FileAttachmentOwnerType.REPORT_FIELD) }
                .flatMap { list -> val outerList = list.filter { it.type == SynchronizationType.REPORT }
                        .plus(list.filter { it.type == SynchronizationType.REPORT_FIELD })
                        .plus(list
                                .filter { it.type == SynchronizationType.IMAGE }
                                .filter { image ->
                                    image.ownerType == SynchronizationType.SKETCH
                                }
                                .map {
                                    // Collects the ownerId of every image whose ownerType is
                                    // SKETCH, and a sketch is kept only if its localId is in that
                                    // list. For example, one image owned by sketch 5, with
                                    // sketches 5 and 7 present, keeps only sketch 5. Signatures
                                    // are filtered the same way below.
                                    it.ownerId
                                }
                                .let { ownerIds ->
                                    list
                                            .filter { it.type == SynchronizationType.SKETCH && ownerIds.contains(it.localId) }
                                }
                        )
                        .plus(list
                                .filter { it.type == SynchronizationType.IMAGE }
                                .filter { image ->
                                    image.ownerType == SynchronizationType.SIGNATURE }
                                .map { image ->
                                    image.ownerId }
                                .let { ownerIds ->
                                    list
                                            .filter { it.type == SynchronizationType.SIGNATURE && ownerIds.contains(it.localId) }
                                }
                        )
                        .plus(list.filter { it.type == SynchronizationType.IMAGE })
                        .plus(list.filter { it.type == SynchronizationType.MULTI_ANSWER })
                        .plus(list.filter { it.type == SynchronizationType.FILE_ATTACHMENT })
                    // The regrouped list is emitted as a single item.
                    Observable.just(outerList)
                }
    }
}
