/*
 * Base for view models that list database rows of one type for a project, optionally grouped into
 * folders. Construction injects dependencies through the app component and reads the project and
 * folder values from the bundle. Subclasses must then call one of the initQueries overloads after
 * their own fields are set. That call binds the query results into unfilteredListData and triggers
 * refiltering whenever selectedFolder changes. Of the folder state, only selectedFolder is written
 * by saveState and read back by restoreState.
 */
package com.elrilix.whitelabel.viewmodel

import android.content.Context
import android.net.Uri

import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.AppComponent
import com.elrilix.whitelabel.dagger.ComponentReflectionInjector
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.extensions.bindTo
import com.elrilix.whitelabel.extensions.getListAsObservable
import com.elrilix.whitelabel.syncmanager.SyncManager
import com.elrilix.whitelabel.util.Command
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import com.pushtorefresh.storio.sqlite.queries.Query

import java.util.Collections
import java.util.Comparator

import javax.inject.Inject

abstract class FileListViewModel<DataType : Any>(bundle: JvmBundle) : FilterableListViewModel<DataType>(bundle) {

    companion object {
        const val KEY_EXTERNAL_PROJECT_ID = "FileListViewModel.projectId"
        const val KEY_SELECTED_FOLDER_ID = "FileListViewModel.selectedFolderId"
        const val KEY_SELECTED_FOLDER_NAME = "FileListViewModel.selectedFolderName"
    }

    @Inject
    lateinit var db: StorIOSQLite
    @Inject
    lateinit var context: Context
    @Inject
    lateinit var syncManager: SyncManager
    @Inject
    lateinit var config: Config
    @Inject
    lateinit var analytics: Analytics
    override var title: String = "File Cabinet"

    var selectedFileId: Long? = null

    val folders = Variable(emptyList<FolderNameId>())
    /**
     * Throws during construction if the bundle has no project id.
     */
    val externalProjectId: Long = bundle.long(KEY_EXTERNAL_PROJECT_ID)!!
    /**
     * Null means that no folder has been chosen yet.
     */
    val selectedFolder : Variable<Long?> = Variable(null)
    open val hasFolders = false
    /**
     * Read once from the constructing bundle and never updated. This is separate from
     * selectedFolder, even though saveState writes selectedFolder under this same key.
     */
    val selectedFolderId : Long? = bundle.long(KEY_SELECTED_FOLDER_ID)
    val selectedFolderName : String? = bundle.string(KEY_SELECTED_FOLDER_NAME)

    abstract val dataTypeClass : Class<DataType>
    abstract val allObjectsQuery : Query
    abstract val downloadCommand : Command<Unit, Uri>
    abstract val hasCashedFile: Boolean
    abstract fun titleForModel(model: DataType): String
    abstract fun descForModel(model: DataType): String
    abstract fun trackItemClick()

    init {
        // Fills every @Inject field. It must run before config is read on the next line, since
        // reading a lateinit property before it is set throws.
        ComponentReflectionInjector(AppComponent::class.java,
                DaggerService.getAppComponent()).inject(this)

        title = config.fileCabinetDisplay
    }

    /**
     * Both subscriptions last until instanceDestroyedSubject emits. The query is read through the
     * abstract members, so the subclass must be fully initialized before this is called.
     */
    fun initQueries() {
        db.getListAsObservable(dataTypeClass, allObjectsQuery)
                .takeUntil(instanceDestroyedSubject)
                .bindTo(unfilteredListData)

        selectedFolder.asObservable()
                .takeUntil(instanceDestroyedSubject)
                .subscribe {
                    // Emits onto additionalFilterUpdated so that listData recombines and applies
                    // additionalFilter again with the new folder.
                    additionalFilterUpdated.onNext(null)
                }
    }

    /**
     * Works like the other overload, but each emitted list is sorted with the comparator before it
     * reaches unfilteredListData.
     */
    fun initQueries(comparator: Comparator<DataType>) {
        db.getListAsObservable(dataTypeClass, allObjectsQuery)
                .takeUntil(instanceDestroyedSubject)
                .map {
                    // Sorts a new ArrayList copy, so the list emitted by the query is left
                    // unchanged.
                    val list = ArrayList<DataType>()
                    list.addAll(it)
                    Collections.sort(list, comparator)
                    list
                }
                .bindTo(unfilteredListData)

        selectedFolder.asObservable()
                .takeUntil(instanceDestroyedSubject)
                .subscribe {
                    additionalFilterUpdated.onNext(null)
                }
    }


    override fun saveState(): JvmBundle {
        // A null folder is stored under the key as null.
        return super.saveState().put(KEY_SELECTED_FOLDER_ID, selectedFolder.value)
    }

    override fun restoreState(bundle: JvmBundle) {
        super.restoreState(bundle)
        // Writes through selectedFolder, which the subscription set up in initQueries observes.
        selectedFolder.value = bundle.long(KEY_SELECTED_FOLDER_ID)
    }

    fun hasInternetConnection(): Boolean {
        // Returns the current value held by the sync manager's connected variable.
        return syncManager.connected.value
    }
}
