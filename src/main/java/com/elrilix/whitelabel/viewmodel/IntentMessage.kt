package com.elrilix.whitelabel.viewmodel

import android.content.Intent

/**
 * Pairs an Intent with a title and message for error display.
 */
data class IntentMessage(val intent: Intent, val titleForError: String, val messageForError: String)
