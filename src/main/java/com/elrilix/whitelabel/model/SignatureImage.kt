/*
 * Pairs a signature with its image as one immutable value.
 */
package com.elrilix.whitelabel.model

data class SignatureImage(
        val signature: Signature,

        val image: Image
)
