/*
 * Joins a question id to a category id with an order.
 */
package com.elrilix.whitelabel.model

data class ClientAppQuestionCategory(
        var order: Int?,
        var clientappquestion: Long?,
        var category: Long?
)
