/*
 * Lists a project's procedures, each shown and searched by its PDF title, on top of the shared
 * file-list model. The project id travels in the bundle that create builds, and allObjectsQuery
 * scopes the list to it. Downloading and the cache check both reload the selected procedure by
 * selectedFileId and derive the same "proc_<name>.pdf" filename, so a finished download is later
 * seen as cached. Each activation also asks the sync manager to fetch procedures.
 */
package com.elrilix.whitelabel.viewmodel

import android.net.Uri
import com.elrilix.whitelabel.db.ProcedureTable
import com.elrilix.whitelabel.extensions.getBlocking
import com.elrilix.whitelabel.model.Procedure
import com.elrilix.whitelabel.util.Command
import com.elrilix.whitelabel.util.JvmBundle
import com.elrilix.whitelabel.util.RxDownloader
import com.pushtorefresh.storio.sqlite.queries.Query

class ProcedureListViewModel(bundle: JvmBundle): FileListViewModel<Procedure>(bundle) {

    override var title = "Procedures"
    override val searchFilter: SearchFilter<Procedure> = {procedure, term -> procedure.pdf.uiTitle.orEmpty().contains(term, true)}
    override var searchPlaceholder: String = "Search Procedures"
    override val dataTypeClass: Class<Procedure> = Procedure::class.java


    override val allObjectsQuery: Query = ProcedureTable.projectQuery(externalProjectId)
    override val downloadCommand:Command<Unit, Uri> = Command {
        // selectedFileId must be set before the command runs; a null id or a missing row throws
        // here.
        val procedure: Procedure = db.getBlocking(ProcedureTable.idQuery(selectedFileId!!))!!

        RxDownloader.instance(context).download(procedure.pdf.pdf.url, "proc_${procedure.pdf.name}.pdf","application/pdf")
    }

    override val hasCashedFile: Boolean
        get() {
            val procedure: Procedure = db.getBlocking(ProcedureTable.idQuery(selectedFileId!!))!!
            // This filename must stay identical to the one passed to download above, or cached
            // files are never found.
            return RxDownloader.instance(context).hasCashedFile("proc_${procedure.pdf.name}.pdf")
        }


    override fun titleForModel(model: Procedure): String = model.pdf.uiTitle.orEmpty()
    override fun descForModel(model: Procedure): String = ""

    override fun trackItemClick() = analytics.eventTapProcedureItemSelected()

    init {
        // Nulls sort last, and names are compared after upper-casing and stripping everything but
        // letters and digits; for example "b-2" becomes "B2" and "B1" stays "B1", so "B1" comes
        // first.
        initQueries(comparator = Comparator{ lhs, rhs ->
            when {
                lhs == null -> 1
                rhs == null -> -1
                else -> lhs.pdf.name.toUpperCase().replace("[^A-Za-z0-9]".toRegex(RegexOption.IGNORE_CASE), "").compareTo(rhs.pdf.name.toUpperCase().replace("[^A-Za-z0-9]".toRegex(RegexOption.IGNORE_CASE), ""))
            }})
        // Config display strings replace the defaults assigned above, after the queries are set
        // up.
        title = config.proceduresDisplay
        searchPlaceholder = config.proceduresSearchDisplay
    }

    companion object {
        fun create(externalProjectId: Long): ProcedureListViewModel = ProcedureListViewModel(
                JvmBundle().put("FileListViewModel.projectId", externalProjectId)
        )
    }


    override fun onActivated() {
        super.onActivated()
        syncManager.fetchProcedures()
    }
}
