/*
 * Holds six typed values as one serializable, covariant tuple.
 */
package com.elrilix.whitelabel.model

import java.io.Serializable

data class Sixternion<out A, out B, out C, out D, out E, out F>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E,
    val sixth: F
) : Serializable {

    /**
     * Prints in the same style as Pair, e.g. (1, a, 2, b, 3, c).
     */
    override fun toString(): String = "($first, $second, $third, $fourth, $fifth, $sixth)"
}
