/*
 * Flattens an issue with its answer, question and project into the values a list row displays,
 * with every derived field read once when the row is built.
 */
package com.elrilix.whitelabel.viewmodel

import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.DateOnlyDate
import com.elrilix.whitelabel.model.ISO8601Date
import com.elrilix.whitelabel.model.InternalUser
import com.elrilix.whitelabel.model.Issue
import com.elrilix.whitelabel.model.MinimalProject
import com.elrilix.whitelabel.model.Question

data class IssueRowViewModel(
        val issue: Issue,
        val answer: Answer,
        val question: Question,
        val project: MinimalProject,
        val observationAuthorId: Long? = null,
        var originator: InternalUser? = null) {
    var needToOpen: Boolean = false
    val title = project.name
    /**
     * Formatted with the shared DateOnlyDate formatter from the same creation timestamp that date
     * exposes.
     */
    val formattedDate: String = DateOnlyDate.dateFormat.format(issue.createdAt)
    val content = question.name
    val date: ISO8601Date = issue.createdAt
    val projectId = project.id
    val severity = answer.severity
}
