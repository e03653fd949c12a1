package com.elrilix.whitelabel.viewmodel

/**
 * The credentials sent for a token request.
 */
data class LoginFields(val username: String, val password: String)
