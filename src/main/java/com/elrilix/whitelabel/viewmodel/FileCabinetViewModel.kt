/*
 * Drives the file cabinet screen. It lists CabinetFile rows for one external project, keeps only
 * those whose cabinetId equals the selected folder, and matches search text against uiTitle
 * without regard to case. The init block binds the non-deleted Cabinet rows into folders, then
 * calls initQueries so the base class starts streaming the project's files. Downloading and the
 * cache check both load the row for selectedFileId and use the same title-based name, so a
 * downloaded file is found again under that name.
 */
package com.elrilix.whitelabel.viewmodel

import android.net.Uri

import com.elrilix.whitelabel.db.CabinetTable
import com.elrilix.whitelabel.db.FileTable
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.model.Cabinet
import com.elrilix.whitelabel.model.CabinetFile
import com.elrilix.whitelabel.util.Command
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.RxDownloader
import com.pushtorefresh.storio.sqlite.queries.Query

class FileCabinetViewModel(bundle: JvmBundle): FileListViewModel<CabinetFile>(bundle) {

    companion object {
        /**
         * Puts the project id into the bundle because the base constructor reads it with a
         * non-null assertion and throws without it.
         */
        fun create(externalProjectId: Long): FileCabinetViewModel {
            return FileCabinetViewModel(JvmBundle().put(FileListViewModel.KEY_EXTERNAL_PROJECT_ID, externalProjectId))
        }
        private const val APPLICATION_PDF_TYPE = "application/pdf"
    }

    private val rxDownloader: RxDownloader by lazy {
        RxDownloader.instance(context)
    }

    override var title = "File Cabinet"

    override  val searchFilter: (CabinetFile, String) -> Boolean = { value, search ->
        (value.uiTitle ?: "").contains(search, ignoreCase = true)
    }

    override var searchPlaceholder =  "Search Files"
    /**
     * Reads selectedFolder.value each time an item is filtered, so a new folder takes effect once
     * the base class pushes a filter refresh.
     */
    override val additionalFilter: (CabinetFile) -> Boolean =  { it -> it.cabinetId == selectedFolder.value }
    override val dataTypeClass: Class<CabinetFile> = CabinetFile::class.java
    override val hasFolders = true

    /**
     * Loads the selected file and hands its URL, its cache name, the PDF type and its updatedAt
     * time to downloadIfNeed. When updatedAt is null, 0 is passed.
     */
    override val downloadCommand: Command<Unit, Uri> = Command {
        val cabinetFile = selectedCabinetFile
        rxDownloader.downloadIfNeed(cabinetFile.file.url, getFormattedFileName
        (cabinetFile), APPLICATION_PDF_TYPE, cabinetFile.updatedAt?.time ?: 0)
    }

    override val hasCashedFile: Boolean
        get() {
            val cabinetFile = selectedCabinetFile
            return rxDownloader.hasCashedFile(getFormattedFileName(cabinetFile))
        }

    /**
     * The call to initQueries happens here rather than in the base init, because dataTypeClass is
     * a field of this class and is not yet set while the base constructor runs.
     */
    init {
        titleVariable.value = config.fileCabinetDisplay

        db.getListAsObservable(Cabinet::class.java, CabinetTable.NOT_DELETED_QUERY)
            .map { it.map { FolderNameId(it.name, it.id!!) } }
            .takeUntil(instanceDestroyedSubject)
            .bindTo(folders)

        initQueries()
    }

    /**
     * This is a getter, so the query is rebuilt from externalProjectId on every read.
     */
    override val allObjectsQuery: Query
        get() = FileTable.filesForProjectQuery(externalProjectId)

    override fun onActivated() {
        super.onActivated()
        // Only requests fresh cabinets and files. New rows reach the screen through the database
        // observables bound in init.
        syncManager.fetchCabinets()
        syncManager.fetchFiles()
    }

    override fun titleForModel(model: CabinetFile) = model.title

    override fun descForModel(model: CabinetFile) = ""

    override fun trackItemClick() {

    }

    /**
     * For example, the title "Plan" gives "cab_Plan.pdf". Files that share a title share one cache
     * name.
     */
    private fun getFormattedFileName(cabinetFile: CabinetFile):String {
        return "cab_${cabinetFile.title}.pdf"
    }

    /**
     * Performs a blocking database read on every access. It throws if selectedFileId is null or if
     * no row matches that id.
     */
    private val selectedCabinetFile: CabinetFile
        get() {
            return db.getBlocking(CabinetFile::class.java, FileTable.idQuery(selectedFileId!!))!!
        }
}
