/*
 * Predicate that is true when a ReportField2MultiAnswer has a non-null reportFieldId.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.ReportField2MultiAnswer

internal object ReportField2MultiAnswerHasReportFieldId : (ReportField2MultiAnswer) -> Boolean {
    override fun invoke(it: ReportField2MultiAnswer): Boolean {
        return it.reportFieldId != null
    }
}
