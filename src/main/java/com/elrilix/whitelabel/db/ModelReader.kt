package com.elrilix.whitelabel.db

/**
 * Builds a model of type M from the current row of a cursor of table T; the third argument is the
 * row's local _id, which may be null.
 */
interface ModelReader<T : TableCompanion, C, M> : (T, C, Long?) -> M
