/*
 * Reset verification error asking the user to fill the field first.
 */
package com.elrilix.whitelabel.viewmodel

class ValueNotEnteredException : ResetVerificationException("Please fill in the field before continuing.")
