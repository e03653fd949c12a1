package com.elrilix.whitelabel.viewmodel

/**
 * Also raised for passwords shorter than 5 characters.
 */
class PasswordNotEnteredException : LoginVerificationException("Please enter your password. It must be at least 5 characters long.")
