/*
 * Predicate that is true when a ToolboxNote has a non-null externalAnswerId.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.ToolboxNote

internal object ToolboxNoteHasExternalAnswerId : (ToolboxNote) -> Boolean {
    override fun invoke(it: ToolboxNote): Boolean {
        return it.externalAnswerId != null
    }
}
