/*
 * Drives a form-filling screen. It loads a form template and the report being filled, then turns
 * the template into an ordered list of row view models held in allFieldViewModels: headers, field
 * rows, nested-option children, dividers, group-end rows, repeated group sets and a trailing
 * button row. fieldViewModels is the visible subset of that list, rebuilt from collapsed headers
 * and the options chosen in nested-option roots. Database streams keep attachment, photo,
 * signature, sketch and map-snapshot values current. Row edits come back through the callback
 * methods, and persistValue and ensureReport write changes on a coroutine scope whose jobs are
 * cancelled on deactivation.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.DbMetadataHelper
import com.elrilix.whitelabel.db.FileAttachmentTable
import com.elrilix.whitelabel.db.FormTable
import com.elrilix.whitelabel.db.ImageTable
import com.elrilix.whitelabel.db.ReportField2MultiAnswerTable
import com.elrilix.whitelabel.db.ReportFieldTable
import com.elrilix.whitelabel.db.ReportTable
import com.elrilix.whitelabel.db.SignatureTable
import com.elrilix.whitelabel.db.SketchTable
import com.elrilix.whitelabel.domain.db.FileAttachmentAddUseCase
import com.elrilix.whitelabel.domain.db.FileAttachmentRemoveUseCase
import com.elrilix.whitelabel.domain.form.LinkMultiAnswerToReportFieldsUseCase
import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.deleteBlocking
import com.elrilix.whitelabel.extensions.emailIntentMessage
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.FileAttachment
import com.elrilix.whitelabel.model.FileAttachmentOwnerType
import com.elrilix.whitelabel.model.Form
import com.elrilix.whitelabel.model.FormField
import com.elrilix.whitelabel.model.FormFieldData
import com.elrilix.whitelabel.model.FormFieldOption
import com.elrilix.whitelabel.model.FormFieldType
import com.elrilix.whitelabel.model.GroupInfo
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.MapSnapshot
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.ReportField
import com.elrilix.whitelabel.model.ReportField2MultiAnswer
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.SignatureImage
import com.elrilix.whitelabel.model.SignatureOwnerType
import com.elrilix.whitelabel.model.Sketch
import com.elrilix.whitelabel.model.SketchImage
import com.elrilix.whitelabel.model.SketchOwnerType
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.syncmanager.ActiveScreen
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Command
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.LocationService
import com.elrilix.whitelabel.util.RxDownloader
import com.elrilix.whitelabel.util.ShareManager
import com.elrilix.whitelabel.util.Variable
import com.elrilix.whitelabel.util.uniqueClientKey
import com.elrilix.whitelabel.viewmodel.form.BottomButtonsFormFieldViewModel
import com.elrilix.whitelabel.viewmodel.form.DividerFormFieldViewModel
import com.elrilix.whitelabel.viewmodel.form.FieldBackedFormFieldViewModel
import com.elrilix.whitelabel.viewmodel.form.FormFieldViewModel
import com.elrilix.whitelabel.viewmodel.form.FormItemViewModelCallback
import com.elrilix.whitelabel.viewmodel.form.GroupFormFieldViewModel
import com.elrilix.whitelabel.viewmodel.form.HeaderFormFieldViewModel
import com.google.android.gms.maps.model.LatLng
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.filterNotNull
import rx.lang.kotlin.onError
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Implements FormItemViewModelCallback, and every row view model built here receives `this` as its
 * callback. That is how rows trigger header collapse, group duplication, nested-option refresh and
 * persistValue.
 */
class FormViewModel(bundle: JvmBundle) : ViewModel(bundle), FormItemViewModelCallback {

    /**
     * Bundle keys and factories. The init block reads all three keys with `!!`, so a bundle made
     * any other way must carry all of them.
     */
    companion object {
        const val KEY_TAG = "FormViewModel"
        /**
         * Keys are prefixed with KEY_TAG, so they read as "FormViewModel.formId" and so on.
         */
        const val KEY_FORM_ID = KEY_TAG + ".formId"
        const val KEY_REPORT_ID = KEY_TAG + ".reportId"
        const val KEY_EXTERNAL_REPORT_ID = KEY_TAG + ".externalReportId"

        /**
         * Packs the three ids into a JvmBundle. Because init unwraps the report id before calling
         * queryReport, the local reportId is the one used for lookup; externalReportId only rides
         * along.
         */
        fun create(externalFormId: Long, reportId: Long, externalReportId: Long): FormViewModel {
            return FormViewModel(JvmBundle()
                    .put(KEY_FORM_ID, externalFormId)
                    .put(KEY_REPORT_ID, reportId)
                    .put(KEY_EXTERNAL_REPORT_ID, externalReportId))
        }

        /**
         * Opens a new report for a form. It inserts a temporary Report row first and then builds
         * the view model for that row. report._id must be filled by the time putBlocking returns,
         * or the `!!` throws. A report without a server id passes -1 as externalReportId.
         */
        fun create(dbMetadata: DbMetadataHelper, accountManager: AccountManager, externalFormId: Long, externalProjectId: Long): FormViewModel {
            val report = createReport(dbMetadata, accountManager, externalFormId, externalProjectId)
            return create(externalFormId = externalFormId, reportId = report._id!!, externalReportId = report.id ?: -1)
        }

        /**
         * Builds a fresh temporary, visible report owned by the logged-in user. The `!!` on user
         * id throws when no user is signed in.
         */
        private fun createReport(dbMetadata: DbMetadataHelper, accountManager: AccountManager, formId: Long, projectId: Long): Report {
            val userId = accountManager.user?.id!!
            // The creation time is the device clock shifted by
            // dbMetadata.currentOffsetFromManager; for example, 1000 ms with an offset of -200
            // gives 800.
            val now =  System.currentTimeMillis() + dbMetadata.currentOffsetFromManager
            val report = Report(
                    _id = null,
                    id = null,
                    dirtyAt = null,
                    createdAt = ISO8601Date(now),
                    updatedAt = null,
                    externalFormId = formId,
                    externalProjectId = projectId,
                    userId = userId,
                    temporary = true,
                    clientObjectKey = uniqueClientKey(),
                    visible = true,
                    requiredAlert = false
            )
            // Written before the view model exists, so the init lookup by local id can find the
            // row.
            dbMetadata.putBlocking(report)
            return report
        }

    }

    /**
     * These lateinit fields are filled by DaggerService.appComponent.inject(this) at the top of
     * init. Reading any of them before that call throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var db: StorIOSQLite
    @Inject
    lateinit var context: Context
    @Inject
    lateinit var locationService: LocationService
    @Inject
    lateinit var syncManager: SyncManager
    @Inject
    lateinit var shareManager: ShareManager
    @Inject
    lateinit var dbMetadata: DbMetadataHelper
    @Inject
    lateinit var analytics: Analytics
    @Inject
    lateinit var syncHelper: SyncHelper

    /**
     * Launches default to the main thread, and most callers here switch to Dispatchers.IO
     * explicitly. onDeactivated calls cancelChildren, which cancels the running jobs but leaves
     * the scope usable, so launches after reactivation still run.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * allFieldViewModels holds every row in display order, including rows hidden by collapsed
     * headers or unselected options. fieldViewModels is the visible subset. Positions given to
     * persistValue and the on*Added/on*Removed methods index fieldViewModels, not the full list.
     */
    val allFieldViewModels = Variable<List<FormFieldViewModel>>(emptyList())
    val fieldViewModels = Variable<List<FormFieldViewModel>>(emptyList())
    /**
     * Group-end rows are collected here by checkForGroupButton. groupViewModels returns this same
     * list instance, so callers see later additions.
     */
    private val groupViewModelList: MutableList<GroupFormFieldViewModel> = arrayListOf()

    val groupViewModels: List<GroupFormFieldViewModel>
        get() {
            return groupViewModelList
        }
    /**
     * True while the sync graph holds no REPORT entry for this report. It starts true until
     * checkReportSyncStatus emits.
     */
    val reportSynchStatus = Variable(true)

    /**
     * Holds the ids of headers whose rows are hidden. The parser adds each header id as it creates
     * the header, so every header starts collapsed.
     */
    private var collapsedHeaders = mutableSetOf<Int>()
    /**
     * Maps each group to the highest set id seen for it. Set 0 is the template set, and sets 1..n
     * are copies. Values only grow, and -1 means no saved fields.
     */
    private var maxSubGroup = mutableMapOf<GroupInfo, Long>()
    /**
     * Starts at -1, so the first header gets id 0. Rows before any header keep headerId -1, which
     * the parser never puts into collapsedHeaders.
     */
    private var maxHeaderId: Int = -1
    /**
     * Must be set before downloadCommand or hasCashedFile run, because getSelectedFile unwraps it
     * with `!!`.
     */
    var selectedFileId: Long? = null
    /**
     * Created lazily, so it is first built after injection has supplied context.
     */
    private val rxDownloader: RxDownloader by lazy { RxDownloader.instance(context) }
    val form: Form
    val report: Report
    override val title: String
        get() = Config.MOBILE_FORMS_DISPLAY
    /**
     * Has the form "<form name> - <today formatted by DateOnlyDate.dateFormat>". It is fixed at
     * construction, and isReportTitleDefault and persistValue compare titles against this exact
     * string.
     */
    var defaultTitle: String
    var reportTitle: String? = null
    init {
        // Must run first, because db is used on the next lines.
        DaggerService.appComponent.inject(this)

        val externalFormId = bundle.long(KEY_FORM_ID)!!
        // Throws if no form matches the external id.
        form = db.getBlocking(Form::class.java, FormTable.externalIdQuery(externalFormId))!!
        val reportId = bundle.long(KEY_REPORT_ID)!!
        val externalReportId = bundle.long(KEY_EXTERNAL_REPORT_ID)!!
        report = queryReport(reportId, externalReportId)
        // Computed before any field is parsed, because the REPORT_TITLE branch of
        // getFormFieldViewModel falls back to it.
        defaultTitle = "${form.name} - ${DateOnlyDate.dateFormat.format(Date())}"

        Log.d(KEY_TAG, "form _id: ${form._id} id: ${form.id}")
        Log.d(KEY_TAG, "report _id: ${report._id} id: ${report.id}")
        Log.d("CUSTOM-TRACE", "Report id: ${report.id} _id: ${report._id}")

        // Saved fields are read once here and shared by every build step below.
        val reportFields = loadReportFields()

        parseFormTemplate(reportFields)
        // The remaining steps run only if the template produced rows. Their order matters: nested
        // children are inserted before group-end rows so they fall inside a group's run; group-end
        // rows must exist before loadGroupsClones, which places copies just before them; the
        // bottom row is added last so it stays last; the visible list is built only after all rows
        // exist.
        if (allFieldViewModels.value.isNotEmpty()) {
            addNestedOptions(reportFields)
            addGroupButtons()
            loadGroupsClones(reportFields)
            addBottomControlButtons()
            linkReportFields()
            updateFieldList()
            checkReportSyncStatus()
            // A REPORT_TITLE field always sets reportTitle to either its stored text or
            // defaultTitle. So this branch is reached for saved reports whose form has no title
            // field.
            if (reportTitle.isNullOrEmpty() && !report.temporary){
                reportTitle = defaultTitle
                finalEnsureReportTitle(0,0)
            }
        }
    }

    /**
     * Loads every saved ReportField of this report, matching on both the local and the external
     * report id. The list goes through LinkMultiAnswerToReportFieldsUseCase before it is returned,
     * so all later steps get the same processed instances.
     */
    private fun loadReportFields(): List<ReportField> {
        val reportFields = db.getListBlocking(
                ReportField::class.java,
                ReportFieldTable.reportQuery(report._id, report.id)
        )
        LinkMultiAnswerToReportFieldsUseCase(db, reportFields).run()
        return reportFields
    }

    /**
     * Downloads the selected attachment through rxDownloader, passing its url, name, mime type and
     * upload time in millis (0 when uploadedAt is null). The `!!` throws if nothing is selected,
     * or if the attachment has no url or name.
     */
    val downloadCommand = Command<Unit, Uri> {
        val attachment = getSelectedFile()
        rxDownloader.downloadIfNeed(attachment?.url!!,
                attachment.name!!,
                attachment.fileMimeType,
                attachment.uploadedAt?.time ?: 0)
    }

    /**
     * Looks up the cache by file name only. A missing attachment is checked as an empty name.
     */
    val hasCashedFile: Boolean
        get() {
            val attachment = getSelectedFile()
            return rxDownloader.hasCashedFile(attachment?.name ?: "")
        }

    fun hasInternetConnection() = syncManager.connected.value

    /**
     * Counts visible rows, not every row.
     */
    val rowCount: Int get() = fieldViewModels.value.size

    /**
     * Maps each sync-graph emission to "no pending REPORT object matches this report", matching by
     * local _id or external id when those are non-null. For example, a report with _id 5 and a
     * graph entry of type REPORT with localId 5 gives false. Emissions are dropped under
     * backpressure, and the chain stops when the instance is destroyed.
     */
    private fun checkReportSyncStatus() {
        syncHelper
                .getRootSyncGraph()
                .onBackpressureDrop()
                .takeUntil(instanceDestroyedSubject)
                .subscribeOn(Schedulers.io())
                .map { synchObjects ->
                    synchObjects.none { synchObj ->
                        synchObj.type == SynchronizationType.REPORT &&
                                ((report._id != null && synchObj.localId == report._id)
                                        || (report.id != null && synchObj.externalId == report.id))
                    }
                }
                .bindTo(reportSynchStatus)
    }

    /**
     * Template fields with a null type are skipped, since later code unwraps type with `!!`.
     * Template order is kept.
     */
    private fun parseFormTemplate(reportFields: List<ReportField>) {
        allFieldViewModels.value = form.fields
                .filter { it.type != null }
                .map { getFormFieldViewModel(reportFields, it) }
    }

    /**
     * relatedFields holds saved values for this template field across all group sets. Their
     * highest setId seeds maxSubGroup through getFormFieldData, while the row's own value comes
     * from the newest set-0 field. For example, saved fields with sets 0, 1 and 2 record 2 for the
     * group, and the row shows the latest set-0 value.
     */
    private fun getFormFieldViewModel(reportFields: List<ReportField>, formItem: FormField): FormFieldViewModel {
        val relatedFields = reportFields.filter { it.externalFieldId == formItem.id }
        val data = getFormFieldData(0, maxHeaderId, formItem, relatedFields)
        val groupOneFields = relatedFields.filter { it.setId == 0L }
        val lastUpdate = getLastUpdated(groupOneFields)
        val currentValue = initialValue(lastUpdate, formItem.type!!)
        Log.d(KEY_TAG, "$currentValue : $formItem : fields count = ${relatedFields.size}")


        // A title row shows its stored text, or defaultTitle when that text is null or empty, and
        // it also stores that choice in reportTitle. The cast is valid because initialValue
        // returns a String for REPORT_TITLE.
        val itemViewModel = if (formItem.type == FormFieldType.REPORT_TITLE) {
            reportTitle = if ((currentValue as String?).isNullOrEmpty()) {
                defaultTitle
            } else {
                currentValue
            }
            FieldBackedFormFieldViewModel(data, formItem, this, lastUpdate, instanceDestroyedSubject, reportTitle)
        } else if (formItem.type == FormFieldType.HEADER) {
            // The header takes the next id, starts collapsed, and stamps that id into its own
            // data. Rows parsed after it get this id through maxHeaderId until the next header.
            maxHeaderId++
            collapsedHeaders.add(maxHeaderId)
            data.headerId = maxHeaderId
            HeaderFormFieldViewModel(data, formItem, this, true)
        } else {
            if (formItem.type == FormFieldType.NESTED_OPTIONS) {
                Log.d(KEY_TAG, "NESTED_OPTIONS!!!")
                formItem.options.forEach { option ->
                    Log.d(KEY_TAG, "option: ${option.name}")
                    option.nestedFields?.forEach { nestedFields -> Log.d(KEY_TAG, "nestedField: $nestedFields") }
                }
                // The options are attached to the row data so addNestedOptions can later insert
                // every option's nested fields after this row.
                data.nestedOptions = formItem.options
            }
            FieldBackedFormFieldViewModel(data, formItem, this, lastUpdate, instanceDestroyedSubject, currentValue)
        }
        return itemViewModel
    }

    /**
     * Picks the field with the latest updatedAt, counting a missing timestamp as 0. Returns null
     * for an empty list, and on a tie maxByOrNull keeps the first one.
     */
    private fun getLastUpdated(fields: List<ReportField>): ReportField? {
        return fields.maxByOrNull { field: ReportField -> field.updatedAt?.time ?: 0L }
    }


    /**
     * index starts at 0 and is renumbered by updateFieldList. maxSetId stays -1 when there are no
     * saved fields, and it is merged into maxSubGroup with maxOf, so an earlier 2 followed by -1
     * stays 2.
     */
    private fun getFormFieldData(index: Int, headerId: Int, groupItem: FormField, groupRelatedFields: List<ReportField>?): FormFieldData {
        val groupId = groupItem.groupId
        var maxSetId: Long = -1
        groupRelatedFields?.let { fields: List<ReportField> ->
            for (next in fields) {
                if (next.setId > maxSetId) {
                    maxSetId = next.setId
                    Log.d(KEY_TAG, "found max setId = $maxSetId groupId = $groupId")
                }
            }
        }
        val groupInfo = if (groupId != FormField.EMPTY_GROUP) {
            groupItem.groupInfo
        } else {
            null
        }
        // Fields in the same group share one maxSubGroup entry, keyed by their GroupInfo, so the
        // entry ends up holding the largest set found among all of that group's fields.
        groupInfo?.let { uniqueGroupMapKey ->
            if (maxSubGroup.containsKey(uniqueGroupMapKey)) {
                maxSubGroup[uniqueGroupMapKey] = maxOf(maxSetId, maxSubGroup[uniqueGroupMapKey]!!)
            } else {
                maxSubGroup.put(uniqueGroupMapKey, maxSetId)
            }
        }
        val groupName = if (groupId != FormField.EMPTY_GROUP) {
            groupInfo?.name
        } else {
            null
        }
        // New rows always start in set 0, the template set. isInsideGroup is true only when the
        // field has group info.
        return FormFieldData(index, groupItem.id, headerId, groupInfo != null, groupId, groupName, 0)
    }

    /**
     * Rebuilds the full list so that each NESTED_OPTIONS row is followed by rows for every nested
     * field of every option, and then a divider. Children copy the root's header, group and set
     * ids, and record the root's field id and their own option id. filterNestedOptionFieldList
     * depends on this contiguous layout. Expansion goes one level: new children are appended, not
     * scanned again.
     */
    private fun addNestedOptions(reportFields: List<ReportField>) {
        Log.d(KEY_TAG, "addNestedOptions")
        val allItemList = mutableListOf<FormFieldViewModel>()
        allFieldViewModels.value.forEach { formFieldViewModel ->
            Log.d(KEY_TAG, "check ${formFieldViewModel.viewType}")
            if (formFieldViewModel.viewType == FormFieldViewModel.ViewType.NESTED_OPTIONS) {
                Log.d(KEY_TAG, "find nested option field")
                allItemList.add(formFieldViewModel)
                formFieldViewModel.data.nestedOptions?.forEach { nestedOption ->
                    nestedOption.nestedFields?.forEach { nestedField ->
                        Log.d(KEY_TAG, "get field row for $nestedField")
                        // Children are built through the same path as top-level fields, so they
                        // take saved values and can update maxHeaderId and maxSubGroup too.
                        val nestedFormFieldViewModel = getFormFieldViewModel(reportFields, nestedField)
                        nestedFormFieldViewModel.data.rootFieldId = formFieldViewModel.data.fieldId
                        nestedFormFieldViewModel.data.headerId = formFieldViewModel.data.headerId
                        nestedFormFieldViewModel.data.groupId = formFieldViewModel.data.groupId
                        nestedFormFieldViewModel.data.setId = formFieldViewModel.data.setId
                        nestedFormFieldViewModel.data.nestedOptionId = nestedOption.id
                        allItemList.add(nestedFormFieldViewModel)
                    }
                }
                // The divider copies the root's data, so its rootFieldId is the root's own
                // rootFieldId, which is null for a top-level root. That lets it end the run of
                // children in filterNestedOptionFieldList.
                val dividerFormFieldViewModel = DividerFormFieldViewModel(formFieldViewModel.data.copy(), this)
                dividerFormFieldViewModel.data.headerId = formFieldViewModel.data.headerId
                dividerFormFieldViewModel.data.groupId = formFieldViewModel.data.groupId
                dividerFormFieldViewModel.data.setId = formFieldViewModel.data.setId
                allItemList.add(dividerFormFieldViewModel)
            } else {
                Log.d(KEY_TAG, "find other field")
                allItemList.add(formFieldViewModel)
            }
        }
        allFieldViewModels.value = allItemList
    }

    /**
     * Recreates the saved copies of each group. For example, a recorded maximum of 2 adds set 1
     * and then set 2. A maximum of 0 or -1 gives an empty range and adds nothing.
     */
    private fun loadGroupsClones(reportFields: List<ReportField>) {
        Log.d(KEY_TAG, "loadGroupsClones")
        for (key in maxSubGroup.keys) {
            val value: Long = maxSubGroup.get(key)!!
            Log.d(KEY_TAG, "key: $key value: $value")
            for (setId in 1..value) {
                addGroupItemsBySetId(key.id, setId, reportFields)
            }
        }
    }

    /**
     * Prefers the local id, and throws if the chosen lookup finds no row.
     */
    fun queryReport(id: Long?, externalId: Long?): Report {
        return if (id != null) {
            db.getBlocking(Report::class.java, ReportTable.idQuery(id))!!
        } else {
            db.getBlocking(Report::class.java, ReportTable.externalIdQuery(externalId!!))!!
        }
    }

    /**
     * Walks the full list and copies each set-0 row of the group. When it reaches the group-end
     * row, it gives the copies setId = highest set seen + 1 and inserts them just before that row.
     * The setId argument only picks which saved values fill the copies. Calls run 1, 2, … in
     * order, so the assigned id matches it: the first call sees max 0 and assigns 1, the next sees
     * 1 and assigns 2.
     */
    private fun addGroupItemsBySetId(groupId: Int, setId: Long, reportFields: List<ReportField>) {
        Log.d(KEY_TAG, "addQuestionGroup with groupId: $groupId, setId: $setId")
        var maxSubGroupId: Long = 0
        val clonedViewModels: MutableList<FormFieldViewModel> = arrayListOf()
        val all: MutableList<FormFieldViewModel> = arrayListOf()
        allFieldViewModels.value.forEach { viewModel ->
            if (viewModel.data.groupId == groupId) {
                maxSubGroupId = maxOf(maxSubGroupId, viewModel.data.setId)
                if (viewModel.data.setId == 0L) {
                    val data = viewModel.data.copy()
                    data.isInsideGroup = true
                    data.rootFieldId = viewModel.data.rootFieldId
                    data.nestedOptionId = viewModel.data.nestedOptionId
                    // The copies explicitly keep the source row's nested-option links, so copied
                    // children still belong to their option root.
                    data.nestedOptions = viewModel.data.nestedOptions

                    if (viewModel is HeaderFormFieldViewModel) {
                        clonedViewModels.add(HeaderFormFieldViewModel(data, viewModel.formField, this, true))
                    } else if (viewModel is FieldBackedFormFieldViewModel) {
                        // Takes the first saved value for this field in the requested set. With
                        // none, the copy starts with initialValue's empty value for its type.
                        val relatedReportField = reportFields.firstOrNull { reportField -> reportField.externalFieldId == viewModel.formField.id && reportField.setId == setId }
                        val currentValue = initialValue(relatedReportField, viewModel.formField.type!!)
                        val clonedViewModel = FieldBackedFormFieldViewModel(data, viewModel.formField, this, relatedReportField, instanceDestroyedSubject, currentValue)

                        clonedViewModels.add(clonedViewModel)
                    } else if (viewModel is DividerFormFieldViewModel) {
                        val clonedDividerViewModel = DividerFormFieldViewModel(data, this)
                        clonedViewModels.add(clonedDividerViewModel)
                    } else if (viewModel is GroupFormFieldViewModel) {
                        // The group-end row itself is not copied, and it stays after the copies
                        // through the add below.
                        clonedViewModels.forEach { fieldViewModel ->
                            fieldViewModel.data.setId = maxSubGroupId + 1
                        }
                        all.addAll(clonedViewModels)
                    }
                }
            }
            all.add(viewModel)
        }
        allFieldViewModels.value = all
    }


    /**
     * Inserts a group-end row after each run of consecutive rows that share a non-empty groupId.
     * For example, group ids [empty, 3, 3, empty] become [empty, 3, 3, end-of-3, empty]. A group
     * split into two separate runs gets two end rows. The final check handles a group that runs to
     * the end of the list.
     */
    private fun addGroupButtons() {
        Log.d(KEY_TAG, "addGroupButtons")
        val all: MutableList<FormFieldViewModel> = arrayListOf()
        var lastGroup: FormFieldData? = null
        var index = 0
        allFieldViewModels.value.forEach { formFieldViewModel ->
            if (lastGroup != null && formFieldViewModel.data.groupId != lastGroup!!.groupId) {
                index += checkForGroupButton(lastGroup!!, all, index)
            }

            all.add(formFieldViewModel)
            index++
            lastGroup = formFieldViewModel.data
        }

        if (lastGroup != null) {
            checkForGroupButton(lastGroup!!, all, index)
        }
        allFieldViewModels.value = all
    }

    /**
     * The end row gets a copy of the last group row's data, and so inherits its group, header and
     * set 0. It is registered in groupViewModelList. Returns how many rows were added: 1 or 0.
     */
    private fun checkForGroupButton(lastGroupData: FormFieldData, allFieldWithGroup: MutableList<FormFieldViewModel>, index: Int): Int {
        if (lastGroupData.groupId != FormField.EMPTY_GROUP) {
            val parent = lastGroupData.copy()
            Log.d(KEY_TAG, "add end group element $parent")
            val endGroupViewModel = GroupFormFieldViewModel(parent, this)
            groupViewModelList.add(endGroupViewModel)
            allFieldWithGroup.add(endGroupViewModel)
            return 1
        }
        return 0
    }

    private fun addBottomControlButtons() {
        // All numeric slots are -1. The parser never puts header id -1 into collapsedHeaders, so
        // this row is not hidden by header collapse.
        val bottomField = FormFieldData(-1, -1, -1, false, -1, null, -1)
        // `+=` builds a new list and assigns it, so observers of the Variable see one change.
        allFieldViewModels.value += BottomButtonsFormFieldViewModel(bottomField, this)
    }

    /**
     * Debug dump of every row, hidden ones included.
     */
    private fun printAllFieldList() {
        Log.d(KEY_TAG, "\nprintAllFieldList")
        logFieldList(allFieldViewModels.value)
    }

    private fun printVisibleFieldList() {
        Log.d(KEY_TAG, "\nprintVisibleFieldList")
        logFieldList(fieldViewModels.value)
    }

    /**
     * Logs one line per row by its concrete type. Rows of other types are not logged.
     */
    private fun logFieldList(list: List<FormFieldViewModel>) {
        list.forEach { formFieldViewModel ->
            when (formFieldViewModel) {
                is FieldBackedFormFieldViewModel -> Log.d(KEY_TAG, "FieldBackedFormFieldViewModel type: ${formFieldViewModel.formField.type}" +
                        " value: ${formFieldViewModel.currentValue}" +
                        " item: ${formFieldViewModel.formField}" +
                        " data: ${formFieldViewModel.data}")
                is GroupFormFieldViewModel -> Log.d(KEY_TAG, "GroupFormFieldViewModel data: ${formFieldViewModel.data}")
                is DividerFormFieldViewModel -> Log.d(KEY_TAG, "DividerFormFieldViewModel data: ${formFieldViewModel.data}")
                is HeaderFormFieldViewModel -> Log.d(KEY_TAG, "HeaderFormFieldViewModel")
                is BottomButtonsFormFieldViewModel -> Log.d(KEY_TAG, "BottomButtonsFormFieldViewModel")
            }
        }
    }

    /**
     * Watches all ReportFields of this report. On each emission it drops the previous child
     * subscriptions and subscribes again, so the attachment, image, signature, sketch and snapshot
     * queries cover fields created after the screen opened. An unsubscribed CompositeSubscription
     * unsubscribes anything added later right away, so a new instance is needed each time.
     */
    private fun linkReportFields() {
        Log.d("TEST_DATA", "linkReportFields called")
        db.getListAsObservable(ReportField::class.java, ReportFieldTable.reportQuery(report._id, report.id))
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .takeUntil(instanceDestroyedSubject)
                .observeOn(AndroidSchedulers.mainThread())
                .filterNotNull()
                .onError { it.printStackTrace() }
                .subscribe({ nullableReportFields ->
                    val reportFields = nullableReportFields.filterNotNull()
                    Log.d("TEST_DATA", "linkReportFields update: ${reportFields.size}")
                    // resubscribe on each change
                    compositeSubscription.unsubscribe()
                    compositeSubscription = CompositeSubscription()

                    linkFileAttachments(reportFields)
                    linkImages(reportFields)
                    linkSignatures(reportFields)
                    linkSketches(reportFields)
                    linkMapsSnapshots(reportFields)
                }, LinkReportFieldsErrorHandler)
    }

    /**
     * Every emitted field must already have a local _id, or the `!!` throws. Each FILE_ATTACHMENTS
     * row in the full list, hidden ones included, gets the attachments owned by its own
     * reportField.
     */
    private fun linkFileAttachments(fields: List<ReportField>) {
        compositeSubscription.add(
                db.getListAsObservable(FileAttachment::class.java,
                        FileAttachmentTable.ownersQueryIgnoreDeleted(fields.map { f -> f._id!! }, FileAttachmentOwnerType.REPORT_FIELD))
                        .onBackpressureDrop()
                        .subscribeOn(Schedulers.io())
                        .takeUntil(instanceDestroyedSubject)
                        .observeOn(AndroidSchedulers.mainThread())
                        .onError { it.printStackTrace() }
                        .subscribe({ fileAttachments: List<FileAttachment> ->
                            allFieldViewModels.value.filterIsInstance<FieldBackedFormFieldViewModel>().forEach {
                                if (it.viewType == FormFieldViewModel.ViewType.FILE_ATTACHMENTS) {
                                    it.currentValue.value = fileAttachments.filter { a -> a.ownerId == it.reportField?._id }
                                }
                            }
                        }, LinkFileAttachmentsErrorHandler)
        )
    }

    /**
     * Same pattern for photos: each PHOTOS row gets the images whose ownerId is its reportField's
     * _id.
     */
    private fun linkImages(fields: List<ReportField>) {
        Log.d("TEST_DATA", "linkImages called")
        compositeSubscription.add(
                db.getListAsObservable(Image::class.java,
                        ImageTable.ownersQueryIgnoreDeleted(ImageOwnerType.REPORT_FIELD, fields.map { f -> f._id!! }))
                        .onBackpressureDrop()
                        .subscribeOn(Schedulers.io())
                        .takeUntil(instanceDestroyedSubject)
                        .observeOn(AndroidSchedulers.mainThread())
                        .onError { it.printStackTrace() }
                        .subscribe({ images: List<Image> ->
                            Log.d("TEST_DATA", "linkImages update: ${images.size}")
                            allFieldViewModels.value.filterIsInstance<FieldBackedFormFieldViewModel>().forEach {
                                if (it.viewType == FormFieldViewModel.ViewType.PHOTOS) {
                                    it.currentValue.value = images.filter { image -> image.ownerId == it.reportField?._id }
                                }
                            }
                        }, LinkImagesErrorHandler)
        )
    }

    /**
     * Two-level query. Signatures owned by the fields lead to images owned by those signatures.
     * switchMap drops the old image query whenever the signature list changes. Each image is
     * paired with its owning signature through first, which throws if no signature in the current
     * list owns it.
     */
    private fun linkSignatures(fields: List<ReportField>) {
        Log.d("TEST_DATA", "linkSignatures called")
        compositeSubscription.add(
                db.getListAsObservable(Signature::class.java,
                        SignatureTable.ownersQueryIgnoreDeleted(SignatureOwnerType.REPORT_FIELD, fields.map { f -> f._id!! }))
                        .switchMap { signatures ->
                            db.getListAsObservable(Image::class.java,
                                    ImageTable.ownersQueryIgnoreDeleted(ImageOwnerType.SIGNATURE, signatures.map { s -> s._id!! }))
                                    .map { images ->
                                        images.map { SignatureImage(signatures.first { s -> s._id == it.ownerId }, it) }
                                    }
                        }
                        .onBackpressureDrop()
                        .subscribeOn(Schedulers.io())
                        .takeUntil(instanceDestroyedSubject)
                        .observeOn(AndroidSchedulers.mainThread())
                        .onError { it.printStackTrace() }
                        .subscribe({ signatureImages: List<SignatureImage> ->
                            Log.d("TEST_DATA", "linkSignatures update: ${signatureImages.size}")

                            // Each SIGNATURES row is matched through the signature's ownerId, not
                            // the image's.
                            allFieldViewModels.value.filterIsInstance<FieldBackedFormFieldViewModel>().forEach {
                                if (it.viewType == FormFieldViewModel.ViewType.SIGNATURES) {
                                    it.currentValue.value = signatureImages.filter { signatureImage -> signatureImage.signature.ownerId == it.reportField?._id }
                                }
                            }
                        }, LinkSignaturesErrorHandler)
        )
    }

    /**
     * Mirrors linkSignatures for sketches: sketch rows come from field ids, sketch images from
     * sketch ids, and they are paired by ownerId.
     */
    private fun linkSketches(fields: List<ReportField>) {
        Log.d("TEST_DATA", "linkSketches called")
        compositeSubscription.add(
                db.getListAsObservable(Sketch::class.java,
                        SketchTable.ownersQueryIgnoreDeleted(SketchOwnerType.REPORT_FIELD, fields.map { f -> f._id!! }))
                        .switchMap { sketches ->
                            db.getListAsObservable(Image::class.java,
                                    ImageTable.ownersQueryIgnoreDeleted(ImageOwnerType.SKETCH, sketches.map { s -> s._id!! }))
                                    .map { images ->
                                        images.map { SketchImage(sketches.first { s -> s._id == it.ownerId }, it) }
                                    }
                        }
                        .onBackpressureDrop()
                        .subscribeOn(Schedulers.io())
                        .takeUntil(instanceDestroyedSubject)
                        .observeOn(AndroidSchedulers.mainThread())
                        .onError { it.printStackTrace() }
                        .subscribe({ sketchImages: List<SketchImage> ->
                            Log.d("TEST_DATA", "linkSketches update: ${sketchImages.size}")

                            allFieldViewModels.value.filterIsInstance<FieldBackedFormFieldViewModel>().forEach {
                                if (it.viewType == FormFieldViewModel.ViewType.SKETCHES) {
                                    it.currentValue.value = sketchImages.filter { sketchImage -> sketchImage.sketch.ownerId == it.reportField?._id }
                                }
                            }
                        }, LinkSketchesErrorHandler)
        )
    }

    /**
     * No subscribeOn or backpressure drop is set here, so the query is subscribed from the outer
     * subscriber's main thread.
     */
    private fun linkMapsSnapshots(fields: List<ReportField>) {
        Log.d("TEST_DATA", "linkMapsSnapshots called")
        compositeSubscription.add(
                db.getListAsObservable(Image::class.java,
                        ImageTable.ownersQueryIgnoreDeleted(ImageOwnerType.MAP_SNAPSHOT, fields.map { f -> f._id!! }))
                        .takeUntil(instanceDestroyedSubject)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ images: List<Image> ->
                            Log.d("TEST_DATA", "linkMapsSnapshots update: ${images.size}")

                            allFieldViewModels.value.filterIsInstance<FieldBackedFormFieldViewModel>().forEach {
                                if (it.viewType == FormFieldViewModel.ViewType.ADDRESS) {
                                    // Each ADDRESS row is replaced by a MapSnapshot holding its
                                    // current display text and the first image owned by its report
                                    // field, or a null image when there is none.
                                    it.currentValue.value = MapSnapshot(it.displayValue().toString(), images.filter { image -> image.ownerId == it.reportField?._id }.firstOrNull())
                                }
                            }
                        }, { it.printStackTrace() })
        )
    }

    /**
     * Searches the keys one by one and returns the last match in iteration order, or null if the
     * group was never parsed.
     */
    private fun groupInfoById(groupId: Int): GroupInfo? {
        return maxSubGroup.keys.findLast { groupInfo: GroupInfo -> groupInfo.id == groupId }
    }

    /**
     * The add-set button counts as active only when the group's highest set has at least one
     * non-empty row. For example, with max set 2 and every set-2 row empty, it returns false. The
     * group must be known to maxSubGroup, or the `!!` throws.
     */
    private fun isActiveGroupButton(groupId: Int): Boolean {
        val setId = maxSubGroup[groupInfoById(groupId)]!!
        Log.d(KEY_TAG, "isActiveGroupButton groupId: $groupId  setId: $setId")
        val filteredList = allFieldViewModels.value.filter { formFieldViewModel -> formFieldViewModel.data.groupId == groupId }.filter { formFieldViewModel -> formFieldViewModel.data.setId == setId }
        filteredList.forEach { formFieldViewModel ->
            Log.d(KEY_TAG, "formFieldViewModel type: ${formFieldViewModel.viewType} isEmpty: ${formFieldViewModel.isEmpty()}")
            if (!formFieldViewModel.isEmpty()) {
                return true
            }
        }
        return false
    }

    override fun updateActiveGroupSet(groupId: Int, setId: Long) {
        updateMaxSubGroup(groupId, setId)
    }

    /**
     * Only raises the recorded maximum and ignores unknown groups. A recorded 1 with setId 3
     * becomes 3; with setId 0 it stays 1.
     */
    private fun updateMaxSubGroup(groupId: Int, setId: Long) {
        Log.d(KEY_TAG, "updateMaxSubGroup groupId: $groupId setId: $setId")
        val groupInfo = groupInfoById(groupId)
        if (groupInfo == null) return
        groupInfo.let { maxSubGroup[it] = maxOf(setId, maxSubGroup[it]!!) }
    }

    /**
     * Called after a row in a copied set gets content, so isActiveGroupButton then looks at that
     * set.
     */
    internal fun updateMaxSubGroup(viewModel: FieldBackedFormFieldViewModel) {
        val setId = viewModel.data.setId
        updateMaxSubGroup(viewModel.data.groupId, setId)
    }

    /**
     * Collapsing and expanding only change collapsedHeaders and rebuild the visible list. No rows
     * are created or removed.
     */
    override fun hideItemsUnderHeader(headerId: Int) {
        collapsedHeaders.add(headerId)
        updateFieldList()
    }

    override fun showItemsUnderHeader(headerId: Int) {
        collapsedHeaders.remove(headerId)
        updateFieldList()
    }

    /**
     * fieldId is not used. The full visible rebuild reads the current value of every nested root
     * again.
     */
    override fun onNestedOptionSelected(fieldId: Long) {
        Log.d(KEY_TAG, "onNestedOptionSelected")
        updateFieldList()
    }

    /**
     * Adds an empty set to a group, but only when its current last set has content. Set-0 rows are
     * copied without saved values, the new set id is the highest + 1 and is recorded in
     * maxSubGroup, and the copies go before the group-end row. For example, with sets 0 and 1
     * present, the new rows get set 2.
     */
    override fun duplicateGroupItems(groupId: Int) {
        Log.d(KEY_TAG, "duplicateGroupItems with id: $groupId")
        if (!isActiveGroupButton(groupId)) {
            Log.d(KEY_TAG, "group buttons isn't active. id: $groupId")
            return
        }
        var maxSubGroupId: Long = 0
        val clonedViewModels: MutableList<FormFieldViewModel> = arrayListOf()
        val all: MutableList<FormFieldViewModel> = arrayListOf()
        allFieldViewModels.value.forEach { viewModel ->
            if (viewModel.data.groupId == groupId) {

                maxSubGroupId = maxOf(maxSubGroupId, viewModel.data.setId)
                if (viewModel.data.setId == 0L) {
                    val data = viewModel.data.copy()
                    data.isInsideGroup = true
                    data.rootFieldId = viewModel.data.rootFieldId
                    data.nestedOptionId = viewModel.data.nestedOptionId
                    data.nestedOptions = viewModel.data.nestedOptions

                    if (viewModel is HeaderFormFieldViewModel) {
                        val clonedViewModel = HeaderFormFieldViewModel(data, viewModel.formField, this, true);
                        clonedViewModels.add(clonedViewModel);
                    } else if (viewModel is FieldBackedFormFieldViewModel) {
                        // No reportField and a null value, so the new set starts blank. A
                        // ReportField is made only when the row is first persisted.
                        val clonedViewModel = FieldBackedFormFieldViewModel(data, viewModel.formField, this, null, instanceDestroyedSubject, null);
                        clonedViewModels.add(clonedViewModel);
                    } else if (viewModel is DividerFormFieldViewModel) {
                        val clonedViewModel = DividerFormFieldViewModel(data, this);
                        clonedViewModels.add(clonedViewModel);
                    } else if (viewModel is GroupFormFieldViewModel) {
                        val newSetId = maxSubGroupId + 1
                        clonedViewModels.forEach { itViewModel -> itViewModel.data.setId = newSetId };
                        updateMaxSubGroup(groupId, newSetId)
                        all.addAll(clonedViewModels);
                    }
                }
            }
            all.add(viewModel);
        }
        allFieldViewModels.value = all
        updateFieldList()
    }

    /**
     * Headers are always kept so a collapsed one can be opened again. Other rows are dropped while
     * their header is collapsed, and then unselected nested children are removed. Indexes are
     * renumbered 0..n-1 so data.index equals the row's position in fieldViewModels. Hidden rows
     * keep their old index.
     */
    private fun updateFieldList() {
        fieldViewModels.value = allFieldViewModels.value.filter { formFieldViewModel -> formFieldViewModel.isHeader || !collapsedHeaders.contains(formFieldViewModel.data.headerId) }
        filterNestedOptionFieldList()
        // renumber index
        var index = 0
        fieldViewModels.value.forEach { formFieldViewModel ->
            formFieldViewModel.data.index = index
            index++
        }
    }

    /**
     * Keeps each nested-option root, then takes the rows right after it while their rootFieldId
     * equals the root's field id and their set matches. Of those, only the children of the
     * selected option are kept, and the run ends at the first row that fails, normally the
     * divider. For example, with root 9, options A (1) and B (2), children [A-x, A-y, B-z] and B
     * selected, only B-z stays. With nothing selected, all the children are dropped.
     */
    private fun filterNestedOptionFieldList() {
        val all: MutableList<FormFieldViewModel> = arrayListOf()
        var i = 0
        var skip: Int
        while (i < fieldViewModels.value.size) {
            if (fieldViewModels.value[i] !is FieldBackedFormFieldViewModel) {
                all.add(fieldViewModels.value[i])
                i++
                continue
            }
            val nestedOptionFormFieldViewModel = fieldViewModels.value[i] as FieldBackedFormFieldViewModel
            if (nestedOptionFormFieldViewModel.viewType == FormFieldViewModel.ViewType.NESTED_OPTIONS) {
                all.add(nestedOptionFormFieldViewModel)
                val selectedOption = getSelectedOptionOrNull(nestedOptionFormFieldViewModel)
                // nested fields follow their root field; only the selected option's ones are kept
                skip = i + 1
                while (skip < fieldViewModels.value.size) {
                    val nestedFormFieldViewModel = fieldViewModels.value[skip]
                    // Children store the root's data.fieldId, which the parser filled from
                    // formField.id, so comparing it with the root's formField.id matches.
                    if (nestedFormFieldViewModel.data.rootFieldId == null
                            || nestedFormFieldViewModel.data.rootFieldId != nestedOptionFormFieldViewModel.formField.id
                            || nestedFormFieldViewModel.data.setId != nestedOptionFormFieldViewModel.data.setId) {
                        break
                    }
                    if (selectedOption != null && nestedFormFieldViewModel.data.nestedOptionId!! == selectedOption.id) {
                        all.add(nestedFormFieldViewModel)
                    }
                    skip++
                }
                i = skip
                continue
            }
            all.add(nestedOptionFormFieldViewModel)
            i++
        }
        fieldViewModels.value = all
    }

    /**
     * Returns the first option that matches the root's current value, or null when the value is
     * null, no option matches or there are no options.
     */
    private fun getSelectedOptionOrNull(nestedOptionFormFieldViewModel: FieldBackedFormFieldViewModel): FormFieldOption? {
        for (option in nestedOptionFormFieldViewModel.options) {
            val selectedValue = nestedOptionFormFieldViewModel.currentValue.value ?: return null
            val isSelected = isValueContainOption(selectedValue, option)
            if (isSelected) {
                return option
            }
        }
        return null
    }


    /**
     * A String value matches an option by name, and a FormFieldOption matches by id. Any other
     * value type, such as a list, matches nothing.
     */
    private fun isValueContainOption(selectedValue: Any, option: FormFieldOption): Boolean {
        return when (selectedValue) {
            is String -> option.name == selectedValue
            is FormFieldOption -> option.id == selectedValue.id
            else -> false
        }
    }

    /**
     * Runs on IO in scope. ensureReport starts its own job and this one does not wait for it.
     * position must index the visible list, or an IndexOutOfBoundsException is thrown. The field
     * is marked dirty and saved only when the added file is within the file-picker size limit.
     * updateMaxSubGroup then lets the file count toward its group set.
     */
    fun onFileAdded(fileName: String, fileSize: Long, fileExtension: String, fileMimeType: String, filePath: String, position: Int): Job {
        return scope.launch(Dispatchers.IO) {
            ensureReport()
            val formFieldViewModel = fieldViewModels.value[position]
            if (formFieldViewModel !is FieldBackedFormFieldViewModel) {
                return@launch
            }
            val currentValue = formFieldViewModel.currentValue
            val reportField = reportField(formFieldViewModel, true)
            FileAttachmentAddUseCase(dbMetadata, fileName, fileSize, fileExtension, fileMimeType, filePath, reportField._id!!, FileAttachmentOwnerType.REPORT_FIELD, syncManager.accountManager, locationService.currentLocation.value)
                    .run()
                    .takeIf { !it.exceedsFilepickerSizeLimit() }
                    ?.run {
                        formFieldViewModel.reportField!!.dirtyAt = System.currentTimeMillis()
                        dbMetadata.putBlocking(formFieldViewModel.reportField!!)
                    }
            updateSyncField()
            updateMaxSubGroup(formFieldViewModel)
        }

    }

    /**
     * Rows that are not field-backed are ignored. The field is marked dirty only when the removed
     * file was within the size limit. The row must already have a reportField, or the `!!` throws.
     */
    fun onFileRemoved(filePosition: Int, file: FileAttachment): Job {
        return scope.launch(Dispatchers.IO) {
            val formFieldViewModel = fieldViewModels.value[filePosition] as? FieldBackedFormFieldViewModel
            formFieldViewModel?.run {
                FileAttachmentRemoveUseCase(file, dbMetadata).run()
                if (!file.exceedsFilepickerSizeLimit()) {
                    formFieldViewModel.reportField!!.dirtyAt = System.currentTimeMillis()
                    dbMetadata.putBlocking(formFieldViewModel.reportField!!)
                }
                updateSyncField()
            }

        }
    }

    /**
     * Like onFileRemoved, but the field is marked dirty and saved whatever the file size.
     */
    fun onFileUploadCancel(filePosition: Int, file: FileAttachment): Job {
        return scope.launch(Dispatchers.IO) {
            val formFieldViewModel = fieldViewModels.value[filePosition] as? FieldBackedFormFieldViewModel
            formFieldViewModel?.run {
                FileAttachmentRemoveUseCase(file, dbMetadata).run()
                formFieldViewModel.reportField!!.dirtyAt = System.currentTimeMillis()
                dbMetadata.putBlocking(formFieldViewModel.reportField!!)
                updateSyncField()
            }
        }
    }

    /**
     * Media and location changes are handled by the matching handle* function, with this view
     * model, on the IO dispatcher inside scope. onDeactivated cancels them if they are still
     * running, and the returned Job lets callers wait.
     */
    fun onImageAdded(filename: String, position: Int): Job {
        return scope.launch(Dispatchers.IO) {
            handleImageAdded(filename, position, this@FormViewModel)
        }
    }

    fun onImageRemoved(fieldPosition: Int, image: Image): Job {
        return scope.launch(Dispatchers.IO) {
           handleImageRemoved(fieldPosition, this@FormViewModel, image)
        }
    }

    /**
     * Signature and sketch additions carry both a file name and a display name through to their
     * handler.
     */
    fun onSignatureAdded(filename: String, name: String, position: Int): Job {
        return scope.launch(Dispatchers.IO) {
            handleSignatureAdded(filename, name, position, this@FormViewModel)
        }
    }

    fun onSignatureRemoved(fieldPosition: Int, signature: SignatureImage): Job {
        return scope.launch(Dispatchers.IO) {
           handleSignatureRemoved(fieldPosition, this@FormViewModel, signature)
        }
    }

    fun onSketchAdded(filename: String, name: String, position: Int): Job {
        return scope.launch(Dispatchers.IO) {
            handleSketchAdded(filename, name, position, this@FormViewModel)
        }
    }

    fun onSketchRemoved(fieldPosition: Int, sketchImage: SketchImage): Job {
        return scope.launch(Dispatchers.IO) {
            handleSketchRemoved(fieldPosition, this@FormViewModel,sketchImage)
        }
    }

    /**
     * The location, address and snapshot file path are forwarded together, so one call updates an
     * ADDRESS row's text and image.
     */
    fun currentLocationValueSet(location: LatLng?, address: String?, filepath: String?, position: Int): Job {
        return scope.launch(Dispatchers.IO) {
            handleCurrentLocationValueSet(address, position, filepath, this@FormViewModel, location)
        }
    }

    fun currentLocationRemoved(position: Int): Job {
        return scope.launch(Dispatchers.IO) {
            handleCurrentLocationRemoved(position, this@FormViewModel)
        }
    }

    /**
     * Builds a share e-mail and emits it through intents. ensureReport is started but not awaited.
     * The title falls back to the form name when reportTitle is null or empty. The `!!` throws
     * when no user is signed in.
     */
    fun sendEmail() {
        ensureReport()
        val user = syncManager.accountManager.user!!
        val userFullName = user.emailUserName
        val title = if (TextUtils.isEmpty(reportTitle)) form.name else reportTitle
        val subject = "$title created by $userFullName"
        val body = "$title: ${shareManager.shareURL(report)}" +
                "\n\n" +
                "Come back to this link at anytime to see the most current updated data on this report.\n\n" +
                userFullName
        intents.onNext(emailIntentMessage(subject, body))
    }

    /**
     * Suspends while reportFieldInBackground resolves the row's field on the IO dispatcher.
     */
    internal suspend fun reportField(from: FieldBackedFormFieldViewModel, dirtyIfCreating: Boolean): ReportField {
        return withContext(Dispatchers.IO) {
            reportFieldInBackground(from, this@FormViewModel, dirtyIfCreating)
        }
    }

    /**
     * Returns the row's cached field, or builds an unsaved ReportField linked to this report's
     * local and external ids and to the row's set. It caches that field on the row, so repeated
     * calls return the same instance. Nothing is written to the database here. dirtyAt is set only
     * when dirtyIfCreating is true.
     */
    internal fun reportFieldNotBlocking(from: FieldBackedFormFieldViewModel, dirtyIfCreating: Boolean): ReportField {
        Log.d(KEY_TAG, "return REPORT FIELD type: ${from.formField.type} :" + from.reportField)
        return if (from.reportField != null) {
            from.reportField!!
        } else {
            val field = ReportField(
                    _id = null,
                    id = null,
                    dirtyAt = if (dirtyIfCreating) System.currentTimeMillis() else null,
                    reportId = report._id,
                    updatedAt = null,
                    externalReportId = report.id,
                    externalFieldId = from.formField.id,
                    setId = from.data.setId,
                    text = null,
                    date = null,
                    time = null,
                    options = null,
                    chosenAnswer = null)
            from.reportField = field
            field
        }
    }

    /**
     * A null list counts as size 0.
     */
    private fun <T> nullableListSize(items: List<T>?): Int {
        return items?.let { it.size } ?: 0
    }

    /**
     * Saves the visible row at position when its value differs from the stored field. Positions
     * past the end and rows that are not field-backed are ignored. The value is converted by type,
     * compared with the row's ReportField, and only then copied, marked dirty and handed to
     * persistFieldChange.
     */
    override fun persistValue(position: Int) {
        Log.d("FINAL_ENSURE_REPORT", "persistValue $position")
        Log.d(KEY_TAG, "persistValue: $position")
        ensureReport()
        if (fieldViewModels.value.size <= position) {
            Log.d(KEY_TAG, "$position is bigger size")
            return
        }
        val formFieldViewModel = fieldViewModels.value[position] as? FieldBackedFormFieldViewModel
        if (formFieldViewModel == null) {
            Log.d(KEY_TAG, "Is not FieldBackedFormFieldViewModel! ${fieldViewModels.value[position]}")
            return
        } else {
            var reportField = reportFieldNotBlocking(formFieldViewModel, false)
            val currentValue = formFieldViewModel.currentValue.value
            val setId = formFieldViewModel.data.setId
            val selectedOption = currentValue as? FormFieldOption
            val selectedOptionId = selectedOption?.id
            var date: String? = null
            var time: String? = null
            var text: String? = null
            var selectedOptions: List<ReportField2MultiAnswer>? = null
            var mapSnapshot = MapSnapshot(null, null)
            // TIME goes from the display form to storage form, so "3:05 PM" becomes "15:05:00".
            // ADDRESS keeps both its text and its snapshot image. Media types store nothing in
            // these columns.
            when (formFieldViewModel.formField.type) {
                FormFieldType.DATE -> date = currentValue?.toString()
                FormFieldType.TIME -> time = (currentValue?.toString()?.let { to24Hour(it) })
                FormFieldType.MULTIPLE_OPTIONS -> selectedOptions = currentValue as List<ReportField2MultiAnswer>?
                FormFieldType.ADDRESS -> {
                    mapSnapshot = (currentValue as MapSnapshot?) ?: MapSnapshot(null, null)
                    text = currentValue?.toString()
                }
                FormFieldType.PHOTOS,
                FormFieldType.SIGNATURES,
                FormFieldType.SKETCHES,
                FormFieldType.FILE_ATTACHMENTS -> {
                    //do nothing
                }
                else -> {
                    text = currentValue?.toString()
                }
            }
            // reportTitle follows every edit, even ones that are not written below.
            if (formFieldViewModel.formField.type == FormFieldType.REPORT_TITLE) {
                reportTitle = text
            }

            Log.d(KEY_TAG, "position: $position  date: $date time: $time text: $text selectedOptions: null")
            Log.d(KEY_TAG, "position: $position  field date: ${reportField.date} time: ${reportField.time} text: ${reportField.text} selectedOptions: ${reportField.options}")

            // Media fields skip the comparison and go straight to persistValueInBackground. For
            // ADDRESS, a change from a null saved text to "" does not count. A title is saved only
            // when it is non-empty and differs from defaultTitle. For other types, any difference
            // in date, time, text (null and "" treated as equal) or chosen answer counts, as does
            // a non-empty saved options list or multi-answers that are neither equal nor both
            // empty.
            val needPutToDb = when (formFieldViewModel.formField.type) {
                FormFieldType.PHOTOS,
                FormFieldType.SIGNATURES,
                FormFieldType.SKETCHES,
                FormFieldType.FILE_ATTACHMENTS -> {
                    Log.d(KEY_TAG, "put field4 ${formFieldViewModel.formField.type}: $reportField")
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            persistValueInBackground(this@FormViewModel, reportField)
                        }
                    }
                    return
                }

                FormFieldType.ADDRESS -> (text != reportField.text && (reportField.text != null || text != "")) || mapSnapshot.image != reportField.mapSnapshot
                FormFieldType.REPORT_TITLE -> (text != defaultTitle) && !text.isNullOrEmpty()
                else -> {
                    date != reportField.date ||
                            time != reportField.time ||
                            (text != reportField.text && !(reportField.text == null && text == "")) ||
                            !(reportField.options.isNullOrEmpty() || nullableListSize(reportField.options) == 0) ||
                            !(selectedOptions == reportField.multiAnswers
                                    || nullableListSize(selectedOptions) == 0
                                    && nullableListSize(reportField.multiAnswers) == 0) ||
                            (selectedOptionId != reportField.chosenAnswer)
                }
            }
            // The row's reportField is replaced before the coroutine runs, so the next
            // persistValue compares against the new values. reportField now points to
            // newReportField, so persistFieldChange receives the same instance twice.
            if (needPutToDb) {
                val dirtyAt = System.currentTimeMillis()
                val newReportField = reportField.copy(dirtyAt = dirtyAt, date = date, time = time,
                        text = text, chosenAnswer = selectedOptionId, mapSnapshot = mapSnapshot.image, setId = setId)
                formFieldViewModel.reportField = newReportField
                updateMaxSubGroup(formFieldViewModel)
                reportField = newReportField
                Log.d(KEY_TAG, "put field4 ${formFieldViewModel.formField.type}: $reportField")
                scope.launch {
                    persistFieldChange(formFieldViewModel, this@FormViewModel, newReportField, selectedOptions, reportField)
                }
            }
        }
    }

    /**
     * Syncs the multi-answer link rows with the selection, matched by multiAnswerId. New
     * selections get a new dirty link. Saved links whose deleted flag differs are updated, and
     * saved links no longer selected are marked deleted. For example, with saved {1, 2} and
     * selected {2, 3}: 3 is created, 1 is marked deleted, and 2 is left alone. Deleted links
     * without a server id are removed from the database; the rest are saved in one batch.
     */
    internal fun updateMultiOptions(field: ReportField, options: List<ReportField2MultiAnswer>?) {
        if (field._id == null && field.id == null) {
            return // поле репорта ещё не записано в базу
        }
        val selectedOptions = mutableListOf<ReportField2MultiAnswer>()
        if (options != null) {
            selectedOptions.addAll(options)
        }
        val savedOptions = db.getListBlocking(ReportField2MultiAnswer::class.java, ReportField2MultiAnswerTable.reportFieldQuery(field._id, field.id))
        val outdatedOptions = mutableListOf<ReportField2MultiAnswer>()
        selectedOptions.forEach { selectedOption ->
            val outdatedOption = savedOptions.firstOrNull { it.multiAnswerId == selectedOption.multiAnswerId }
            if (outdatedOption == null) {
                val newOut = ReportField2MultiAnswer(selectedOption.multiAnswerId, field._id, field.id)
                newOut.dirtyAt = Date().time
                outdatedOptions.add(newOut)
            } else if (selectedOption.isDeleted != outdatedOption.isDeleted) { // а почему оно тут сейчас может быть отмеченным как удалённое?
                outdatedOption.dirtyAt = Date().time
                outdatedOption.isDeleted = selectedOption.isDeleted
                outdatedOptions.add(outdatedOption)
            }
        }

        savedOptions.forEach { savedOption ->
            val filterAnswer = selectedOptions.firstOrNull { it.multiAnswerId == savedOption.multiAnswerId }
            if (filterAnswer == null) {
                savedOption.dirtyAt = Date().time
                savedOption.isDeleted = true
                outdatedOptions.add(savedOption)
            }
        }

        outdatedOptions
                .filter { it.isDeleted && it.id == null }
                .forEach {
                    db.deleteBlocking(it)
                }
        val dirtyOutdatedOptions = outdatedOptions.filter { (it.isDeleted && it.id != null) || !it.isDeleted }.toMutableList()
        if (dirtyOutdatedOptions.isNotEmpty()) {
            dbMetadata.putListBlocking(dirtyOutdatedOptions)
        }
    }

    /**
     * Scans the full list, including hidden rows and group copies. Returns -1 when every row is
     * valid.
     */
    fun findFirstNotValidFieldIndex(): Int {
        return allFieldViewModels.value.indexOfFirst { field -> !field.isValidCurrentValue() }
    }

    /**
     * Counts non-empty fillable rows across the full list, hidden ones included.
     */
    fun findCountOfFilledFields(): Int {
        return allFieldViewModels.value.count { !it.isEmpty() && it.isFillable() }
    }


    /**
     * Location updates and the FORM active screen are tied to the screen being active.
     */
    override fun onActivated() {
        super.onActivated()
        locationService.start()
        syncManager.activeScreen = ActiveScreen.FORM
    }

    override fun onDeactivated() {
        super.onDeactivated()
        locationService.stop()
        syncManager.clearActiveScreen()
        // Cancels jobs in scope that are still running, such as file or image handling.
        // Cancellation is cooperative, so a blocking database call already in progress finishes
        // first.
        scope.coroutineContext.cancelChildren()
    }

    fun restartLocationService() {
        locationService.stop()
        locationService.start()
    }

    /**
     * Converts a stored field into the row's starting value. TIME goes from "15:05:00" to "3:05
     * PM". ADDRESS is always a MapSnapshot, even with no field. Media rows start with an empty
     * list that the link subscriptions fill later. A missing title becomes "", and other types
     * give the text or null.
     */
    private fun initialValue(field: ReportField?, type: FormFieldType): Any? {
        return when (type) {
            FormFieldType.DATE -> field?.date
            FormFieldType.TIME -> field?.time?.let { toAmPm(it) }
            FormFieldType.MULTIPLE_OPTIONS -> field?.multiAnswers
            FormFieldType.ADDRESS -> {
                MapSnapshot(field?.text, field?.mapSnapshot)
            }
            FormFieldType.PHOTOS,
            FormFieldType.SIGNATURES,
            FormFieldType.SKETCHES,
            FormFieldType.FILE_ATTACHMENTS -> emptyList<Any>()
            FormFieldType.REPORT_TITLE -> field?.text ?: ""
            else -> field?.text
        }
    }

    /**
     * Makes two separate decisions on IO. A temporary report stops being temporary once a fillable
     * row has content, unless the only filled row is the title still set to defaultTitle; for
     * example, count 1 with a default title stays temporary, while count 2 does not. Promotion
     * also stamps dirtyAt and the current location, if there is one. Then the visible flag is
     * cleared when the report is sufficient, or set again when it no longer is.
     */
    fun ensureReport(): Job {
        return scope.launch(Dispatchers.IO) {
            Log.d(KEY_TAG, "ensureReport temporary: ${report.temporary} visible: ${report.visible}")
            var newTemporary = report.temporary
            var newRequiredAlert = report.visible
            if (report.temporary) {
                Log.d(KEY_TAG, "is temporary")
                val countOfFilledFields = findCountOfFilledFields()
                if (countOfFilledFields > 0) {
                    Log.d(KEY_TAG, "user filled at least 1 element")
                    val defaultReportTitleOnly = countOfFilledFields == 1 && isReportTitleDefault()
                    if (defaultReportTitleOnly) {
                        Log.d(KEY_TAG, "filled element is default report title")
                    } else {
                        report.dirtyAt = System.currentTimeMillis()
                        newTemporary = false
                        val location = locationService.currentLocation.value
                        if (location != null) {
                            report.lat = location.latitude
                            report.lng = location.longitude
                            report.locationRadius = location.accuracy.toDouble()
                            report.locationAge = location.age()
                        }
                    }
                }
            }
            if (report.visible) {
                Log.d(KEY_TAG, "report is notCompleted")
                if (isReportSufficient()) {
                    Log.d(KEY_TAG, "user filled all required fields, don't mark it in red")
                    newRequiredAlert = false
                }
            } else {
                Log.d(KEY_TAG, "report isn't notCompleted")
                if (!isReportSufficient()) {
                    Log.d(KEY_TAG, "user removed required field, mark it in red")
                    newRequiredAlert = true
                }
            }
            // The report is written and synced only when either flag changed. After promotion,
            // temporary is false, so updateSyncField does push it.
            if (report.temporary != newTemporary || report.visible != newRequiredAlert) {
                Log.d(KEY_TAG, "changes detected temporary: $newTemporary red: $newRequiredAlert")
                report.temporary = newTemporary
                report.visible = newRequiredAlert
                Log.d(KEY_TAG, "update report $report")
                dbMetadata.putBlocking(report)
                updateSyncField()
            }
        }
    }

    private fun updateReport() {
        dbMetadata.putBlocking(report)
    }

    /**
     * Needs every row to be valid and at least one to be filled, so an untouched form is never
     * sufficient.
     */
    private fun isReportSufficient(): Boolean {
        Log.d("DEBUG", "isReportSufficient() findFirstNotValidFieldIndex = ${findFirstNotValidFieldIndex()}, findCountOfFilledFields = ${findCountOfFilledFields()}")
        return findFirstNotValidFieldIndex() == -1
                && findCountOfFilledFields() > 0
    }

    /**
     * The first REPORT_TITLE row decides, and with none it returns false. defaultTitle carries the
     * date from construction, so a title defaulted on an earlier day does not compare equal.
     */
    fun isReportTitleDefault(): Boolean {
        allFieldViewModels.value
                .forEach { viewModel ->
                    if (viewModel.viewType == FormFieldViewModel.ViewType.REPORT_TITLE) {
                        viewModel as FieldBackedFormFieldViewModel
                        return viewModel.currentValue.value == defaultTitle
                    }
                }
        return false
    }

    /**
     * Locale.US keeps the AM/PM markers English whatever the device locale is. Text that does not
     * parse as "h:mm a" throws ParseException.
     */
    private fun to24Hour(time: String): String {
        val sdf = SimpleDateFormat("h:mm a", Locale.US)
        val dt = sdf.parse(time)
        val sdfNew = SimpleDateFormat("HH:mm:ss", Locale.US)
        return sdfNew.format(dt)
    }

    /**
     * The reverse conversion, from stored "HH:mm:ss" to "h:mm a". It throws ParseException on
     * other formats.
     */
    private fun toAmPm(time: String): String {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.US)
        val dt = sdf.parse(time)
        val sdfNew = SimpleDateFormat("h:mm a", Locale.US)
        return sdfNew.format(dt)
    }

    /**
     * Temporary reports are never handed to syncHelper, so nothing from this screen syncs until
     * ensureReport promotes the report.
     */
    internal fun updateSyncField() {
        if (!report.temporary) {
            syncHelper.updateRootObject(report)
        }
    }

    /**
     * true sets requiredAlert and saves the report. false only clears isNew in memory, with no
     * write here.
     */
    fun setRequireReportAlert(onFinishedClicked: Boolean) {
        if (onFinishedClicked) {
            report.requiredAlert = true
            updateReport()
        } else {
            report.isNew = false
        }
    }

    /**
     * Reads the fields again from the database rather than from the rows. Returns -2 for a
     * temporary report with no saved fields. Otherwise, if any field has dirtyAt set, it returns
     * 11 when the report has no server id and 12 when it does. It returns -1 in all other cases.
     */
    fun getCurrentReportStatusBeforeEmailing(): Int {
        val currentReport = report.copy()
        val fields = db.getListBlocking(ReportField::class.java, ReportFieldTable.reportQuery(currentReport._id, currentReport.id))
        if (currentReport.temporary && fields.isEmpty()) {
            return -2
        }
        val isDirtyFieldFound = fields.find { it.dirtyAt != null } != null
        if (isDirtyFieldFound) {
            return if (currentReport.id == null) {
                11
            } else {
                12
            }
        }
        return -1
    }

    /**
     * Runs handleFinalEnsureReportTitle on IO with this view model. init calls it with 0 and 0.
     */
    fun finalEnsureReportTitle(invalidFieldIndex: Int, countOfFilledFields: Int): Job {
        return scope.launch(Dispatchers.IO) {
            handleFinalEnsureReportTitle(invalidFieldIndex, countOfFilledFields, this@FormViewModel)
        }
    }

    /**
     * Throws if no file is selected, and returns null if the id matches no row.
     */
    private fun getSelectedFile(): FileAttachment? {
        return db.getBlocking(FileAttachment::class.java, FileAttachmentTable.idQuery(selectedFileId!!))
    }
}
