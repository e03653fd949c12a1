/*
 * Predicate that is true when a Note's externalAnswerId is non-null.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.Note

internal object NoteHasExternalAnswerId : (Note) -> Boolean {
    override fun invoke(it: Note): Boolean {
        return it.externalAnswerId != null
    }
}
