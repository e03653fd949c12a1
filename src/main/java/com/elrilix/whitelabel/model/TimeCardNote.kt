/*
 * Stores at most one note per time card and field, where field holds one of the four event names
 * below.
 */
package com.elrilix.whitelabel.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

const val TIME_CARD_NOTE_TIME_IN = "time_in"

const val TIME_CARD_NOTE_TIME_OUT = "time_out"

const val TIME_CARD_NOTE_MEAL_IN = "meal_in"

const val TIME_CARD_NOTE_MEAL_OUT = "meal_out"

/**
 * Deleting the parent TimeCard row also deletes its notes, since timecard matches TimeCard._id.
 */
@Entity(
    primaryKeys = ["timecard", "field"],
    indices = [Index(value = ["timecard"])],
    foreignKeys = [ForeignKey(entity = TimeCard::class, parentColumns = ["_id"], childColumns = ["timecard"], onDelete = ForeignKey.CASCADE)]
)
data class TimeCardNote (
    var timecard: Long?,
    val field: String?,
    val note: String?
)
