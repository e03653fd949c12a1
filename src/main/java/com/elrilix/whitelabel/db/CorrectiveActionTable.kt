/*
 * Names the CorrectiveActions table; its columns and all other members come from
 * TextModelCompanion.
 */
package com.elrilix.whitelabel.db

class CorrectiveActionTable {
    companion object: TextModelCompanion() {
        override val TABLE_NAME: String = "CorrectiveActions"
    }
}
