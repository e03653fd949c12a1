/*
 * Gives how long ago the location fix was taken, in milliseconds.
 */
package com.elrilix.whitelabel.extensions

import android.location.Location

fun Location.age(): Double {
    return ((System.currentTimeMillis()) - this.getTime()).toDouble()
}
