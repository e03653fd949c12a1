/*
 * Turns a cursor row into a SafetyDataSheet, with column names taken from the SafetyDataSheetTable
 * companion. Some columns are required and are read with non-null getters or force-unwrapped.
 * Others are optional, and the PDF reference is built only when its key columns are present.
 * SafetyDataSheetWriter fills the same columns in the other direction.
 */
package com.elrilix.whitelabel.db

import android.database.Cursor
import com.elrilix.whitelabel.extensions.long
import com.elrilix.whitelabel.extensions.longList
import com.elrilix.whitelabel.extensions.longOrNull
import com.elrilix.whitelabel.extensions.string
import com.elrilix.whitelabel.extensions.stringList
import com.elrilix.whitelabel.extensions.stringOrNull
import com.elrilix.whitelabel.model.SafetyDataSheet

internal object SafetyDataSheetMapper : (SafetyDataSheetTable.Companion, Cursor, Long?) -> SafetyDataSheet {
    override fun invoke(table: SafetyDataSheetTable.Companion, cursor: Cursor, id: Long?): SafetyDataSheet =
        with(cursor) {
            // External id and PROJECT_IDS are force-unwrapped, so a row lacking either throws
            // instead of mapping. A PDF is built only when both FILE_ID and FILE_FILE are
            // non-null. For example, FILE_ID 5 with FILE_FILE null gives pdf = null even if
            // FILE_URL is set.
            SafetyDataSheet(
                _id = id,
                id = externalId()!!,
                projectIds = longList(table.PROJECT_IDS)!!,
                pdf = if (longOrNull(table.FILE_ID) != null && stringOrNull(table.FILE_FILE) != null)
                    SafetyDataSheet.PDF(
                        id = long(table.FILE_ID),
                        url = stringOrNull(table.FILE_URL),
                        file = string(table.FILE_FILE)
                    ) else null,
                toxicChemical = stringOrNull(table.TOXIC_CHEMICAL),
                hazards = stringList(table.HAZARDS),
                whmisPhysicalHazards = stringList(table.WHMIS_PHYSICAL_HAZARDS),
                whmisHealthHazards = stringList(table.WHMIS_HEALTH_HAZARDS),
                health = stringOrNull(table.HEALTH),
                flammability = stringOrNull(table.FLAMMABILITY),
                physicalHazards = stringOrNull(table.PHYSICAL_HAZARDS),
                ppe = stringOrNull(table.PPE),
                name = string(table.NAME),
                isActive = active(),
                isDeleted = deleted(),
                updatedAt = updatedAt(),
                manufacturer = stringOrNull(table.MANUFACTURER),
                issueDate = stringOrNull(table.ISSUE_DATE),
                reviewDate = stringOrNull(table.REVIEW_DATE),
                clientObjectKey = string(table.CLIENT_OBJECT_KEY),
                archiveNotes = stringOrNull(table.ARCHIVE_NOTES),
                application = long(table.APPLICATION),
                client = long(table.CLIENT),
                previousVersion = stringOrNull(table.PREVIOUS_VERSION)
            )
        }
}
