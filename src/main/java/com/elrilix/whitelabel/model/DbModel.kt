package com.elrilix.whitelabel.model

/**
 * A model stored in the local database. _id is the local row id; it stays null until the row is
 * inserted, and the put resolver writes the new id back.
 */
interface DbModel {
    /**
     * Copies meant as new rows must set this back to null, as ReportCopyUseCase does.
     */
    var _id: Long?
}
