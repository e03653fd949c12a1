package com.elrilix.whitelabel.viewmodel

/**
 * A party observed, sent by name when a batch report is requested.
 */
data class PartyName(val name: String)
