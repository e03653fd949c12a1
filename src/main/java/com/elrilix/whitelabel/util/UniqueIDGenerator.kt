/*
 * Builds a client key from a random UUID followed by hyphen-separated slices of the current
 * millisecond timestamp.
 */
package com.elrilix.whitelabel.util

import java.util.UUID

fun uniqueClientKey(): String {
  val uuid = UUID.randomUUID()
  val timeInMills = System.currentTimeMillis().toString()

  return "$uuid-${timeInMills.substring(0..4)}-${timeInMills.substring(4..8)}-${timeInMills.substring(8)}"

}
