package com.elrilix.whitelabel.domain.observation

import com.elrilix.whitelabel.db.AnswerTable
import com.elrilix.whitelabel.db.CorrectiveActionTable
import com.elrilix.whitelabel.db.NoteTable
import com.elrilix.whitelabel.db.PartyObservedAnswerTable
import com.elrilix.whitelabel.db.QuestionTable
import com.elrilix.whitelabel.domain.assign.LinkAssigneeToAnswersUseCase
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.extensions.age
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.AnswerValue
import com.elrilix.whitelabel.model.Category
import com.elrilix.whitelabel.model.ClientAppQuestionCategory
import com.elrilix.whitelabel.model.CorrectiveAction
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.PartyObservedAnswer
import com.elrilix.whitelabel.model.Question
import com.elrilix.whitelabel.model.QuestionAnswer
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.LocationService
import com.elrilix.whitelabel.util.uniqueClientKey
import com.google.gson.Gson
import com.pushtorefresh.storio.sqlite.StorIOSQLite

/**
 * Query for the questions and answers related to an observation for a specific category.
 * This runs a fairly heavyweight series of operations.
 * Do not run on the main thread.
 */
class QueryQuestionAnswerUseCase(
        val db: StorIOSQLite,
        val locationService: LocationService,
        val accountManager: AccountManager,
        val observation: Observation,
        val category: Category,
        val projectId: Long,
        private val observationQuestions: List<Long>?) : BaseUseCaseWithResult<List<QuestionAnswer>>() {

    override fun run(): List<QuestionAnswer> {
        // We can infer the full set of questions and answers from the answers
        // associated with this local observation.
        val answers = db
                .getListBlocking(
                        Answer::class.java,
                        AnswerTable
                                .observationQuery(
                                        observation._id,
                                        observation.id))

        // Associate any assignees
        LinkAssigneeToAnswersUseCase(db, answers).run()

        // Each answer corresponds to a question, so we select all the questions
        // based on the list of external question ids.
        val questions =
                if (observationQuestions != null && observationQuestions.isNotEmpty())
                    // A stored question id list takes precedence over the category, project and
                    // answer-based query.
                    db.getListBlocking(
                            Question::class.java,
                            QuestionTable.questionsQueryByList(observationQuestions))
                else
                    db.getListBlocking(
                            Question::class.java,
                            QuestionTable.questionsQuery(
                                    category.id!!.toLong(),
                                    projectId,
                                    answers.map { it.externalQuestionId }))



        // We need to pull back any notes (or other attachments) for
        // their respective answers.
        val answerIds = answers.map { it._id!! }
        // Answers that were never synced have no external id, so they are matched by local _id
        // only.
        val externalAnswerIds = answers.filter { it.id != null }.map { it.id!! }
        val notes = db.getListBlocking(
                Note::class.java,
                NoteTable.answerQuery(answerIds, externalAnswerIds))
        val actions = db.getListBlocking(
                CorrectiveAction::class.java,
                CorrectiveActionTable.answerQuery(answerIds, externalAnswerIds))
        val parties = db.getListBlocking(
                PartyObservedAnswer::class.java,
                PartyObservedAnswerTable.answerQuery(answerIds, externalAnswerIds))

        // This is the observation's own category, which can differ from the category passed in.
        val categoryId = observation.category.id

        // pouze v případě, že jsme zvolili custom kategorii, budeme na základě pole "order" v clientAppQuestionCategory
        // řadit zobrazené otázky z dané kategorie na daném projektu
        // v ostatních případech jsou otázky zobrazeny stejně jako doposud
        //
        // FYI: v případě, že je na otázce pouze nastavena custom kategorie bez definice order,
        // získá tato otázka order 0
        val qlist: MutableList<Question> = ArrayList<Question>()

        // Copied into a mutable list so the in-place sort below does not touch the queried list.
        qlist.addAll(questions)

        // Only the first question is checked; if it carries this category as a custom category,
        // the whole list is sorted.
        if (questions.isNotEmpty() && categoryId != null && questions[0].customCategoryIds != null && questions[0].customCategoryIds!!.contains(categoryId)) {
            qlist.sortWith { o1: Question, o2: Question ->
                val question1Order: Int? = o1.order
                val question2Order: Int? = o2.order
                // Both questions must have a non-null order even when a per-category order will
                // override it.
                var o1Round: Int = question1Order!!
                var o2Round: Int = question2Order!!

                if (o1.clientAppQuestionCategoryListJson != null) {
                    // The JSON is parsed again on every comparison, so sorting n questions parses
                    // about n log n times.
                    var clientAppQuestionCategoryArr = Gson().fromJson(o1.clientAppQuestionCategoryListJson, Array<ClientAppQuestionCategory>::class.java)
                    if (clientAppQuestionCategoryArr != null) {
                        for (item in clientAppQuestionCategoryArr) {
                            // If several entries match the category, the last one wins.
                            if (item.category?.equals(categoryId) == true) {
                                o1Round = if (item.order != null) {
                                    item.order!!
                                } else {
                                    // A matching entry without an order counts as 0, so it sorts
                                    // before positive orders.
                                    0
                                }
                            }
                        }
                    }
                }

                if (o2.clientAppQuestionCategoryListJson != null) {
                    var clientAppQuestionCategoryArr = Gson().fromJson(o2.clientAppQuestionCategoryListJson, Array<ClientAppQuestionCategory>::class.java)
                    if (clientAppQuestionCategoryArr != null) {
                        for (item in clientAppQuestionCategoryArr) {
                            if (item.category?.equals(categoryId) == true) {
                                o2Round = if (item.order != null) {
                                    item.order!!
                                } else {
                                    0
                                }
                            }
                        }
                    }
                }

                // The sort is stable, so questions with equal order keep the order the query
                // returned.
                o1Round.compareTo(o2Round)
            }
        }

        // Walk the list of questions and link them to associated answers - assign a notes associated with
        // an answer to the same answer. If there are no answers for this question, add a default
        // answer.
        return qlist.foldIndexed(ArrayList<QuestionAnswer>()) { _, accum, question ->
            val userId = accountManager.getUser()?.id

            // Divine out which answers (and other coll attachments) should be assigned to this question:
            val filteredAnswers = answers.filter {
                // Answers without an external question id never match any question.
                val questionId =
                    if (it.externalQuestionId != null) it.externalQuestionId
                    else null
                val parentQuestionId = question.id
                return@filter questionId != null && questionId == parentQuestionId
            }

            // A question with several answers yields one QuestionAnswer per answer, all sharing
            // that question.
            if(!filteredAnswers.isEmpty()) {
                filteredAnswers.forEach { answer ->
                    val filteredNotes = notes.filter {
                        (it.answerId != null && it.answerId == answer._id)
                                || (it.externalAnswerId != null && it.externalAnswerId == answer.id)
                    }.filter {
                        // filter note visibility
                        // Owner of the note can always see it
                        // notes not explicitly hidden can be seen by everyone

                        it.author?.id == userId || it.isVisible != false
                    }

                    // An action with no author and isVisible null is still shown, because only an
                    // explicit false hides it.
                    val filteredActions = actions.filter {
                        (it.answerId != null && it.answerId == answer._id)
                                || (it.externalAnswerId != null && it.externalAnswerId == answer.id)
                    }.filter {
                        // same visibility rule as for notes
                        it.author?.id == userId || it.isVisible != false
                    }

                    // Parties have no visibility filter and are attached to every matching answer.
                    val filteredParties = parties.filter {
                        (it.answerId != null && it.answerId == answer._id)
                                || (it.externalAnswerId != null && it.externalAnswerId == answer.id)
                    }

                    // Throws if the user has signed out since the fold began, even though userId
                    // above allowed null.
                    accum.add(
                        QuestionAnswer(
                            user = accountManager.getUser()!!,
                            question = question,
                            answer = answer,
                            notes = filteredNotes,
                            actions = filteredActions,
                            partyObservedAnswers = filteredParties))
                }
            } else {
                // The placeholder answer is built in memory and never written here; it needs the
                // observation's local _id.
                val emptyAnswer = generateEmptyAnswer(
                        localObservationId = observation._id!!,
                        questionId = question.id!!,
                    locationService,
                    accountManager)

                accum.add(
                    QuestionAnswer(
                        user = accountManager.getUser()!!,
                        question = question,
                        answer = emptyAnswer,
                        notes = listOf(),
                        actions = listOf(),
                        partyObservedAnswers = listOf()))
            }

            // foldIndexed ignores the index; the one accumulator is reused and returned each step.
            return@foldIndexed accum
        }
    }

    companion object {
        // Builds a default N/A answer for a question that has no answer yet.
        fun generateEmptyAnswer(localObservationId: Long, questionId: Long, locationService: LocationService, accountManager: AccountManager) : Answer {
            // If no location is known, all four location fields of the answer are null.
            val location = locationService.currentLocation.value
            // The new answer has no local or remote id and a fresh client key, so each call makes
            // a distinct answer.
            return Answer(
                null,
                null,
                accountManager.getUser()?.id,
                System.currentTimeMillis(),
                AnswerValue.NA,
                localObservationId,
                1,
                questionId,
                0L,
                null,
                uniqueClientKey(),
                location?.latitude,
                location?.longitude,
                location?.accuracy?.toDouble(),
                location?.age())
        }
    }
}
