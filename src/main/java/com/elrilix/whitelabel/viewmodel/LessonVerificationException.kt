/*
 * Runtime exception that carries a lesson verification message and is open for subclassing.
 */
package com.elrilix.whitelabel.viewmodel

open class LessonVerificationException(
        val errorMessage: String) : RuntimeException()
