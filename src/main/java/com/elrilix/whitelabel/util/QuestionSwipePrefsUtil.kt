/*
 * Keeps a set of swiped answer ids in SharedPreferences, stored as strings under one key. Each
 * change reads a copy of the set, edits it and writes the whole set back with a synchronous
 * commit.
 */
package com.elrilix.whitelabel.util

import android.content.SharedPreferences

class QuestionSwipePrefsUtil {
    /**
     * Adding an id that is already present leaves the stored set unchanged.
     */
    fun addId (sharedPreferences: SharedPreferences, answerLocalId: Long) {
        val swipedSetClone = readSet(sharedPreferences)
        swipedSetClone.add(answerLocalId.toString())
        writeSet(sharedPreferences, swipedSetClone)
    }

    fun removeId (sharedPreferences: SharedPreferences, answerLocalId: Long) {
        val swipedSetClone = readSet(sharedPreferences)
        swipedSetClone.remove(answerLocalId.toString())
        writeSet(sharedPreferences, swipedSetClone)
    }

    /**
     * This returns false when no set has been stored yet.
     */
    fun setHasId(sharedPreferences: SharedPreferences, answerLocalId: Long): Boolean = readSet(sharedPreferences).contains(answerLocalId.toString())

    fun clear(sharedPreferences: SharedPreferences) {
        // This deletes the key itself, so later reads fall back to an empty set.
        sharedPreferences.edit().remove(KEY_QUESTION_SWIPED_ANSWER_IDS_SET).commit()
    }

    // Copy the stored set, the instance returned by SharedPreferences must not be modified
    private fun readSet(sharedPreferences: SharedPreferences): MutableSet<String> = sharedPreferences.getStringSet(KEY_QUESTION_SWIPED_ANSWER_IDS_SET, null)?.toMutableSet() ?: mutableSetOf()

    private fun writeSet(sharedPreferences: SharedPreferences, set: Set<String>) {
        sharedPreferences.edit().putStringSet(KEY_QUESTION_SWIPED_ANSWER_IDS_SET, set).commit()
    }

    companion object {
        const val KEY_QUESTION_SWIPED_ANSWER_IDS_SET = "QuestionSwipedAnswersIds.Set"
    }
}
