/*
 * Names the ToolboxNotes table and takes everything else from TextModelCompanion.
 */
package com.elrilix.whitelabel.db

class ToolboxNoteTable {
    companion object : TextModelCompanion() {
        override val TABLE_NAME: String = "ToolboxNotes"
    }
}
