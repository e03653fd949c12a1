package com.elrilix.whitelabel.viewmodel

/**
 * Raised by LessonViewModel.saveCommand when the lesson has no description.
 */
class DescriptionNotEnteredException : LessonVerificationException("Please enter a description.")
