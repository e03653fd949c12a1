/*
 * Copies a SafetyDataSheet into ContentValues, one column per model field, using the table
 * companion's names. It does not write the id, active, deleted or updatedAt fields.
 */
package com.elrilix.whitelabel.db

import android.content.ContentValues
import android.database.Cursor
import com.elrilix.whitelabel.extensions.put
import com.elrilix.whitelabel.extensions.putStringList
import com.elrilix.whitelabel.model.SafetyDataSheet

internal object SafetyDataSheetWriter : (ContentValues, SafetyDataSheetTable.Companion, SafetyDataSheet, Cursor?) -> Unit {
    override fun invoke(values: ContentValues, table: SafetyDataSheetTable.Companion, model: SafetyDataSheet, cursor: Cursor?) {
        // The project id list goes through the put extension. SafetyDataSheetMapper reads this
        // column back with longList and force-unwraps it.
        values.put(table.PROJECT_IDS, model.projectIds)
        // With no PDF, all three file columns receive null. On reading back, the mapper rebuilds a
        // PDF only when both FILE_ID and FILE_FILE are non-null.
        values.put(table.FILE_ID, model.pdf?.id)
        values.put(table.FILE_URL, model.pdf?.url)
        values.put(table.FILE_FILE, model.pdf?.file)
        values.put(table.TOXIC_CHEMICAL, model.toxicChemical)
        // Hazard lists go through putStringList. The mapper reads them back with stringList.
        values.putStringList(table.HAZARDS, model.hazards)
        values.putStringList(table.WHMIS_PHYSICAL_HAZARDS, model.whmisPhysicalHazards)
        values.putStringList(table.WHMIS_HEALTH_HAZARDS, model.whmisHealthHazards)
        values.put(table.HEALTH, model.health)
        values.put(table.FLAMMABILITY, model.flammability)
        values.put(table.PHYSICAL_HAZARDS, model.physicalHazards)
        values.put(table.PPE, model.ppe)
        // The mapper reads NAME, CLIENT_OBJECT_KEY, APPLICATION and CLIENT with non-null getters,
        // so rows written here need values in those columns to read back.
        values.put(table.NAME, model.name)
        values.put(table.MANUFACTURER, model.manufacturer)
        values.put(table.ISSUE_DATE, model.issueDate)
        values.put(table.REVIEW_DATE, model.reviewDate)
        values.put(table.CLIENT_OBJECT_KEY, model.clientObjectKey)
        values.put(table.ARCHIVE_NOTES, model.archiveNotes)
        values.put(table.APPLICATION, model.application)
        values.put(table.CLIENT, model.client)
        values.put(table.PREVIOUS_VERSION, model.previousVersion)
    }
}
