/*
 * Fetches one page of answers from the service, stores it, then stores each answer's notes,
 * corrective actions, observed parties, photos, internal assignees, external assignees and their
 * contacts. Each flatMap step writes one kind of child and emits the same page again, so the
 * writes run one after another in this order. Children are linked to their answer through both
 * answer._id and answer.id. The last step saves the id of the most recently updated answer in
 * shared preferences under keyLastAnswer.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.db.ExAssignee2AnswerTable
import com.elrilix.whitelabel.db.ExternalUserTable
import com.elrilix.whitelabel.db.InAssignee2AnswerTable
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.extensions.putListAsObservable
import com.elrilix.whitelabel.extensions.putListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.ExAssignee2Answer
import com.elrilix.whitelabel.model.ExternalUser
import com.elrilix.whitelabel.model.ImageOwnerType
import com.elrilix.whitelabel.model.InAssignee2Answer
import com.elrilix.whitelabel.model.PagedList
import kotlin.reflect.KClass

/**
 * newest may be null, in which case null is passed as the updatedAt argument of every request; cls
 * is only handed to onPageLoaded.
 */
internal class FetchAnswersPageFunction (
    private val manager: FetchDataManager,
    private val newest: Answer?,
    private val cls: KClass<Answer>,
    private val keyLastAnswer: String
)
    : Function1<Int, rx.Observable<PagedList<Answer>>>
{
    /**
     * page is passed unchanged to the service and to onPageLoaded.
     */
    override fun invoke(page: Int): rx.Observable<PagedList<Answer>> {
        // The service receives the page number with the updatedAt of newest, or null when there is
        // no newest answer.
        return manager.service.getAnswers(page, newest?.updatedAt)
            .flatMap {
                // onPageLoaded runs before the page is written, and the page emitted by
                // dbWritePage is what every later step reads.
                manager.onPageLoaded(cls, page)
                manager.dbWritePage(it)
            }
            .flatMap { answerPage ->
                manager.db.putListAsObservable(
                    answerPage.results.flatMap { answer ->
                        answer.notes.map {
                            // Each note gets both answer ids, so it points to the stored answer
                            // row and to the server answer.
                            it.answerId = answer._id
                            it.externalAnswerId = answer.id
                            it
                        }
                    }
                ).map { answerPage }
            }
            .flatMap { answerPage ->
                manager.db.putListAsObservable(
                    answerPage.results.flatMap { answer ->
                        answer.correctiveActions.map {
                            it.answerId = answer._id
                            it.externalAnswerId = answer.id
                            it
                        }
                    }
                ).map { answerPage }
            }
            .flatMap { answerPage ->
                manager.db.putListAsObservable(
                    answerPage.results.flatMap { answer ->
                        answer.partyObservedAnswerList.map {
                            it.answerId = answer._id
                            it.externalAnswerId = answer.id
                            // When partyObserved is null, text becomes an empty string and the
                            // active flag is left untouched.
                            it.text = it.partyObserved?.name ?: ""
                            it.partyObserved?.active = false
                            it
                        }
                    }
                ).map { answerPage }
            }
            .flatMap {answerPage ->
                manager.db.putListAsObservable(
                    answerPage.results.flatMap { answer ->
                        answer.photos.map {
                            // The filename lookup happens before the owner fields are set on each
                            // photo.
                            manager.setImageFilenameIfExist(it)
                            it.ownerType = ImageOwnerType.ANSWER
                            it.ownerId = answer._id
                            it
                        }
                    }
                ).map { answerPage }
            }
            .flatMap { answerPage ->
                val answers = answerPage.results.filterNot { it.id == null }
                // Answers without a server id are dropped first, so the !! cannot throw; the query
                // then loads stored internal assignees for the remaining ids.
                val assignes = manager.db.getListBlocking(InAssignee2Answer::class.java, InAssignee2AnswerTable.answerQuery(emptyList(), answers.map{ it.id!! }))

                manager.db.putListAsObservable(
                    answerPage.results.flatMap { answer ->

                        answer.internalAssignes
                            .map {
                                // Reuse the local row id of an already stored assignee
                                val found = assignes.firstOrNull { assigne ->
                                    assigne.answerId == answer.id && assigne.user == it.user
                                }
                                if (found != null) {
                                    // Without a match, _id keeps whatever value the parsed
                                    // assignee already had.
                                    it._id = found._id
                                }
                                it.answerId = answer.id
                                it.localAnswerId = answer._id
                                it
                            }
                    }
                ).map { answerPage }
            }
            .flatMap { answerPage ->
                val answers = answerPage.results.filterNot { it.id == null }
                // Existing external assignees are looked up only for answers that have a server
                // id, while all external users are loaded for contact matching.
                val assignes = manager.db.getListBlocking(ExAssignee2Answer::class.java, ExAssignee2AnswerTable.answerQuery(emptyList(), answers.map{ it.id!! }))
                val users = manager.db.getListBlocking(ExternalUser::class.java, ExternalUserTable.ALL_QUERY)
                // Collects each distinct contact once across the whole page, so it can be written
                // in one batch after the assignees.
                val addUsers : ArrayList<ExternalUser> = ArrayList<ExternalUser>()

                manager.db.putListAsObservable(
                    answerPage.results.flatMap { answer ->
                        answer.externalAssignes
                            .map {
                                // A stored assignee matches on the server answer id and on userId
                                // equal to the contact id; with no contact, the match is on a null
                                // userId.
                                val found = assignes.firstOrNull{ assigne ->
                                    assigne.answerId == answer.id && assigne.userId == it.externalContact?.id
                                }
                                if (found != null) {
                                    it._id = found._id
                                }
                                it.answerId = answer.id
                                it.localAnswerId = answer._id

                                // userId is null when the assignee has no external contact.
                                it.userId = it.externalContact?.id
                                val externalContact : ExternalUser? = it.externalContact

                                if (externalContact != null) {

                                    // contains compares with equals, so a contact equal to one
                                    // already collected is neither looked up again nor added
                                    // twice.
                                    if (!addUsers.contains(externalContact)) {
                                        // Match a stored contact by id or e-mail to keep its local row id
                                        val anyExistingUser =
                                            users.firstOrNull { user ->
                                                user.id == externalContact.id ||
                                                        user.email == externalContact.email
                                            }

                                        if (anyExistingUser != null) {
                                            externalContact._id = anyExistingUser._id
                                        }

                                        addUsers.add(externalContact)
                                    }
                                }
                                it
                            }
                    }
                )
                .map { answerPage }
                .doOnNext {
                    // Contacts are written only after the assignee list has been stored, and only
                    // when at least one was collected.
                    if (addUsers.any()) {
                        manager.db.putListBlocking(addUsers)
                    }
                }
            }
            .doOnNext {
                // Picks the answer with the largest updatedAt; for answers (id 10, updatedAt 5)
                // and (id 12, updatedAt 9), id 12 is stored.
                val last = it.results
                    .sortedByDescending { it.updatedAt }
                    .firstOrNull()

                // An empty page stores -1, and each page overwrites the value saved by the one
                // before it.
                manager.sharedPrefs.edit().putLong(keyLastAnswer, last?.id ?: -1).apply()
            }
    }
}
