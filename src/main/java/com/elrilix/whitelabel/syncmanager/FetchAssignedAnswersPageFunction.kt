/*
 * Fetches one page of assigned answers from the service and stores it, together with the records
 * hanging off each answer, through a chain of database writes. The class is a function from a page
 * number to an Observable of the stored page, so a pager can call it once per page. After
 * dbWritePage, each flatMap stage links one kind of child record to its answer, writes it, and
 * then passes the same page on to the next stage. Assignee rows and external contacts that already
 * exist in the database are matched so that the incoming objects take the stored _id. The chain
 * ends by saving an answer id in shared preferences under keyLastAnswer.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.db.ExternalUserTable
import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.extensions.putListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerAssignedMe
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.PartyObservedAnswer
import kotlin.reflect.KClass
import rx.Observable

/**
 * newest supplies the updatedAt sent with every page request, and a null newest sends null. cls is
 * only passed on to onPageLoaded. keyLastAnswer names the preference that is written after each
 * page.
 */
internal class FetchAssignedAnswersPageFunction(
        private val manager: FetchDataManager,
        private val newest: Answer?,
        private val cls: KClass<AnswerAssignedMe>,
        private val keyLastAnswer: String
) : (Int) -> Observable<PagedList<Answer>> {
    /**
     * The page number goes to the service unchanged. Every later stage works on the page that
     * dbWritePage emits, not on the raw response.
     */
    override fun invoke(page: Int): Observable<PagedList<Answer>> = manager.service
            .getAssignedAnswers(page, newest?.updatedAt)
            .flatMap {
                // This runs as soon as the response arrives, before any database write starts, so
                // it is called even if a later write fails.
                manager.onPageLoaded(cls, page)
                manager.dbWritePage(it)
                        .flatMap {
                            // All notes from every answer on the page are gathered into one list
                            // and written in one call. onEach sets the link fields in place:
                            // answerId gets the answer's local _id and externalAnswerId gets its
                            // server id. The trailing map drops the write result and re-emits the
                            // page, so the next stage reads the same results.
                            putListAsObservable(manager.db, it.results.fold(ArrayList<Note>()) {
                                notes, answer ->
                                notes.apply {
                                    addAll(answer.notes
                                            .onEach {
                                                it.answerId = answer._id
                                                it.externalAnswerId = answer.id
                                            })
                                }
                            }).map { _ -> it }
                        }
                        .flatMap {
                            putListAsObservable(
                                    manager.db,
                                    it.results.fold(ArrayList<CorrectiveAction>()) {
                                        actions, answer ->
                                        actions.apply {
                                            addAll(answer.correctiveActions
                                                    .onEach {
                                                        it.answerId = answer._id
                                                        it.externalAnswerId = answer.id
                                                    })
                                        }
                                    }
                            )
                                    .map { _ -> it }
                        }
                        .flatMap {
                            putListAsObservable(
                                    manager.db,
                                    it.results.fold(ArrayList<PartyObservedAnswer>()) { parties, answer ->
                                        parties.apply {
                                            // The inner apply returns the answer's own list after
                                            // onEach has changed each entry, so addAll adds the
                                            // changed entries.
                                            addAll(answer.partyObservedAnswerList.apply {
                                                onEach {
                                                    it.answerId = answer._id
                                                    it.externalAnswerId = answer.id
                                                    // When partyObserved is null, text becomes an empty
                                                    // string and the active change on the next line is
                                                    // skipped.
                                                    it.text = it.partyObserved?.name ?: ""
                                                    it.partyObserved?.active = false
                                                }
                                            })
                                        }
                                    }
                            )
                                    .map { _ -> it }
                        }
                        .flatMap {
                            putListAsObservable(manager.db, it.results
                                    .fold(ArrayList<Image>()) { answerImages, answer ->
                                        answerImages.apply {
                                            addAll(answer.photos.onEach {
                                                // Photos are linked only by owner type and the
                                                // answer's local _id, with no server answer id.
                                                // setImageFilenameIfExist is called on each photo
                                                // before it is written.
                                                manager.setImageFilenameIfExist(it)
                                                it.ownerType = ImageOwnerType.ANSWER
                                                it.ownerId = answer._id
                                            })
                                        }
                                    })
                                    .map { _ -> it }
                        }
                        .flatMap {
                            // Answers without a server id are left out of the lookup. Their
                            // assignees are still written, but they cannot match an existing row.
                            val externalAnswerIds = it.results
                                    .filter { it.id != null }
                                    .map { it.id!! }
                            // This runs synchronously inside flatMap, on whichever thread the
                            // chain is running. It loads the stored internal assignee rows for
                            // this page's server answer ids.
                            val dbInternalAssignes = getListBlocking(
                                    manager.db,
                                    InAssignee2Answer::class.java,
                                    InAssignee2AnswerTable.answerQuery(emptyList(), externalAnswerIds))

                            putListAsObservable(manager.db, it.results
                                    .fold(ArrayList<InAssignee2Answer>()) { internalAssignees, answer ->
                                        internalAssignees.apply {
                                            // Matching uses the server answer id and the user. For
                                            // example, a stored row {answerId=7, user=3, _id=12}
                                            // and an incoming assignee with user 3 on answer 7
                                            // give the incoming object _id=12. Without a match,
                                            // _id is left as it came.
                                            addAll(answer.internalAssignes.onEach { internalAssignee ->
                                                dbInternalAssignes
                                                        .find { it.answerId == answer.id && it.user == internalAssignee.user }
                                                        ?.let { internalAssignee._id = it._id }
                                                // Here answerId holds the server id and
                                                // localAnswerId holds the local _id. Notes use a
                                                // different field naming for the same two ids.
                                                internalAssignee.answerId = answer.id
                                                internalAssignee.localAnswerId = answer._id
                                            })
                                        }
                                    }
                            ).map { _ -> it }
                        }
                        .flatMap {
                            // The id list is built again for this stage, with the same filtering
                            // as the internal-assignee stage.
                            val externalAnswerIds = it.results
                                    .filter { it.id != null }
                                    .map { it.id!! }

                            val dbExAssignes = getListBlocking(
                                    manager.db,
                                    ExAssignee2Answer::class.java,
                                    ExAssignee2AnswerTable.answerQuery(emptyList(), externalAnswerIds))

                            // Every stored external user is loaded, because contacts are matched
                            // by id or by email across all answers.
                            val dbContacts = getListBlocking(
                                    manager.db,
                                    ExternalUser::class.java,
                                    ExternalUserTable.ALL_QUERY)

                            // Contacts are collected while the assignee list is being built. They
                            // are written only after that list has been stored.
                            val contactsToBeAdded: MutableList<ExternalUser> = ArrayList()

                            putListAsObservable(manager.db, it.results
                                    .fold(ArrayList<ExAssignee2Answer>()) { externalAssignees, answer ->
                                        externalAssignees.apply {
                                            addAll(
                                                    answer.externalAssignes.onEach { externalAssignee ->
                                                        dbExAssignes.find {
                                                            // This match uses the contact id that replaces the
                                                            // incoming userId a few lines below.
                                                            it.answerId == answer.id && it.userId == externalAssignee.externalContact?.id
                                                        }?.let { externalAssignee._id = it._id }
                                                        externalAssignee.answerId = answer.id
                                                        externalAssignee.localAnswerId = answer._id

                                                        // userId is overwritten with the contact's id, or
                                                        // with null when there is no contact, whatever value
                                                        // came in.
                                                        externalAssignee.userId = externalAssignee.externalContact?.id

                                                        // The contains check queues a contact shared by
                                                        // several answers only once, as judged by
                                                        // ExternalUser equality. A contact already queued
                                                        // skips the database lookup as well.
                                                        if (externalAssignee.externalContact != null
                                                                && !contactsToBeAdded.contains(externalAssignee.externalContact!!)) {

                                                            // A stored user matches on either the same id or the
                                                            // same email. For example, an incoming contact with
                                                            // a new id but a known email still takes the stored
                                                            // _id.
                                                            dbContacts.find {
                                                                it.id == externalAssignee.externalContact!!.id
                                                                        || it.email == externalAssignee.externalContact!!.email
                                                            }
                                                                    ?.let { externalAssignee.externalContact!!._id = it._id }
                                                            contactsToBeAdded.add(externalAssignee.externalContact!!)
                                                        }
                                                    }
                                            )
                                        }
                                    })
                                    .map { _ -> it }
                                    .doOnNext {
                                        // This runs in doOnNext after the assignee write has
                                        // emitted. It is a blocking write, and it is skipped when
                                        // no contact was found on the page.
                                        if (contactsToBeAdded.isNotEmpty()) {
                                            putListBlocking(manager.db, contactsToBeAdded)
                                        }
                                    }
                        }
                        .doOnNext {
                            // remember the id of the most recently updated answer, or -1 if none
                            manager.sharedPrefs.edit().putLong(
                                    keyLastAnswer,
                                    it.results
                                            .sortedWith(compareByDescending { it.updatedAt })
                                            .firstOrNull()?.id ?: -1L
                                    ).apply()
                        }
            }
}
