/*
 * Builds a Project from the cursor's current row, reading each column by the names in the
 * ProjectTable companion. The caller must move the cursor onto a row before calling it.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.longList
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.Project

internal object ProjectCursorReader : (ProjectTable.Companion, Cursor, Long?) -> Project {
    override fun invoke(table: ProjectTable.Companion, cursor: Cursor, id: Long?): Project = with(cursor) {
        // The arguments are positional, so their order must follow the Project constructor.
        // externalId()!! throws a NullPointerException when the row has no external id.
        Project(id,
                externalId()!!,
                string(table.NAME),
                active(),
                deleted(),
                updatedAt(),
                longOrNull(table.APP_PROJECT_UPDATED_AT)?.let(::ISO8601Date),
                longList(table.USER_IDS),
                longList(table.CATEGORY_IDS),
                longList(table.FORM_IDS),
                longList(table.TOOLBOX_TOPIC_IDS),
                stringOrNull(table.NUMBER),
                stringOrNull(table.CLIENT_NAME),
                stringOrNull(table.ADDRESS),
                stringOrNull(table.CITY),
                stringOrNull(table.ZIP_CODE),
                stringOrNull(table.STATE))
    }
}
