package com.elrilix.whitelabel.model

/**
 * An image shown with a safety topic; only its URL is kept.
 */
data class NewsImage(
    val url: String?
)
