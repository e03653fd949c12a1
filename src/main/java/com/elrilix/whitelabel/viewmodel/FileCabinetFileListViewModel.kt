/*
 * Shows the cabinet files of one folder in a project, lets the user filter them by title, and
 * downloads the selected file as a PDF. Construction runs initQueries, and each activation asks
 * the sync manager to fetch files. The download command and the cache check both load the selected
 * file from the database by selectedFileId and build the same "cab_<title>.pdf" name, so they
 * refer to the same cached file.
 */
package com.elrilix.whitelabel.viewmodel

import android.net.Uri
import android.util.Log

import com.elrilix.whitelabel.db.FileTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.CabinetFile
import com.elrilix.whitelabel.util.Command
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.RxDownloader
import com.pushtorefresh.storio.sqlite.queries.Query

class FileCabinetFileListViewModel(bundle: JvmBundle) : FileListViewModel<CabinetFile>(bundle) {

    override var title = Config.FILE_CABINET_DISPLAY

    override val searchPlaceholder = "Search Files"

    override val dataTypeClass = CabinetFile::class.java

    /**
     * Matches by case-insensitive substring on uiTitle; a null uiTitle counts as empty, so it
     * matches only an empty search.
     */
    override val searchFilter: (CabinetFile, String) -> Boolean = { value, search -> value.uiTitle.orEmpty().contains(search!!, ignoreCase = true) }

    /**
     * Lazy, so the downloader is created from context on first use rather than during
     * construction.
     */
    private val rxDownloader by lazy {
        RxDownloader.instance(context)
    }

    override val downloadCommand = Command<Unit, Uri> {
        val file = selectedCabinetFile
        val formattedFileName = getFormattedFileName(file)
        Log.d("CUSTOM-TRACE", "url: ${file.file.url}")
        // updatedAt in milliseconds is passed to the downloader, or 0 when the file has no update
        // time.
        rxDownloader.downloadIfNeed(file.file.url, formattedFileName, APPLICATION_PDF_TYPE, file.updatedAt?.time ?: 0)
    }

    companion object {
        /**
         * The selectedFolderId key written here is the one allObjectsQuery reads back.
         */
        fun create(externalProjectId: Long, selectedFolderId: Long, selectedFolderName: String) =
            FileCabinetFileListViewModel(JvmBundle().apply {
                put("FileListViewModel.projectId", externalProjectId)
                put("FileListViewModel.selectedFolderId", selectedFolderId)
                put("FileListViewModel.selectedFolderName", selectedFolderName)
            })

        const val APPLICATION_PDF_TYPE = "application/pdf"
    }

    init {
        initQueries()
    }

    override fun onActivated() {
        super.onActivated()
        syncManager.fetchFiles()
    }

    override fun trackItemClick() {
    }

    override fun titleForModel(model: CabinetFile) = model.uiTitle.orEmpty()

    override fun descForModel(model: CabinetFile) = ""

    /**
     * Uses the same formatted name as downloadCommand, so the check looks for the file that
     * command saves.
     */
    override val hasCashedFile: Boolean
        get() {
            val formattedFileName = getFormattedFileName(selectedCabinetFile)
            return rxDownloader.hasCashedFile(formattedFileName)
        }

    override val allObjectsQuery: Query
        get() = FileTable.filesForProjectInFolderQuery(externalProjectId, bundle.long("FileListViewModel.selectedFolderId"))

    /**
     * Runs a blocking database lookup on every access and throws if selectedFileId is null or no
     * row matches.
     */
    private val selectedCabinetFile: CabinetFile
        get() = db.getBlocking(CabinetFile::class.java, FileTable.idQuery(selectedFileId!!))!!

    /**
     * Built from title, not uiTitle; a title of "Plan" gives "cab_Plan.pdf".
     */
    private fun getFormattedFileName(cabinetFile: CabinetFile) = "cab_${cabinetFile.title}.pdf"
}
