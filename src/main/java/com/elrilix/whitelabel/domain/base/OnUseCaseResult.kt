package com.elrilix.whitelabel.domain.base

/**
 * Callback interface to be notified of a returned result.
 */
fun interface OnUseCaseResult<in T> {

    /**
     * @param output The resulting value, or null when the use case failed.
     */
    fun onFinished(output: T?)

}
