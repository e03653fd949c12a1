package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.longList
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.validString
import com.elrilix.whitelabel.model.ProcessFlow

/**
 * Maps a process flow row; both !! checks throw if externalId or the project id list is null, so
 * such rows cannot be loaded.
 */
internal object ProcessFlowFromCursor : (ProcessFlowTable.Companion, Cursor, Long?) -> ProcessFlow {
    /**
     * name and uiTitle both come from the NAME column, because only one name is stored; name,
     * which names the cached file, is stripped of what a file name can't hold, uiTitle is shown as stored.
     */
    override fun invoke(table: ProcessFlowTable.Companion, cursor: Cursor, id: Long?): ProcessFlow =
        ProcessFlow(
            _id = id,
            id = cursor.externalId()!!,
            isActive = cursor.active(),
            isDeleted = cursor.deleted(),
            updatedAt = cursor.updatedAt(),
            pdf = ProcessFlow.PDF(
                pdf = ProcessFlow.PDFFile(cursor.string(table.URL)),
                name = cursor.validString(table.NAME),
                uiTitle = cursor.string(table.NAME)
            ),
            projectIds = cursor.longList(table.PROJECT_IDS)!!
        )
}
