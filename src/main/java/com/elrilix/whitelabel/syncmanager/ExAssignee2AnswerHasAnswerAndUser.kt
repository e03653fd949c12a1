/*
 * Predicate that is true only when an ExAssignee2Answer has both answerId and userId non-null.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.ExAssignee2Answer

internal object ExAssignee2AnswerHasAnswerAndUser : (ExAssignee2Answer) -> Boolean {
    override fun invoke(it: ExAssignee2Answer): Boolean {
        return it.answerId != null && it.userId != null
    }
}
