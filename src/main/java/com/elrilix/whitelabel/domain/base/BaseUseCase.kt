package com.elrilix.whitelabel.domain.base

/**
 * A use case that does its work synchronously and returns nothing.
 */
abstract class BaseUseCase {

    /**
     * Runs on the caller's thread, so the work is done when it returns.
     */
    abstract fun run()

}
