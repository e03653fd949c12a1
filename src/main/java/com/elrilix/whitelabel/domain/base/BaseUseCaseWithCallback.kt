package com.elrilix.whitelabel.domain.base

/**
 * A use case that does its work asynchronously and reports the end through [OnUseCaseFinished].
 */
abstract class BaseUseCaseWithCallback {

    /**
     * May return before the work ends; wait for onFinished.
     */
    abstract fun run(callback: OnUseCaseFinished)

}
