/*
 * Builds the ordered list of sync records for one answer. The answer is first turned into a root
 * Synchronization. That one-element list then passes through a chain of inherited child-loading
 * steps for images, notes, corrective actions, observed parties and internal and external
 * assignees. Each flatMap step receives the list emitted by the previous step, and the last step
 * regroups the result by type.
 */
package com.elrilix.whitelabel.synchelper.db.root

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.DirtyStateDbModel
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

class LoadRootAnswerUseCase
constructor(private val db: StorIOSQLite,
            private val dbScanHelper: DBScanHelper):
        BaseLoadRootUseCase(db, dbScanHelper){

    override fun getDb(): StorIOSQLite {
        return db
    }

    override fun execute(obj: DirtyStateDbModel): Observable<List<Synchronization>> {
        // The cast throws ClassCastException for a non-Answer argument, and the !! throws if the
        // helper returns null, so no Observable is built in either case.
        val synchronization:Synchronization = dbScanHelper.getAnswerWithTitle(obj as Answer)!!
        var list = listOf(synchronization)
        return loadAnswerChildItems(list)
    }

    private fun loadAnswerChildItems(rootList: List<Synchronization>): Observable<List<Synchronization>> {
        return getChildImage(rootList, SynchronizationType.ANSWER, ImageOwnerType.ANSWER)
                .flatMap { list -> this.getChildNote(list)}
                .flatMap { list -> this.getChildCorrectiveAction(list)}
                .flatMap { list -> this.getChildPartyObservedAnswer(list)}
                .flatMap { list -> this.getChildInternalAssignees(list)}
                .flatMap { list -> this.getChildExternalAssignees(list)}
                .flatMap { list -> val outerList = list.filter { it.type == SynchronizationType.ANSWER }
                        .plus(list.filter { it.type == SynchronizationType.IMAGE })
                        .plus(list.filter { it.type == SynchronizationType.NOTE })
                        .plus(list.filter { it.type == SynchronizationType.CORRECTIVE_ACTION })
                        .plus(list.filter { it.type == SynchronizationType.PARTY_OBSERVED_ANSWER })
                        .plus(list.filter { it.type == SynchronizationType.INTERNAL_ASSIGNEE })
                        .plus(list.filter { it.type == SynchronizationType.EXTERNAL_ASSIGNEE })
                    Observable.just(outerList)
                }
    }
}
