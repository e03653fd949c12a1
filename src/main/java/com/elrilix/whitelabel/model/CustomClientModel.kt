/*
 * Carries only a client's nullable id, with no other fields.
 */
package com.elrilix.whitelabel.model

data class CustomClientModel(
    val id: Long?
)
