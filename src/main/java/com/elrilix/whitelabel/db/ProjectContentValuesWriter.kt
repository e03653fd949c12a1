/*
 * Fills a ContentValues with a Project's columns, using the names held by the ProjectTable
 * companion so they match what ProjectCursorReader reads back. The name is always put, and each
 * other field is put only when it is non-null.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.model.Project

internal object ProjectContentValuesWriter : (ContentValues, ProjectTable.Companion, Project, Cursor?) -> Unit {
    override fun invoke(contentValues: ContentValues, table: ProjectTable.Companion, model: Project, cursor: Cursor?): Unit = with(contentValues) {
        put(table.NAME, model.name)
        // A null field adds no key at all, so the ContentValues hold nothing for that column. The
        // update time goes under the shared CommonColumns name, not a ProjectTable one.
        model.updatedAt?.let { put(CommonColumns.UPDATED_AT, it) }
        model.appProjectUpdatedAt?.let { put(table.APP_PROJECT_UPDATED_AT, it) }
        model.userIds?.let { put(table.USER_IDS, it) }
        model.categoryIds?.let { put(table.CATEGORY_IDS, it) }
        model.mobileFormIds?.let { put(table.FORM_IDS, it) }
        model.toolboxTopicIds?.let { put(table.TOOLBOX_TOPIC_IDS, it) }
        model.number?.let { put(table.NUMBER, it) }
        model.clientName?.let { put(table.CLIENT_NAME, it) }
        model.address?.let { put(table.ADDRESS, it) }
        model.city?.let { put(table.CITY, it) }
        model.zipCode?.let { put(table.ZIP_CODE, it) }
        model.state?.let { put(table.STATE, it) }
    }
}
