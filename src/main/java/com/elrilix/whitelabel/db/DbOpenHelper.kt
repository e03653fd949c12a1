package com.elrilix.whitelabel.db

/**
 * Raising this number makes SQLiteOpenHelper run its upgrade step on existing installs.
 */
private const val DATABASE_VERSION = 51
private const val DATABASE_NAME = "capital"
