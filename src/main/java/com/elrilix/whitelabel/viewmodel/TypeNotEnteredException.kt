package com.elrilix.whitelabel.viewmodel

/**
 * Raised by LessonViewModel.saveCommand when the lesson has no type.
 */
class TypeNotEnteredException : LessonVerificationException("Please select a type.")
