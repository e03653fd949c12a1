package com.elrilix.whitelabel.domain.toolbox_talk

import com.elrilix.whitelabel.db.ToolboxNoteTable
import com.elrilix.whitelabel.domain.base.BaseUseCaseWithResult
import com.elrilix.whitelabel.extensions.getListBlocking
import com.elrilix.whitelabel.model.ToolboxNote
import com.elrilix.whitelabel.model.ToolboxTalk
import com.pushtorefresh.storio.sqlite.StorIOSQLite

/**
 * Reconciles in-memory notes with those stored for this talk, keeping stored identifiers so saves
 * update rows instead of inserting new ones.
 */
class SyncToolboxNotesWithDBUseCase constructor(val talk: ToolboxTalk,
                                                val notes: List<ToolboxNote>,
                                                val db: StorIOSQLite)
    : BaseUseCaseWithResult<List<ToolboxNote>>() {

    override fun run(): List<ToolboxNote> {
        // Get db notes
        val dbNotes = db.getListBlocking(ToolboxNote::class.java, ToolboxNoteTable.answerQuery(talk._id, talk.id))

        // For each actual 'not-deleted' pending note
        return notes.filterNot { it.isDeleted }
                .mapNotNull { memoryNote ->
                    // Check for db note
                    val matched = dbNotes.find { dbNote -> (dbNote.createdAt!!.time == memoryNote.createdAt!!.time || dbNote._id == memoryNote._id) }
                    matched?.let { dbNote ->

                        // If notes are the same, just return from db
                        if (memoryNote.text == dbNote.text) {
                            // Unchanged text returns the stored instance, discarding the memory
                            // copy.
                            dbNote

                            // If notes are not the same
                        } else {
                            // Edited text keeps the new text but takes the stored _id, id and
                            // answer ids, mutating memoryNote in place.
                            memoryNote.apply {

                                _id = dbNote._id
                                id = dbNote.id
                                answerId = dbNote.answerId
                                externalAnswerId = dbNote.externalAnswerId
                            }
                        }

                        // If not in db, return from memory
                    } ?: memoryNote
                }
    }
}
