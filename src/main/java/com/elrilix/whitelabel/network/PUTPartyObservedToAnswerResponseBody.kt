/*
 * Wraps a single nullable id, read under its own property name because no key is renamed.
 */
package com.elrilix.whitelabel.network

data class PUTPartyObservedToAnswerResponseBody(
    var id: Long?
)
