/*
 * Lists a project's process flows on top of the shared file-list model, showing and searching each
 * one by its PDF title. Download and cache check reload the selected row from the process flow
 * table and build the same "proc_<name>.pdf" filename, so both refer to one cached file. Each
 * activation asks the sync manager to fetch process flows.
 */
package com.elrilix.whitelabel.viewmodel

import android.net.Uri
import com.elrilix.whitelabel.db.ProcessFlowTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.Procedure
import com.elrilix.whitelabel.model.ProcessFlow
import com.elrilix.whitelabel.util.Command
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.RxDownloader
import com.pushtorefresh.storio.sqlite.queries.Query

class ProcessFlowListViewModel(bundle: JvmBundle): FileListViewModel<ProcessFlow>(bundle) {

    override var title = "Process Flows"
    override val searchFilter: SearchFilter<ProcessFlow> = {procedure, term -> procedure.pdf.uiTitle.orEmpty().contains(term, true)}
    override var searchPlaceholder: String = "Search Process Flows"
    override val dataTypeClass: Class<ProcessFlow> = ProcessFlow::class.java

    override val allObjectsQuery: Query = ProcessFlowTable.projectQuery(externalProjectId)
    override val downloadCommand:Command<Unit, Uri> = Command {
        // Throws if no file is selected or the row is missing.
        val procedure: Procedure = db.getBlocking(ProcessFlowTable.idQuery(selectedFileId!!))!!

        RxDownloader.instance(context).download(procedure.pdf.pdf.url, "proc_${procedure.pdf.name}.pdf","application/pdf")
    }

    override val hasCashedFile: Boolean
            get() {
            // The filename must match the one used by the download command.
            val procedure: Procedure = db.getBlocking(ProcessFlowTable.idQuery(selectedFileId!!))!!
            return RxDownloader.instance(context).hasCashedFile("proc_${procedure.pdf.name}.pdf")
        }


    override fun titleForModel(model: ProcessFlow): String = model.pdf.uiTitle.orEmpty()
    override fun descForModel(model: ProcessFlow): String = ""

    override fun trackItemClick() = analytics.eventTapProcessFlowItemSelected()

    init {
        // No comparator is passed here, unlike the procedure list.
        initQueries()
        // Config display strings replace the defaults assigned above.
        title = config.processFlowsDisplay
        searchPlaceholder = config.processFlowsSearchDisplay
    }

    companion object {
        fun create(externalProjectId: Long): ProcessFlowListViewModel = ProcessFlowListViewModel(
                JvmBundle().put("FileListViewModel.projectId", externalProjectId)
        )
    }


    override fun onActivated() {
        super.onActivated()
        syncManager.fetchProcessFlows()
    }
}
