package com.elrilix.whitelabel.db

class CommonColumns {
    companion object {
        /**
         * Shared _id key that queries in other tables match against.
         */
        val _ID = Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL")
        val EXTERNAL_ID = Column("externalId", "INTEGER")
        val DIRTY_AT = Column("dirtyAt", "INTEGER")
        val ACTIVE = Column("active", "INTEGER")
        val UPDATED_AT = Column("updatedAt", "INTEGER")
        /**
         * NOT NULL DEFAULT 0 lets inserts omit the flag and queries test deleted = 0.
         */
        val DELETED = Column("deleted", "INTEGER NOT NULL DEFAULT 0")

    }
}
