package com.elrilix.whitelabel.network

/**
 * Asks the server to email the usernames registered to this address.
 */
data class ForgotUsernameRequest(val email: String)
