/*
 * Collects pending local changes in answer data into one list of Synchronization entries. Each
 * private getter reads one table's DIRTY_QUERY through getOneListAsObservable and maps the rows
 * with convertTo. execute chains the six getters with flatMap, so each query is subscribed only
 * after the previous one emits, and it concatenates their lists.
 */
package com.elrilix.whitelabel.synchelper.db.dirty

import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.CorrectiveActionTable
import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.db.NoteTable
import com.elrilix.whitelabel.db.PartyObservedAnswerTable
import com.elrilix.whitelabel.extensions.getOneListAsObservable
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.synchelper.db.DBScanHelper
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.util.convertTo
import com.elrilix.whitelabel.util.UseCase
import com.pushtorefresh.storio.sqlite.StorIOSQLite
import rx.Observable

/**
 * execute never reads its request, so any value, including null, gives the same result.
 */
class LoadDirtyAnswerUseCase(
        val db: StorIOSQLite,
        private val dbScanHelper: DBScanHelper
) : UseCase<Any?, Observable<List<Synchronization>>> {
    override fun execute(request: Any?): Observable<List<Synchronization>> {
        // The concatenation order is fixed: internal assignees, external assignees, notes,
        // corrective actions, party-observed answers, then answers. dirtyItems + it appends, so
        // earlier results come first. For example, 2 dirty internal assignees, no other dirty
        // child rows and 3 dirty answers give a five-entry list with the two assignee entries
        // first. An error from any query reaches the subscriber, because no step catches it.
        return getDirtyInternalAssignees()
                .flatMap { dirtyItems -> getDirtyExternalAssignees().flatMap { Observable.just(dirtyItems + it) } }
                .flatMap { dirtyItems -> getDirtyNotes().flatMap { Observable.just(dirtyItems + it) } }
                .flatMap { dirtyItems -> getDirtyCorrectiveActions().flatMap { Observable.just(dirtyItems + it) } }
                .flatMap { dirtyItems -> getDirtyPartyObservedAnswer().flatMap { Observable.just(dirtyItems + it) } }                .flatMap { dirtyItems -> getDirtyAnswers().flatMap { Observable.just(dirtyItems + it) } }

    }

    //  InternalAssignees
    private fun getDirtyInternalAssignees(): Observable<List<Synchronization>> {
        // convertTo runs on the whole emitted list, so a table with no dirty rows adds an empty
        // list and leaves the combined result unchanged.
        return getOneListAsObservable(db, InAssignee2Answer::class.java, InAssignee2AnswerTable.DIRTY_QUERY)
                .flatMap { items -> Observable.just(items.convertTo()) }
    }

    // externalAssignees
    private fun getDirtyExternalAssignees(): Observable<List<Synchronization>> {
        return getOneListAsObservable(db, ExAssignee2Answer::class.java, ExAssignee2AnswerTable.DIRTY_QUERY)
                .flatMap { items -> Observable.just(items.convertTo()) }
    }

    // notes
    private fun getDirtyNotes(): Observable<List<Synchronization>> {
        return getOneListAsObservable(db, Note::class.java, NoteTable.DIRTY_QUERY)
                .flatMap { items -> Observable.just(items.convertTo()) }
    }

    // Corrective Actions
    private fun getDirtyCorrectiveActions(): Observable<List<Synchronization>> {
        return getOneListAsObservable(db, CorrectiveAction::class.java, CorrectiveActionTable.DIRTY_QUERY)
                .flatMap { items -> Observable.just(items.convertTo()) }
    }

    // PartyObserved to answer
    private fun getDirtyPartyObservedAnswer(): Observable<List<Synchronization>> {
        return getOneListAsObservable(db, PartyObservedAnswer::class.java, PartyObservedAnswerTable.DIRTY_QUERY)
                .flatMap { items -> Observable.just(items.convertTo()) }
    }

    //  Answers
    private fun getDirtyAnswers(): Observable<List<Synchronization>> {
        // The answers are read last, so their entries follow the entries for all related rows in
        // the combined list.
        return getOneListAsObservable(db, Answer::class.java, AnswerTable.DIRTY_QUERY)
                .flatMap { items -> Observable.just(items.convertTo()) }
    }


}
