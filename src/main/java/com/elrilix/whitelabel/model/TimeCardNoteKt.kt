@file:JvmName("TimeCardNoteKt")

package com.elrilix.whitelabel.model

/**
 * These are the field keys for TimeCardNote, and they match the JSON names of the matching
 * TimeCard timestamps.
 */
const val TIME_CARD_NOTE_TIME_IN = "time_in"

const val TIME_CARD_NOTE_TIME_OUT = "time_out"

const val TIME_CARD_NOTE_MEAL_IN = "meal_in"

const val TIME_CARD_NOTE_MEAL_OUT = "meal_out"
