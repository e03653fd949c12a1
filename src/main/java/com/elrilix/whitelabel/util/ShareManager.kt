/*
 * Builds share links of the form baseURL/share/segment/clientObjectKey, choosing the segment by
 * the model's runtime type.
 */
package com.elrilix.whitelabel.util

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.BatchReportResponse
import com.elrilix.whitelabel.model.Lesson
import com.elrilix.whitelabel.model.Observation
import com.elrilix.whitelabel.model.Report
import com.elrilix.whitelabel.model.SafetyTopic
import com.elrilix.whitelabel.model.ToolboxTalk

class ShareManager(val baseURL: String) {

    /**
     * For example, a Lesson with key k gives "B/share/lesson/k" when baseURL is "B", and a
     * SafetyTopic uses "news". T is unbounded, so an unsupported type is only caught at runtime,
     * by the RuntimeException.
     */
    fun <T> shareURL(model: T): String =
        baseURL + "/share/" + when (model) {
            is Lesson -> "lesson/" + model.clientObjectKey
            is Answer -> "answer/" + model.clientObjectKey
            is Report -> "report/" + model.clientObjectKey
            is BatchReportResponse -> "batch_report/" + model.clientObjectKey
            is Observation -> "observation/" + model.clientObjectKey
            is SafetyTopic -> "news/" + model.clientObjectKey
            is ToolboxTalk -> "toolbox/" + model.clientObjectKey
            else -> throw RuntimeException("Invalid model for sharing: $model")
        }
}
