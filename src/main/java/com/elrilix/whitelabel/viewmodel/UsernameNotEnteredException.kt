/*
 * Login verification error whose message asks the user for a username.
 */
package com.elrilix.whitelabel.viewmodel

class UsernameNotEnteredException : LoginVerificationException("Please enter your username.")
