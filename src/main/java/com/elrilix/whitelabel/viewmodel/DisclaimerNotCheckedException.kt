/*
 * Login verification failure when the disclaimer has not been accepted, with a fixed message.
 */
package com.elrilix.whitelabel.viewmodel

class DisclaimerNotCheckedException : LoginVerificationException("Please read and accept the disclaimer before logging in.")
