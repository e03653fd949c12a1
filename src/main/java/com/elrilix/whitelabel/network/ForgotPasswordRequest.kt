package com.elrilix.whitelabel.network

/**
 * Asks the server to email a password reset to the owner of this username.
 */
data class ForgotPasswordRequest(val username: String)
