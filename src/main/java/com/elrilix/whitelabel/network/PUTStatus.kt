/*
 * Holds one non-null synchronised flag, matched by its property name since no key is renamed.
 */
package com.elrilix.whitelabel.network

data class PUTStatus(
    val synchronised: Boolean
)
