/*
 * Flattens a SafetyTopic into ContentValues for NewsTable's columns, the reverse of
 * SafetyTopicFromCursor. Only the first image and video URLs are kept, so extra entries are lost
 * on a round trip. Projects are reduced to their ids.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.model.SafetyTopic

internal object SafetyTopicToContentValues : (ContentValues, NewsTable.Companion, SafetyTopic, Cursor?) -> Unit {

    override fun invoke(contentValues: ContentValues, table: NewsTable.Companion, model: SafetyTopic, cursor: Cursor?) {
        contentValues.put(table.TITLE, model.title)
        contentValues.put(table.DESCRIPTION, model.description)

        contentValues.put(table.IMAGE_URL, model.images?.firstOrNull()?.url)
        contentValues.put(table.VIDEO_URL, model.videos?.firstOrNull()?.url)

        contentValues.put(table.START_DATE, model.startDate)
        contentValues.put(table.END_DATE, model.endDate)
        contentValues.put(table.CLIENT_ID, model.client?.id)
        contentValues.put(table.CLIENT_OBJECT_KEY, model.clientObjectKey)
        contentValues.put(table.IMMEDIATE, model.immediate)
        contentValues.put(table.IS_DELETED, model.isDeleted)

        contentValues.put(table.PROJECT_IDS, model.projects?.map { it.id })

        // The stored viewed flag is only overwritten for immediate or viewed topics, or when there is no existing row
        if(model.immediate == true || model.viewed || cursor == null){
            // Otherwise VIEWED is absent from the values: for example, a non-immediate topic with
            // viewed=false and an existing row leaves the stored flag untouched.
            contentValues.put(table.VIEWED, model.viewed)
        }
    }
}
