/*
 * Backs one project's screen, which lists its feature sections. Callers build it through create,
 * which stores the project's external id in the bundle. Init injects dependencies, loads the
 * project synchronously, and then removes the sections that config disables. title(item) gives
 * each remaining section's label in upper case, and expandedPosition tracks row state.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.analytics.Analytics
import com.elrilix.whitelabel.dagger.DaggerService
import com.elrilix.whitelabel.db.ProjectTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.Project
import com.elrilix.whitelabel.util.Config
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.Variable
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import javax.inject.Inject

class ProjectViewModel(bundle: JvmBundle) : ViewModel(bundle) {
    companion object {
    //region Fields
    val KEY_EXTERNAL_PROJECT_ID = "ProjectViewModel.projectId"
    //endregion

    fun create(project: Project) : ProjectViewModel {
        // init reads this key back, so create is the way to supply the id.
        return ProjectViewModel(JvmBundle().put(KEY_EXTERNAL_PROJECT_ID, project.id))
    }
    }

    //region Injected
    @Inject lateinit var db : StorIOSQLite
    @Inject lateinit var config: Config
    @Inject lateinit var analytics: Analytics
    //endregion

    val project: Project

    override val title: String
        get() = project.name

    val rowItems : List<ProjectItemViewModel>
    /**
     * Starts at -1, which is outside every index of rowItems.
     */
    val expandedPosition = Variable(-1)

    init {
        DaggerService.appComponent.inject(this)
        isTitleCentered.value = false

        // Throws if the bundle has no id under this key, for example when the constructor is
        // called directly with an empty bundle.
        val projectId = bundle.long(KEY_EXTERNAL_PROJECT_ID)!!

        // This is a blocking read by external id. A missing row throws on !!, so the project must
        // already be in the local database.
        project = db.getBlocking(Project::class.java, ProjectTable.externalIdQuery(projectId))!!

        // Starts from every enum entry in declaration order, and each disabled feature removes its
        // entry; for example, hasProcedures false drops PROCEDURES. MOBILE_FORMS is never removed.
        var items = ProjectItemViewModel.values().toList()
        if (!config.hasObservations) {
            items -= ProjectItemViewModel.INSPECTIONS
        }
        if (!config.hasToolboxTalks) {
            items -= ProjectItemViewModel.TOOLBOX_TALKS
        }
        if (!config.hasProcedures) {
            items -= ProjectItemViewModel.PROCEDURES
        }
        if (!config.hasProcessFlows) {
            items -= ProjectItemViewModel.PROCESS_FLOWS
        }
        if (!config.hasSafetyDataSheets) {
            items -= ProjectItemViewModel.SAFETY_DATA_SHEETS
        }
        rowItems = if (!config.hasFileCabinet) items - ProjectItemViewModel.FILE_CABINET else items

    }

    fun title(item: ProjectItemViewModel): String {
        // The when covers every enum entry with no else, so adding an entry requires a new branch
        // here.
        return when (item) {
            ProjectItemViewModel.INSPECTIONS -> config.observationsDisplay.toUpperCase()
            ProjectItemViewModel.MOBILE_FORMS -> config.mobileFormsDisplay.toUpperCase()
            ProjectItemViewModel.TOOLBOX_TALKS -> config.toolboxTalksDisplay.toUpperCase()
            ProjectItemViewModel.PROCEDURES -> config.proceduresDisplay.toUpperCase()
            ProjectItemViewModel.PROCESS_FLOWS -> config.processFlowsDisplay.toUpperCase()
            ProjectItemViewModel.FILE_CABINET -> config.fileCabinetDisplay.toUpperCase()
            ProjectItemViewModel.SAFETY_DATA_SHEETS -> config.safetyDataSheetsDisplay.toUpperCase()
        }
    }
}
