/*
 * Records which answer local ids were submitted, as decimal strings in one SharedPreferences
 * string set. Adding and removing both read the whole set, change a mutable copy and write the
 * copy back, while the membership check only reads.
 */
package com.elrilix.whitelabel.util

import android.content.SharedPreferences

class SubmittedAnswersUtil {

    companion object {
        const val KEY_SUBMITTED_ANSWERS_SET_IDS = "SubmittedAnswers.Set.ids"
    }

    fun addAnswerLocalIdToSet(sharedPrefs: SharedPreferences, answerLocalId: Long) {
        // The copy is needed because the set returned by getStringSet must not be changed in
        // place.
        val currentSet = readSet(sharedPrefs).toMutableSet()
        currentSet.add(answerLocalId.toString())
        writeSet(sharedPrefs, currentSet)
    }

    fun removeAnswerLocalIdFromSet(sharedPrefs: SharedPreferences, answerLocalId: Long) {
        val currentSet = readSet(sharedPrefs).toMutableSet()
        currentSet.remove(answerLocalId.toString())
        writeSet(sharedPrefs, currentSet)
    }

    fun setHasAnswerLocalId(sharedPrefs: SharedPreferences, answerLocalId: Long): Boolean {
        return readSet(sharedPrefs).contains(answerLocalId.toString())
    }

    private fun readSet(sharedPrefs: SharedPreferences): Set<String> {
        // A missing key and a null result both give an empty set.
        return sharedPrefs.getStringSet(KEY_SUBMITTED_ANSWERS_SET_IDS, mutableSetOf()) ?: mutableSetOf()
    }

    private fun writeSet(sharedPrefs: SharedPreferences, set: Set<String>) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        sharedPrefs.edit().putStringSet(KEY_SUBMITTED_ANSWERS_SET_IDS, set).apply()
    }

}
