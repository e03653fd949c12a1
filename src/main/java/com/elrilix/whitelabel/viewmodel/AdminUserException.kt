/*
 * Login verification failure for admin accounts, with a fixed message.
 */
package com.elrilix.whitelabel.viewmodel

class AdminUserException : LoginVerificationException("Admin accounts cannot log in to the app. Please log in with a user account.")
