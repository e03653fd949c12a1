package com.elrilix.whitelabel.db

/**
 * One column of a table: its name and its SQL type with constraints. toString() gives the bare
 * name, so a column can be put straight into SQL text, e.g. "$QUESTION_ID = ?".
 */
data class Column(val name: String, val type: String) {
    /**
     * Returning only the name keeps the type and constraints out of SQL built by interpolation.
     */
    override fun toString(): String = name
}
