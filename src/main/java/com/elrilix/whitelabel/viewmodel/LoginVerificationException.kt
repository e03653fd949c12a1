/*
 * Unchecked exception carrying its text in errorMessage; open for subclasses.
 */
package com.elrilix.whitelabel.viewmodel

open class LoginVerificationException(val errorMessage: String) : RuntimeException()
