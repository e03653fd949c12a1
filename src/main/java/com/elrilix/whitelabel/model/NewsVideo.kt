package com.elrilix.whitelabel.model

/**
 * A video shown with a safety topic; only its URL is kept.
 */
data class NewsVideo(
    val url: String?
)
