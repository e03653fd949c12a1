package com.elrilix.whitelabel.util

/**
 * Non-null holder for a value that may be absent, so Dagger can provide and inject it.
 */
class DaggerOptional<T>(var value: T?)
