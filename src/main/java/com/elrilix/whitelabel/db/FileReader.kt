/*
 * Builds a CabinetFile from a cursor row, as the read side of FileWriter. The flat FILE_ID,
 * FILE_URL, LAT and LNG columns are rebuilt into a nested File. A stored project id is rebuilt
 * into a MinimalProject.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.doubleOrNull
import com.elrilix.whitelabel.extensions.long
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.validString
import com.elrilix.whitelabel.model.CabinetFile
import com.elrilix.whitelabel.model.File
import com.elrilix.whitelabel.model.MinimalProject

internal object FileReader : ModelReader<FileTable.Companion, Cursor, CabinetFile> {
    /**
     * externalId is asserted non-null, so a row without one throws. Only the project id is stored,
     * so the project gets the fixed name "Project". TITLE feeds two constructor arguments, once
     * through validString and once through string.
     */
    override operator fun invoke(table: FileTable.Companion, cursor: Cursor, objectId: Long?) = CabinetFile(
            objectId,
            cursor.externalId()!!,
            cursor.active(),
            cursor.deleted(),
            cursor.updatedAt(),
            cursor.long(table.CABINET_ID),
            cursor.longOrNull(table.PROJECT_ID)?.let { MinimalProject(it, "Project") },
            cursor.validString(table.TITLE),
            cursor.string(table.TITLE),
            File(
                    cursor.long(table.FILE_ID),
                    cursor.string(table.FILE_URL),
                    cursor.doubleOrNull(table.LAT),
                    cursor.doubleOrNull(table.LNG)
            )
    )
}
