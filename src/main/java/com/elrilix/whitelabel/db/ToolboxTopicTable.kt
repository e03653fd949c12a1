/*
 * Declares the ToolboxTopic table: four shared columns plus five required TEXT fields for a
 * topic's name and text, with no query builders.
 */
package com.elrilix.whitelabel.db

class ToolboxTopicTable {
    companion object : TableCompanion() {
        override val TABLE_NAME: String = "ToolboxTopic"

        /**
         * Every topic text column is NOT NULL, so an insert must supply all five.
         */
        val NAME: Column = Column("name", "TEXT NOT NULL")
        val SUMMARY: Column = Column("summary", "TEXT NOT NULL")
        val IMPORTANCE: Column = Column("importance", "TEXT NOT NULL")
        val CONSIDER: Column = Column("consider", "TEXT NOT NULL")
        val DISCUSSION: Column = Column("discussion", "TEXT NOT NULL")

        override val COLUMNS = listOf(CommonColumns.EXTERNAL_ID,
                CommonColumns.UPDATED_AT, CommonColumns.DELETED,
                CommonColumns.ACTIVE, NAME, SUMMARY, IMPORTANCE, CONSIDER, DISCUSSION)
    }
}
