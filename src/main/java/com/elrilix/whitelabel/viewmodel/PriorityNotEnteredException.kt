package com.elrilix.whitelabel.viewmodel

/**
 * Raised by LessonViewModel.saveCommand when the lesson has no priority.
 */
class PriorityNotEnteredException : LessonVerificationException("Please select a priority.")
