/*
 * Login verification failure for inactive or deleted accounts, with a fixed message.
 */
package com.elrilix.whitelabel.viewmodel

class DeletedOrInactiveUserException : LoginVerificationException("This account is inactive or has been deleted. Please contact your administrator.")
