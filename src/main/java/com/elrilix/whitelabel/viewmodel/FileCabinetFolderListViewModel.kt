/*
 * Lists a project's file-cabinet folders, built from every non-deleted cabinet in the local
 * database and sorted by name, with name search. Injection in init must run before
 * getProjectFolders, because that call reads db. Each activation fetches cabinets and files, and
 * the observable query pushes table changes into unfilteredListData.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.CabinetTable
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.model.Cabinet
import com.elrilix.whitelabel.model.Folder
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.pushtorefresh.storio.sqlite.StorIOSQLite

import javax.inject.Inject

class FileCabinetFolderListViewModel(bundle: JvmBundle) : SearchableListViewModel<Folder>("Folders", bundle) {

    companion object {
        fun create(externalProjectId: Long) =
            FileCabinetFolderListViewModel(JvmBundle().put(KEY_EXTERNAL_PROJECT_ID, externalProjectId))
        const val KEY_EXTERNAL_PROJECT_ID = "FileCabinetFoldersViewModel.projectId"
    }

    @Inject
    lateinit var analytics: Analytics

    @Inject
    lateinit var db: StorIOSQLite

    @Inject
    lateinit var syncManager: SyncManager

    override var title = Config.FILE_CABINET_DISPLAY

    override val searchFilter: (Folder, String) -> Boolean = { value, search -> value.name.contains(search!!, ignoreCase = true) }

    override val searchPlaceholder = "Search Folder Name"

    /**
     * Throws during construction if the key is missing; create always sets it.
     */
    val externalProjectId = bundle.long(KEY_EXTERNAL_PROJECT_ID)!!

    init {
        DaggerService.appComponent.inject(this)
        getProjectFolders()
    }

    override fun dataToString(data: Folder) = data.name

    private fun getProjectFolders() {
        // Stops emitting once the instance is destroyed; each cabinet becomes a Folder with the
        // same id and name, sorted ignoring case, so "beta" and "Alpha" become "Alpha", "beta".
        db.getListAsObservable(Cabinet::class.java, CabinetTable.NOT_DELETED_QUERY)
            .takeUntil(instanceDestroyedSubject)
            .map { it.map {Folder(it.id!!, it.name) }}
            .map { it.sortedWith( Comparator { s1, s2 -> s1.name.compareTo(s2.name, ignoreCase = true) } ) }
            .subscribe{ unfilteredListData.value = it }
    }

    override fun onActivated() {
        super.onActivated()
        syncManager.fetchCabinets()
        syncManager.fetchFiles()
    }

}
