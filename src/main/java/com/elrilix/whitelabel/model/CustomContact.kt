/*
 * Contact stored as a DbModel: mutable nullable _id, fixed active flag, name, email.
 */
package com.elrilix.whitelabel.model

data class CustomContact(
    override var _id: Long?,
    val isActive: Boolean,
    val name: String,
    val email: String
) : DbModel
