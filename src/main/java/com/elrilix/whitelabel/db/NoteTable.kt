/*
 * Names the Notes table and supplies a query that picks rows of SignatureTable's table by owner
 * id.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class NoteTable {

    companion object : TextModelCompanion() {

        override val TABLE_NAME = "Notes"

        fun ownerQuery(ownerId : Long): Query =
            Query.builder()
                .table(SignatureTable.TABLE_NAME)
                .where(" ${SignatureTable.OWNER_ID} = ?")
                .whereArgs(ownerId)
                .build()
    }

}
