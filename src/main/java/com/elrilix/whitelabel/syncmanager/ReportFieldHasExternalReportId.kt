/*
 * Predicate that is true when a ReportField has a non-null externalReportId.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.ReportField

internal object ReportFieldHasExternalReportId : (ReportField) -> Boolean {
    override fun invoke(it: ReportField): Boolean {
        return it.externalReportId != null
    }
}
