package com.elrilix.whitelabel.util

/**
 * Marks a model field that stays local: the Gson exclusion strategy in NetworkModule skips every
 * field carrying it, so it is neither written to nor read from the wire.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class JsonIgnore
