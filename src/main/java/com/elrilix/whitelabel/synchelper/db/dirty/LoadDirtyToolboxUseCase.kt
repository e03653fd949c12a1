/*
 * Produces the dirty toolbox notes and talks as Synchronization entries. execute reads dirty
 * notes, then for each emitted note list reads dirty talks and emits both lists joined, notes
 * first. Talks are filtered and titled before conversion, while notes are converted as read.
 */
package com.elrilix.whitelabel.synchelper.db.dirty

import com.elrilix.whitelabel.db.ToolboxNoteTable
import com.elrilix.whitelabel.db.ToolboxTalkTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.util.convertTo
import com.elrilix.whitelabel.util.UseCase
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadDirtyToolboxUseCase(
        val db: StorIOSQLite,
        private val dbScanHelper: DBScanHelper
) : UseCase<Any, Observable<List<Synchronization>>> {

    override fun execute(request: Any): Observable<List<Synchronization>> {

        // The request argument is unused. If either query emits nothing, the result emits nothing,
        // and an error in either ends the stream.
        return getDirtyToolboxNotes().flatMap { notes ->
            getDirtyToolboxTalks().flatMap { talks ->
                Observable.just(notes + talks)
            }
        }
    }

    private fun getDirtyToolboxNotes(): Observable<List<Synchronization>> =
            db.getOneListAsObservable<ToolboxNote>(ToolboxNoteTable.DIRTY_QUERY)
                    .flatMap { Observable.just(it.convertTo()) }


    /**
     * Example: 4 dirty talks, with 1 temporary and 1 for which the helper returns null, yield 2
     * entries.
     */
    private fun getDirtyToolboxTalks(): Observable<List<Synchronization>> =
            db.getOneListAsObservable<ToolboxTalk>(ToolboxTalkTable.DIRTY_QUERY)
                    .flatMap { dirtyToolboxTalks ->
                        // Temporary talks are skipped; the remaining talks are converted with their titles
                        Observable.just(dirtyToolboxTalks
                                .filterNot { it.temporary }
                                .mapNotNull { dbScanHelper.getToolboxTalkWithTitle(it) }
                                .convertTo())
                    }
}
