/*
 * Describes the PartyObservedAnswers table for StorIO as a companion that names the table,
 * declares two columns of its own, lists the full column set and builds one lookup query by answer
 * text.
 */
package com.elrilix.whitelabel.db

import com.elrilix.whitelabel.db.CommonColumns.Companion.ACTIVE
import com.elrilix.whitelabel.db.CommonColumns.Companion.DELETED
import com.elrilix.whitelabel.db.CommonColumns.Companion.DIRTY_AT
import com.elrilix.whitelabel.db.CommonColumns.Companion.EXTERNAL_ID
import com.pushtorefresh.storio.sqlite.queries.Query

class PartyObservedAnswerTable {
  companion object : TextModelCompanion() {
    override val TABLE_NAME = "PartyObservedAnswers"

    val PARTY_OBSERVED = Column("party_observed", "TEXT")
    val CLIENT = Column("client", "INTEGER")

    override val COLUMNS = listOf(
        PARTY_OBSERVED, EXTERNAL_ID, EXTERNAL_CONTACT,
        USER, CLIENT, DIRTY_AT, ACTIVE, DELETED,
        ANSWER_ID, TEXT, EXTERNAL_ANSWER_ID, UPDATED_AT, CREATED_AT, IS_VISIBLE, METADATA)

    /**
     * Matches rows whose TEXT equals the given string and whose DELETED equals 0, with both values
     * bound as placeholder arguments; ACTIVE is not checked, so inactive answers are returned too.
     */
    fun partyObservedTextQuery(text: String) =
        Query.builder()
            .table(TABLE_NAME)
            .where("$TEXT = ? AND $DELETED = ?")
            .whereArgs(*arrayOf(text, 0))
            .build()
  }
}
