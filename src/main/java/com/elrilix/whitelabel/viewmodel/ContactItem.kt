/*
 * A contact entry where name and email are required, and first name, last name, company and phone
 * default to null.
 */
package com.elrilix.whitelabel.viewmodel

data class ContactItem(
        val name: String,
        val email: String,
        val firstName: String? = null,
        val lastName: String? = null,
        val company: String? = null,
        val phone: String? = null
)
