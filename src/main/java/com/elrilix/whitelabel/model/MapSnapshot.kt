/*
 * Pairs a map address with an image; isValid needs both a non-empty address and a non-null image.
 */
package com.elrilix.whitelabel.model

data class MapSnapshot(
    var address: String?,
    var image: Image?,
) {

    override fun toString(): String = if (address.isNullOrEmpty()) "" else address!!

    fun toLoggedString(): String = "address: $address image: $image"

    fun hasValidAddress(): Boolean = !address.isNullOrEmpty()
    fun hasValidImage(): Boolean = image != null
    fun isValid(): Boolean = hasValidAddress() && hasValidImage()
}
