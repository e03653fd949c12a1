/*
 * Saves and loads time-card settings (meal duration, hint text, note prompts, markup and terms) in
 * SharedPreferences under fixed keys. Each setter does nothing when given null, so the stored
 * value stays. Each getter returns a default when the key is absent.
 */
package com.elrilix.whitelabel.util

import android.content.SharedPreferences

object TimeCardSettingsSharedPrefHelper {

    private const val MEAL_DURATION = "timecard_settings_meal_duration"
    private const val TEXT_HINT = "timecard_settings_text_hint"
    private const val NOTE_PROMPTS = "timecard_settings_note_prompts"
    private const val MARKUP = "timecard_settings_text_markup"
    private const val TERMS = "timecard_settings_text_terms"

    /**
     * Because null is skipped, a stored meal duration can be replaced but never cleared through
     * this method.
     */
    fun setMealDuration(mealDuration: Int?, sharedPreferences: SharedPreferences) { mealDuration?.let {
        sharedPreferences.edit().putInt(MEAL_DURATION, it).apply()
    } }

    /**
     * Returns 0 when no duration was saved.
     */
    fun getMealDuration(sharedPreferences: SharedPreferences): Int = sharedPreferences.getInt(MEAL_DURATION, 0)

    fun setTextHint(text: String?, sharedPreferences: SharedPreferences) { text?.let {
        sharedPreferences.edit().putString(TEXT_HINT, it).apply()
    } }

    fun getTextHint(sharedPreferences: SharedPreferences): String = sharedPreferences.getString(TEXT_HINT, "") ?: ""

    /**
     * Stored as a set, so the order of the prompts and any duplicates are not kept.
     */
    fun setNotePromptList(promptsList: Set<String>?, sharedPreferences: SharedPreferences) { promptsList?.let {
        sharedPreferences.edit().putStringSet(NOTE_PROMPTS, it).apply()
    } }

    /**
     * The default is an empty set, but the declared type still lets callers receive null.
     */
    fun getNotePromptList(sharedPreferences: SharedPreferences): Set<String>? = sharedPreferences.getStringSet(NOTE_PROMPTS, emptySet())

    fun setMarkup(markup: Float?, sharedPreferences: SharedPreferences) { markup?.let {
        sharedPreferences.edit().putFloat(MARKUP, it).apply()
    } }

    /**
     * Returns 15 when no markup was saved.
     */
    fun getMarkup(sharedPreferences: SharedPreferences): Float = sharedPreferences.getFloat(MARKUP, 15f)

    fun setTerms(setOfTerms: Set<String>?, sharedPreferences: SharedPreferences) { setOfTerms?.let {
        sharedPreferences.edit().putStringSet(TERMS, it).apply()
    } }

    fun getTerms(sharedPreferences: SharedPreferences): Set<String>? = sharedPreferences.getStringSet(TERMS, emptySet())
}
