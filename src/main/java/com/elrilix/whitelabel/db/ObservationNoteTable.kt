package com.elrilix.whitelabel.db

/**
 * Notes on a whole observation. They use the shared note columns, with the observation's local
 * and server ids in the answer id columns, so answerQuery(localObservationId,
 * externalObservationId) finds an observation's notes.
 */
class ObservationNoteTable {
    companion object : TextModelCompanion() {
        /**
         * Only the table name is set here; the note columns come from TextModelCompanion.
         */
        override val TABLE_NAME: String = "ObservationNotes"
    }
}
