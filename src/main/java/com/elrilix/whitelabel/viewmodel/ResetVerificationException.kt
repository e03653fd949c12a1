/*
 * Open runtime exception that carries its text in errorMessage for subclasses.
 */
package com.elrilix.whitelabel.viewmodel

open class ResetVerificationException(val errorMessage: String)
    : RuntimeException()
