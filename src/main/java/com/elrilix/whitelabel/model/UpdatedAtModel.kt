package com.elrilix.whitelabel.model

/**
 * A model that carries the server's last update time, used to fetch only newer records.
 */
interface UpdatedAtModel {
    /**
     * Nullable. With no time known, updatedSince goes out null and every row is fetched.
     */
    var updatedAt: ISO8601Date?
}
