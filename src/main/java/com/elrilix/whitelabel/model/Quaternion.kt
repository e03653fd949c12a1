package com.elrilix.whitelabel.model

import java.io.Serializable

/**
 * Four-value tuple like Pair and Triple (see Sixternion); Serializable only when its contents are.
 */
data class Quaternion<out A, out B, out C, out D>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D
) : Serializable {

    /**
     * Prints the way Pair and Triple do, e.g. "(1, a, 2.0, true)".
     */
    override fun toString(): String = "($first, $second, $third, $fourth)"
}
