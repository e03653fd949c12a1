/*
 * Wraps a list of answers as one request body.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.model.Answer

data class AnswersRequest(val answers: List<Answer>)
