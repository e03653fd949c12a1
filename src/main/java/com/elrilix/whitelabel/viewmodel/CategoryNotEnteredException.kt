package com.elrilix.whitelabel.viewmodel

/**
 * Raised by LessonViewModel.saveCommand when the lesson has no category.
 */
class CategoryNotEnteredException : LessonVerificationException("Please select a category.")
