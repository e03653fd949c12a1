/*
 * Predicate that is true when an InAssignee2Answer has a non-null answerId value.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.InAssignee2Answer

internal object InAssignee2AnswerHasAnswerId : (InAssignee2Answer) -> Boolean {
    override fun invoke(it: InAssignee2Answer): Boolean {
        return it.answerId != null
    }
}
