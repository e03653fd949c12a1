package com.elrilix.whitelabel.model

/**
 * A question of an observation together with its answer and the answer's notes, corrective
 * actions and observed parties, as one card shows them. state, severity, reference and assignedTo
 * read and write the answer itself; the deleted lists collect the removed items until the answer
 * is saved, and modified tells that the card was changed.
 */
class QuestionAnswer(
    val user: User,
    val question: Question,
    val answer: Answer,
    var notes: List<Note>,
    actions: List<CorrectiveAction>,
    var partyObservedAnswers: List<PartyObservedAnswer>
) {
    /**
     * Held in its own var rather than the constructor argument, so the card can swap in a whole
     * new list later.
     */
    var correctiveActions: List<CorrectiveAction> = actions
    val deletedNotes: MutableList<Note> = mutableListOf()
    val deletedActions: MutableList<CorrectiveAction> = mutableListOf()
    val deletedPartyObservedAnswers: MutableList<PartyObservedAnswer> = mutableListOf()
    /**
     * Starts false, and none of the setters below ever sets it; callers mark the card as changed.
     */
    var modified: Boolean = false

    /**
     * No copy is kept: writing here writes answer.answer at once.
     */
    var state: AnswerValue
        get() = answer.answer
        set(value) {
            answer.answer = value
        }

    var severity: Int
        get() = answer.severity
        set(value) {
            answer.severity = value
        }

    var reference: String?
        get() = answer.reference
        set(value) {
            answer.reference = value
        }

    var assignedTo: String?
        get() = answer.assignedTo
        set(value) {
            answer.assignedTo = value
        }
}
