/*
 * Holds a contact's name and email address as a value.
 */
package com.elrilix.whitelabel.viewmodel

data class Contact(val name: String, val email: String)
