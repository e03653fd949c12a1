/*
 * Rebuilds a SafetyTopic from a row of the table described by NewsTable's companion. The row
 * stores at most one image URL, one video URL and a list of project ids, so each is expanded back
 * into the list shapes the model expects. Columns read with OrNull helpers stay nullable in the
 * model.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.boolean_
import com.elrilix.whitelabel.extensions.booleanOrNull
import com.elrilix.whitelabel.extensions.long_
import com.elrilix.whitelabel.extensions.longList
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.CustomClientModel
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.NewsImage
import com.elrilix.whitelabel.model.NewsVideo
import com.elrilix.whitelabel.model.SafetyTopic

internal object SafetyTopicFromCursor : (NewsTable.Companion, Cursor, Long?)->SafetyTopic {

    override fun invoke(table: NewsTable.Companion, cursor: Cursor, localId:Long?): SafetyTopic {
        // The non-null assertion makes a row without an external id throw instead of producing a
        // topic.
        val externalId = cursor.externalId()!!
        val active = cursor.active()

        val title = cursor.string(table.TITLE)
        val description = cursor.string(table.DESCRIPTION)

        // One stored URL becomes a one-element list, and a missing URL leaves images null, not
        // empty.
        val images = cursor.stringOrNull(table.IMAGE_URL)?.let { listOf(
            NewsImage(
                it
            )
        ) }
        val videos = cursor.stringOrNull(table.VIDEO_URL)?.let { listOf(
            NewsVideo(
                it
            )
        ) }

        val startDate = DateOnlyDate(cursor.long_(table.START_DATE))
        val endDate = cursor.longOrNull(table.END_DATE)?.let { DateOnlyDate(cursor.long_(table.END_DATE)) }

        val viewed = cursor.boolean_(table.VIEWED)

        val immediate = cursor.booleanOrNull(table.IMMEDIATE)
        val client = CustomClientModel(cursor.longOrNull(table.CLIENT_ID))
        val clientObjectKey = cursor.string(table.CLIENT_OBJECT_KEY)
        val updatedAt = cursor.updatedAt()
        val isDeleted = cursor.boolean_(table.IS_DELETED)
        // Only ids are stored, so each project is rebuilt with its id and the fixed name
        // "Project".
        val projects = cursor.longList(table.PROJECT_IDS)?.map { MinimalProject(it, "Project") }

        return SafetyTopic(localId, externalId, active, title, description, images, videos, startDate, endDate, viewed,
                immediate, client, clientObjectKey, updatedAt, isDeleted, projects)
    }
}
