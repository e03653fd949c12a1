package com.elrilix.whitelabel.model

/**
 * Answer of the token login: the token sent in the Authorization header of later requests.
 */
data class TokenResponse(
    val token: String
)
