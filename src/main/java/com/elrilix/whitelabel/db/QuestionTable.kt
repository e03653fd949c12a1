/*
 * Describes the Questions table through its companion, which holds the column definitions, the
 * column list and ready-made queries. The numeric ids in the IN lists are written straight into
 * the SQL text, while the active flag and the category go in as bound arguments.
 */
package com.elrilix.whitelabel.db

import com.pushtorefresh.storio.sqlite.queries.Query

class QuestionTable {
    companion object: TableCompanion() {
        val NAME = Column("name", "TEXT NOT NULL")
        val ORDER = Column("sortOrder", "INTEGER NOT NULL")
        val CATEGORY_ID = Column("categoryId", "INTEGER NOT NULL")
        val CUSTOM_CATEGORY_IDS = Column("customCategoryIds", "TEXT")
        val EXCLUDED_PROJECT_IDS = Column("excludedProjectIds", "TEXT")
        val CLIENTAPPQUESTION_CATEGORY = Column("clientAppQuestionCategory", "TEXT")
        override val TABLE_NAME = "Questions"
        override val COLUMNS = listOf(
                CommonColumns.EXTERNAL_ID,
                CommonColumns.ACTIVE,
                CommonColumns.UPDATED_AT,
                NAME,
                ORDER,
                CATEGORY_ID,
                CUSTOM_CATEGORY_IDS,
                EXCLUDED_PROJECT_IDS,
                CLIENTAPPQUESTION_CATEGORY
        )

        /**
         * Sets UPDATED_AT to NULL on every question row. Other columns are left as they are.
         */
        val CLEAR_TABLE_DATE_UPDATE = "UPDATE Questions SET ${CommonColumns.UPDATED_AT} = NULL;"

        /**
         * Selects active questions whose CATEGORY_ID equals the category, or whose custom category
         * list contains it, and whose excluded projects are null or leave out projectId. Questions
         * listed in additionalExternalIds are selected whatever their state. For example,
         * categoryId 5 with ids [3,4] binds 1 and 5 and appends "EXTERNAL_ID IN (3,4)". In SQLite
         * an empty list matches nothing.
         */
        fun questionsQuery(categoryId: Long, projectId: Long, additionalExternalIds: List<Long>): Query {
            return Query.builder().table(TABLE_NAME).where("(${CommonColumns.ACTIVE} = ? AND (${CATEGORY_ID} = ? OR ${whereIdInList(
                    CUSTOM_CATEGORY_IDS, categoryId)}) " +
                    "AND (${EXCLUDED_PROJECT_IDS} IS NULL OR ${whereIdNotInList(EXCLUDED_PROJECT_IDS, projectId)})) " +
                    "OR ${CommonColumns.EXTERNAL_ID} IN (${additionalExternalIds.joinToString(",")})"
            ).whereArgs(1L, categoryId).orderBy("$ORDER ASC").build()
        }

        /**
         * Keeps the sortOrder ordering but does not filter on ACTIVE.
         */
        fun questionsQueryByList(questions: List<Long>): Query {
            return Query.builder().table(TABLE_NAME).where("(${CommonColumns.EXTERNAL_ID} IN (${questions.joinToString(",")}))").orderBy("$ORDER ASC").build()
        }
    }
}
