/*
 * Maps a model to its assignment URL. Only Answer is supported: base "b" and key "k" give
 * "b/assigned/answer/k". Anything else, null included, throws.
 */
package com.elrilix.whitelabel.util

import com.elrilix.whitelabel.model.Answer

class AssignExternalManager constructor(
    val baseURL: String
) {

    fun <T> assignURL(model: T?): String {
        return when (model) {
            is Answer -> "$baseURL/assigned/answer/${model.clientObjectKey}"
            else -> {
                throw RuntimeException("Invalid model for sharing: $model")
            }
        }
    }
}
