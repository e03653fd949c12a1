/*
 * Holds a single id, the only value this response model reads.
 */
package com.elrilix.whitelabel.model

data class PostResponse(
    val id: Long
)
