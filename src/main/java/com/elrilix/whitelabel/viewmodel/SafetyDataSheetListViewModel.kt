/*
 * Lists a project's safety data sheets, sorted and searchable by name, and checks or downloads the
 * PDF of the selected sheet. It extends FileListViewModel by supplying the project query, a name
 * filter, a sort comparator, and a title and description for each row. Each activation also starts
 * a sync fetch of sheets. The cache check and the download both read the selected sheet from the
 * database by selectedFileId. They build a file name from the sheet's name and PDF id, then ask
 * RxDownloader.
 */
package com.elrilix.whitelabel.viewmodel

import android.net.Uri
import com.elrilix.whitelabel.R
import com.elrilix.whitelabel.db.SafetyDataSheetTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.SafetyDataSheet
import com.elrilix.whitelabel.util.Command
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.RxDownloader
import com.pushtorefresh.storio.sqlite.queries.Query
import rx.Observable

class SafetyDataSheetListViewModel(
        bundle: JvmBundle
) : FileListViewModel<SafetyDataSheet>(bundle) {

    companion object {
        /**
         * Wraps the project id in a bundle under the FileListViewModel.projectId key.
         */
        fun create(externalProjectId: Long): SafetyDataSheetListViewModel =
                SafetyDataSheetListViewModel(JvmBundle().put("FileListViewModel.projectId", externalProjectId))
    }

    override var title: String = "Safety Data Sheets"

    override val searchFilter: (SafetyDataSheet, String) -> Boolean = { sds, filter ->
        sds.name.contains(filter, true)
    }

    override var searchPlaceholder: String = "Search"

    override val dataTypeClass: Class<SafetyDataSheet> = SafetyDataSheet::class.java

    override val allObjectsQuery: Query = SafetyDataSheetTable.projectQuery(externalProjectId)

    /**
     * Null when the sheet has no PDF; name Acetone with PDF id 7 gives Acetone-7.pdf, the name
     * used for both the cache lookup and the download.
     */
    private val SafetyDataSheet.filename: String?
        get() = pdf?.let { "${name}-${it.id}.pdf" }

    override fun onActivated() {
        super.onActivated()
        // Runs after the base activation, so every activation refreshes the sheets from sync.
        syncManager.fetchSafetyDataSheets()
    }

    /**
     * Needs selectedFileId to be set and the sheet to exist in the database, or the !! operators
     * throw; a sheet without a PDF reports false.
     */
    override val hasCashedFile: Boolean
        get() {
            val sds = getBlocking(db, SafetyDataSheet::class.java,
                    SafetyDataSheetTable.idQuery(selectedFileId!!))!!
            return sds.filename
                    ?.let { RxDownloader.instance(context).hasCashedFile(it) }
                    ?: false
        }

    /**
     * Emits Uri.EMPTY instead of downloading when the selected sheet has no PDF.
     */
    override val downloadCommand: Command<Unit, Uri> = Command<Unit, Uri> {
        val sds = getBlocking(db, SafetyDataSheet::class.java,
                SafetyDataSheetTable.idQuery(selectedFileId!!))!!
        sds.filename
                ?.let { RxDownloader.instance(context).download(sds.pdf!!.file, it, "application/pdf") }
                ?: Observable.just<Uri>(Uri.EMPTY)
    }

    init {
        // Sort by name, ignoring case and non-alphanumeric characters; nulls go last
        initQueries(Comparator { o1, o2 ->
            when {
                o1 == null -> 1
                o2 == null -> -1
                else -> {
                    // Upper-cases and then strips non-alphanumerics, so "n-Butanol" compares as
                    // "NBUTANOL" and punctuation does not affect the order.
                    val lhs = o1.name.toUpperCase().replace(Regex("[^A-Za-z0-9]", RegexOption.IGNORE_CASE), "")
                    val rhs = o2.name.toUpperCase().replace(Regex("[^A-Za-z0-9]", RegexOption.IGNORE_CASE), "")
                    lhs.compareTo(rhs)
                }
            }
        })
        // Config values replace the defaults declared above, because those property initializers
        // run before this init block.
        title = config.safetyDataSheetsDisplay
        searchPlaceholder = config.safetyDataSheetsSearchDisplay
    }

    override fun titleForModel(model: SafetyDataSheet): String = model.name

    /**
     * Shows only the first entry of each hazard field, or two spaces when it is null or empty,
     * joined with "  |  " separators.
     */
    override fun descForModel(model: SafetyDataSheet) = "${context.getString(R.string.health)}: ${model.health?.firstOrNull()?.toString() ?: "  "}"
            .plus("  |  ")
            .plus("${context.getString(R.string.flammability)}: ${model.flammability?.firstOrNull()?.toString()
                    ?: "  "}")
            .plus("  |  ")
            .plus("${context.getString(R.string.physical_hazards)}: ${model.physicalHazards?.firstOrNull()?.toString()
                    ?: "  "}")
            .plus("  |  ")
            .plus("${context.getString(R.string.ppe)}: ${model.ppe?.firstOrNull()?.toString() ?: "  "} ")


    override fun trackItemClick() {
        analytics.eventTapSDSItemSelected()
    }
}
