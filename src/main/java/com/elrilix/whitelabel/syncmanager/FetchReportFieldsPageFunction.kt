/*
 * Turns a page number into a fetch of report fields, then stores the page and, one step after
 * another, every kind of child object the fields carry: signatures and their images, sketches and
 * their images, photos, files, map snapshots and multi answers. Each step writes one list
 * flattened across the whole page. It then maps the write result back to the same page, so the
 * next step and the final subscriber all see the page emitted by dbWritePage.
 */
package com.elrilix.whitelabel.syncmanager

import android.util.Log
import com.elrilix.whitelabel.db.ReportField2MultiAnswerTable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.model.FileAttachmentOwnerType
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.SketchOwnerType
import kotlin.reflect.KClass
import rx.Observable

/**
 * Implementing the function type lets an instance be called directly with a page number. cls is
 * only handed to onPageLoaded.
 */
internal class FetchReportFieldsPageFunction(private val fetchDataManager: FetchDataManager,
                                             private val newest: ReportField?,
                                             private val cls: KClass<Report>)
    : (Int) -> Observable<PagedList<ReportField>> {

    override fun invoke(page: Int): Observable<PagedList<ReportField>> {
        // Sends newest's updatedAt, or null when no newest report field is given.
        return fetchDataManager.service.getReportFields(page, newest?.updatedAt)
                .flatMap {
                    // onPageLoaded runs after the page has arrived and before dbWritePage; every
                    // later step works on the page that dbWritePage emits.
                    fetchDataManager.onPageLoaded(cls, page)
                    fetchDataManager.dbWritePage(it)
                }
                .flatMap {
                    // apply sets ownerType and ownerId on each signature in place and returns the
                    // same list, linking every signature to its field's _id. The trailing map
                    // discards the write result and re-emits the page.
                    fetchDataManager.db.putListAsObservable(it.results.flatMap { reportField -> reportField.signatures.apply { forEach { it.ownerType = SignatureOwnerType.REPORT_FIELD; it.ownerId = reportField._id } } })
                            .map { _ -> it }
                }
                .flatMap {
                    // Runs only after the signatures step has finished, and skips signatures that
                    // carry no image.
                    fetchDataManager.db.putListAsObservable(it.results.flatMap { reportField ->
                        reportField.signatures
                                .filter { it.image != null }
                                .map {
                                    // The filter above guarantees image is non-null here.
                                    it.image!!
                                            .also {
                                                fetchDataManager.setImageFilenameIfExist(it)
                                            }
                                            .apply {
                                                ownerType = ImageOwnerType.SIGNATURE
                                                // Inside apply the receiver is the image, so it
                                                // still names the signature: the image is owned by
                                                // the signature's _id, not the field's.
                                                ownerId = it._id
                                            }

                                }
                    })
                            .map { _ -> it }
                }
                .flatMap {
                    // Sketches are linked to their field the same way signatures are.
                    fetchDataManager.db.putListAsObservable(it.results.flatMap { reportField ->
                        reportField.sketches
                                .apply { forEach { it.ownerType = SketchOwnerType.REPORT_FIELD; it.ownerId = reportField._id } }
                    })
                            .map { _ -> it }
                }
                .flatMap {
                    fetchDataManager.db.putListAsObservable(it.results.flatMap { reportField ->
                        reportField.sketches
                                .filter { it.image != null }
                                .map {
                                    it.image!!
                                            .also {
                                                fetchDataManager.setImageFilenameIfExist(it)
                                            }
                                            .apply {
                                                ownerType = ImageOwnerType.SKETCH
                                                // As with signature images, it is the sketch here,
                                                // so the image points at the sketch's _id.
                                                ownerId = it._id
                                            }
                                }
                    })
                            .map { _ -> it }
                }
                .flatMap {
                    fetchDataManager.db.putListAsObservable(it.results.flatMap { reportField ->
                        reportField.photos
                                .apply { forEach {
                                    // The filename is set before the owner fields, for every photo
                                    // of every field on the page.
                                    fetchDataManager.setImageFilenameIfExist(it)
                                    it.ownerType = ImageOwnerType.REPORT_FIELD; it.ownerId = reportField._id } }
                    })
                            .map { _ -> it }
                }
                .flatMap {
                    Log.d("CUSTOM-TRACE", "Saving files. ReportField.ids: ${it.results.map { it.id }}")
                    fetchDataManager.db.putListAsObservable(it.results.flatMap { reportField ->
                        reportField.files
                                .apply { forEach { it.ownerType = FileAttachmentOwnerType.REPORT_FIELD; it.ownerId = reportField._id } }
                    })
                            .map { _ -> it }
                }
                .flatMap {
                    // listOfNotNull turns a missing mapSnapshot into an empty list and a present
                    // one into a single item, so fields without a snapshot write nothing.
                    fetchDataManager.db.putListAsObservable(it.results.flatMap { reportField ->
                        listOfNotNull(reportField.mapSnapshot)
                                .apply {
                                    forEach {
                                        fetchDataManager.setImageFilenameIfExist(it)
                                        it.ownerType = ImageOwnerType.MAP_SNAPSHOT
                                        it.ownerId = reportField._id
                                    }
                                }
                    })
                            .map { _ -> it }
                }
                .flatMap {
                    // Fields with a null id are left out of the lookup of stored answers.
                    val reportFieldIds = it.results.filter { it.id != null }.map { it.id!! }
                    // The stored answers are read synchronously, on the thread running this step,
                    // before any answer from this page is written.
                    val savedAnswers = fetchDataManager.db.getListBlocking(ReportField2MultiAnswer::class.java,
                            ReportField2MultiAnswerTable.reportFieldQuery(listOf(), reportFieldIds))
                    // Fields whose multiAnswers is null are skipped; an empty list adds nothing
                    // either.
                    fetchDataManager.db.putListAsObservable(it.results.filter { it.multiAnswers != null }
                            .flatMap {
                                val r = it
                                it.multiAnswers!!
                                        .apply {
                                            forEach { answer ->
                                                // Reuse the local row id of an already stored answer for the same field
                                                savedAnswers.firstOrNull { it.reportFieldId == r.id && it.multiAnswerId == answer.multiAnswerId }
                                                        ?.let { saved ->
                                                            answer._id = saved._id
                                                        }
                                                // Each answer is tied to its field twice, by the
                                                // field's _id and by its id; for a field whose id is
                                                // null, reportFieldId becomes null.
                                                answer.localReportFieldId = r._id
                                                answer.reportFieldId = r.id
                                            }
                                        }
                            })
                            .map { _ -> it }
                }
    }
}
