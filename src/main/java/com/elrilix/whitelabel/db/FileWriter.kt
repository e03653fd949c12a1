/*
 * Flattens a CabinetFile into ContentValues for the columns that FileReader reads.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.model.CabinetFile

internal object FileWriter : ModelWriter<FileTable.Companion, CabinetFile> {
    override operator fun invoke(values: ContentValues, table: FileTable.Companion, model: CabinetFile, cursor: Cursor?) {
        values.put(table.TITLE, model.title)
        // The nested File is split across the FILE_ID, FILE_URL, LAT and LNG columns.
        values.put(table.FILE_ID, model.file.id)
        values.put(table.CABINET_ID, model.cabinetId)
        // Only the project id is kept, and the reader maps a null PROJECT_ID back to no project.
        values.put(table.PROJECT_ID, model.project?.id)
        values.put(table.FILE_URL, model.file.url)
        values.put(table.LAT, model.file.lat)
        values.put(table.LNG, model.file.lng)
    }
}
