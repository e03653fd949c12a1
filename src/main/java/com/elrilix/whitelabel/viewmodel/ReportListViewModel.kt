/*
 * Shows a searchable, paged list of one project's non-temporary reports, each paired with its
 * form, a title, a has-files flag and a synchronized flag. On activation it asks the sync manager
 * to fetch projects, forms and reports, then loadData starts two RxJava streams in a fresh
 * CompositeSubscription: one pages reports out of the database and one watches the root sync graph
 * for unsynchronized reports. Each page goes through transformReports, transformForms and
 * loadReportTitles, and then updateReportsTitle merges it into unfilteredListData on a coroutine
 * scope. A full page triggers a request for the next one. Deactivation closes the subscriptions
 * and cancels the scope's running coroutines.
 */
package com.elrilix.whitelabel.viewmodel

import android.util.Log
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.FileAttachmentTable
import com.elrilix.whitelabel.db.FormTable
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.ReportTable
import com.elrilix.whitelabel.domain.report_list.ReportCopyUseCase
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.FileAttachmentOwnerType
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.CombinePair
import com.elrilix.whitelabel.util.JvmBundle
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class ReportListViewModel(bundle: JvmBundle) :
    SearchableListViewModel<ReportFormPair>("Reports", bundle) {

    @Inject
    lateinit var db: StorIOSQLite

    @Inject
    lateinit var syncManager: SyncManager

    @Inject
    lateinit var dbMetadata: DbMetadataHelper

    @Inject
    lateinit var analytics: Analytics

    /**
     * Built through create, which puts the id into the bundle; if KEY_PROJECT_ID is missing, the
     * !! throws a NullPointerException during construction.
     */
    val externalProjectId: Long = bundle.long_(KEY_PROJECT_ID)!!

    /**
     * The match is a case-insensitive substring test on the pair's name, so the search "insp"
     * matches a report named "Site Inspection".
     */
    override val searchFilter: (ReportFormPair, String) -> Boolean = { it, search ->
        it.name.contains(
            search,
            ignoreCase = true
        )
    }

    override val searchPlaceholder: String = "Search Reports"

    init {
        // This fills the four lateinit fields, and every method below reads them, so reading one
        // before this call would throw UninitializedPropertyAccessException.
        DaggerService.appComponent.inject(this)
    }

    override fun dataToString(data: ReportFormPair): String = data.name

    companion object {
        const val KEY_TAG = "ReportListViewModel"

        /**
         * Namespaced by the tag, giving "ReportListViewModel.projectId".
         */
        const val KEY_PROJECT_ID = "${KEY_TAG}.projectId"

        /**
         * This is both the page size and the test for paging: only a page that returns exactly
         * this many rows makes loadReportTitles request the next page.
         */
        const val INITIAL_LOAD_COUNT = 50

        fun create(
            externalProjectId: Long
        ): ReportListViewModel {
            return ReportListViewModel(
                JvmBundle()
                    .put(KEY_PROJECT_ID, externalProjectId)
            )
        }
    }

    override fun onActivated() {
        super.onActivated()

        syncManager.fetchProjects()
        syncManager.fetchFormsAndReports()

        loadData()
    }

    /**
     * Load/reload RXJava subscription observing Synchronization objects
     */
    private fun loadData() {
        // Each activation replaces the field with a new container, and every stream started below
        // is added to it.
        compositeSubscription = CompositeSubscription()

        getReports()

        // Only REPORT entries that are still unsynchronized get through. onBackpressureDrop
        // discards graph updates the subscriber cannot take yet, and takeUntil ends the stream
        // when the instance is destroyed.
        compositeSubscription.add(syncManager.syncHelper.rootSyncGraph
            .onBackpressureDrop()
            .takeUntil(instanceDestroyedSubject)
            .subscribeOn(Schedulers.io())
            .filter { it != null }
            .map {
                it.filter { !it.isSynchronized && it.type == SynchronizationType.REPORT }
            }
            .subscribe { syncList -> updateSynchronizedReports(syncList) })
    }

    /**
     * Loads a page of reports from the local database
     */
    private fun getReports(offset: Int = 0) {
        // rootGraph is read once per page here, so a page's synchronized flags reflect the graph
        // at request time; later changes arrive through updateSynchronizedReports.
        getReportItems(
            getReportsObservable(offset),
            syncManager.syncHelper.rootGraph,
            offset
        )
    }

    /**
     * Prepare report objects to show in adapter
     */
    private fun getReportItems(
        listAsObservable: Observable<List<Report>>,
        syncItems: List<Synchronization>,
        offset: Int
    ) {
        compositeSubscription.add(
            listAsObservable.subscribeOn(Schedulers.io())
                .takeUntil(instanceDestroyedSubject)
                .flatMap { page ->
                    // transformForms drops reports whose form is not stored, so the page's own size
                    // is kept to decide whether another page follows.
                    transformReports(page, syncItems).map { it to page.size }
                }.onError {
                    // The error is only printed here.
                    it.printStackTrace()
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe { (reports, pageSize) ->
                    if (reports != null) {
                        log(reports)
                        // The page's raw row count travels with the filtered pairs, because only
                        // the raw count can tell whether another page exists.
                        loadReportTitles(reports, offset, pageSize)
                    }
                })
    }

    private fun transformReportFieldsWithFileIds(reportFields: List<ReportField>, reports: List<ReportFormPair>): List<Unit> {
        // For each pair this collects the _ids of fields that belong to its report, matched by
        // local or external id, with null _ids turned into -1. It sets hasFiles when the
        // attachment query returns a row. getBlocking runs one query per report on the calling
        // thread, which is the io scheduler in loadReportTitles.
        return reports.map { reportFormPair ->
            val fieldIds = reportFields.filter {
                it.reportId == reportFormPair.report._id || (reportFormPair.report.id != null && it.externalReportId == reportFormPair.report.id)
            }.map { it._id ?: -1L }.distinct()
            reportFormPair.hasFiles =
                    getBlocking(db, FileAttachment::class.java, FileAttachmentTable.ownersQueryWithLimit(fieldIds, FileAttachmentOwnerType.REPORT_FIELD)) != null
        }
    }

    private fun loadReportTitles(reports: List<ReportFormPair>, offset: Int, pageSize: Int) {
        if (reports == null) return

        // combineLatest emits only after both field queries have emitted once, and it runs both
        // maps again whenever either query emits.
        compositeSubscription.add(
            Observable.combineLatest(
                getReportFieldsObservable(reports),
                getReportFieldsWithFileIdsObservable(reports),
                CombinePair()
            )
                .subscribeOn(Schedulers.io())
                .map {
                    // This mutates the pairs in place and passes the combined value on unchanged,
                    // so the next map still has the title fields.
                    transformReportFieldsWithFileIds(it.second, reports)
                    it
                }
                .map { transformReportFields(it.first, reports) }
                .onError {
                    it.printStackTrace()
                }
                .subscribe {
                    updateReportsTitle(reports)

                    //load more items if needed for filters
                    if (pageSize == INITIAL_LOAD_COUNT) {
                        // The offset is a page index. For example, page 0 returning 50 rows
                        // queries page 1, starting at row 50. A last page of exactly 50 rows
                        // causes one more query, and that query's page size of 0 stops the chain.
                        getReports(offset + 1)
                    }
                }
        )
    }

    private fun updateReportsTitle(reports: List<ReportFormPair>) {
        scope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher, launched from a scope that cancelChildren in
            // onDeactivated can cancel.
            val oldList = unfilteredListData.value
            // New pages are merged into the list already shown: newest createdAt first, and
            // distinctBy keeps the first copy of each reportId, the one just loaded, so a report
            // loaded twice shows only once and up to date.
            val newList = (reports + oldList)
                .sortedByDescending { it.report.createdAt.time }
                .distinctBy { it.reportId }

            unfilteredListData.value = newList
        }
    }

    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    private fun getReportFieldsObservable(reports: List<ReportFormPair>): Observable<List<ReportField>> {
        // Pairs whose form has no title field id add nothing. The query returns every field
        // matching any of the local or external report ids and any of these field ids, and
        // transformReportFields then chooses a field for each report.
        val reportTitlesIds = reports.mapNotNull { it.formReportTitleId }.distinct()
        val localIds = reports.map { it.reportId }.distinct()
        val externalIds = reports.map { it.externalReportId }.distinct()
        return getListAsObservable(
            db,
            ReportField::class.java,
            ReportFieldTable.reportFieldQueryWithReportIdsAndFieldId(localIds, externalIds, reportTitlesIds)
        )
    }

    private fun getReportFieldsWithFileIdsObservable(reports: List<ReportFormPair>): Observable<List<ReportField>> {
        // This is the union of every pair's file field ids, so the query may return fields that
        // are file fields only for another report's form.
        val reportFileFieldIds = reports.filter { it.formReportFileIds.isNotEmpty() }
            .flatMap { it.formReportFileIds.distinct() }.distinct()
        val localIds = reports.map { it.reportId }.distinct()
        val externalIds = reports.map { it.externalReportId }.distinct()
        return getListAsObservable(
            db,
            ReportField::class.java,
            ReportFieldTable.reportFieldQueryWithReportIdsAndFieldId(localIds, externalIds, reportFileFieldIds)
        )
    }

    private fun getReportsObservable(offset: Int): Observable<List<Report>> {
        // For example, offset 2 skips 100 rows and reads the next 50 non-temporary reports of the
        // project.
        return getListAsObservable(
            db, Report::class.java,
            ReportTable.reportsQueryNotTemporaryWithOffset(
                externalProjectId,
                INITIAL_LOAD_COUNT,
                offset * INITIAL_LOAD_COUNT
            )
        )
    }

    private fun getFormsObserver(formIds: List<Long>): Observable<List<Form>> {
        // Deleted forms are included, so a report whose form was deleted still gets a pair.
        return getOneListAsObservable(db, Form::class.java, FormTable.formsQueryWithDeleted(formIds))
    }

    private fun log(reports: List<ReportFormPair>) {
        if (reports.isNotEmpty()) {
            Log.d(KEY_TAG, "add pairs with ${reports.size} items starts with reportId: ${reports[0].reportId}")
        }
    }

    /**
     * Transforms Reports into ReportFormPairs with their forms
     */
    private fun transformReports(
        reports: List<Report>,
        syncItems: List<Synchronization>
    ): Observable<List<ReportFormPair>> {

        // Each form is requested once, even when several reports share it.
        val formIds = reports.map { it.externalFormId }.distinct()
        return getFormsObserver(formIds).map { transformForms(it, reports, syncItems) }
    }

    private fun transformForms(
        forms: List<Form>,
        reports: List<Report>,
        syncItems: List<Synchronization>
    ): List<ReportFormPair> {
        // Forms with a null id become -1 and match only a report whose externalFormId is -1.
        val formIds = forms.map { it.id ?: -1 }

        // Reports whose form is not in the result are dropped. first cannot throw below, because
        // this filter keeps only reports with a matching form id.
        return reports.filter { formIds.contains(it.externalFormId) }
            .map {
                // When no REPORT sync entry has this report's local _id, synchronized defaults to
                // true.
                ReportFormPair(
                    it,
                    forms.first { form -> form.id == it.externalFormId },
                    synchronized = syncItems.firstOrNull { sync -> sync.type == SynchronizationType.REPORT && sync.localId == it._id }?.isSynchronized ?: true
                )
            }
    }

    private fun transformReportFields(reportFields: List<ReportField>, reports: List<ReportFormPair>): List<Unit> {
        // Null ids become -1, so every field keeps a position in both lists.
        val reportIds = reportFields.map { it.reportId ?: -1L }
        val externalReportIds = reportFields.map { it.externalReportId ?: -1L }

        return reports.filter { reportIds.contains(it.reportId) || externalReportIds.contains(it.externalReportId) }
            .map {
                // The title comes from the first field matching by local or external id. Pairs
                // with no matching field are filtered out above and keep whatever title they had.
                it.setTitle(reportFields.firstOrNull { field ->
                    field.reportId == it.reportId || field.externalReportId == it.externalReportId
                }?.text)
            }
    }

    suspend fun cloneReport(data: ReportFormPair): ReportFormPair {
        // closeSubscriptions runs before the copy is written.
        closeSubscriptions()

        val formCopy = data.form.copy()
        val copyReport = data.report.copy()

        // ReportCopyUseCase writes the copied report together with its fields and returns the
        // stored copy. It is then registered with the sync helper, and the returned pair is not
        // added to the list here.
        val copyReportWithFields = ReportCopyUseCase(db, dbMetadata, copyReport).run()

        syncManager.syncHelper.updateRootObject(copyReportWithFields)

        return ReportFormPair(
            copyReportWithFields,
            formCopy
        )
    }

    private fun updateSynchronizedReports(syncList: List<Synchronization>) = scope.launch(Dispatchers.IO) {
        // Only pairs already in the list are updated, so sync changes that arrive before the first
        // page loads are ignored.
        if (unfilteredListData.value.isNotEmpty()) {
            Log.d(KEY_TAG, "not empty initial list data, we should update list")
            val oldList = unfilteredListData.value
            // Pairs marked unsynchronized are set from syncList, and a missing entry means
            // synchronized. For example, if report 7 was false and is no longer in syncList, it
            // becomes true.
            val listForUpdate = oldList.filter { !it.synchronized }
            listForUpdate.forEach { report ->
                report.synchronized = syncList.firstOrNull { it.localId == report.reportId }?.isSynchronized ?: true
            }

            //update new items
            syncList.forEach { sync ->
                val item = unfilteredListData.value.firstOrNull { it.reportId == sync.localId }
                // Every entry in syncList passed the filter in loadData, so this marks the
                // matching pairs unsynchronized.
                item?.synchronized = sync.isSynchronized
            }

            // The pairs were changed in place, and this writes the same list back to
            // unfilteredListData.
            unfilteredListData.value = unfilteredListData.value
        } else {
            Log.d(KEY_TAG, "empty initial list data while init, nothing to do...")
        }
    }

    override fun onDeactivated() {
        super.onDeactivated()

        closeSubscriptions()
        // cancelChildren cancels the running coroutines but keeps the scope's Job, so launches
        // after the next activation still run.
        scope.coroutineContext.cancelChildren()
    }
}
