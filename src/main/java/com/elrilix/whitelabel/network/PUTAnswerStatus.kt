/*
 * Carries a synchronised flag and an optional lastAnswerChanged flag defaulting to null.
 */
package com.elrilix.whitelabel.network

data class PUTAnswerStatus(val synchronised: Boolean, val lastAnswerChanged: Boolean? = null)
