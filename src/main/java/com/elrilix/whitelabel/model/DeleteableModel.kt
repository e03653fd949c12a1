package com.elrilix.whitelabel.model

/**
 * A model that is deleted by flag (soft delete); stored in the common deleted column.
 */
interface DeleteableModel {
    /**
     * Deleted rows stay stored, so queries must filter on this flag.
     */
    val isDeleted: Boolean
}
