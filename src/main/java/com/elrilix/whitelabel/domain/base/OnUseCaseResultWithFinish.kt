package com.elrilix.whitelabel.domain.base

/**
 * Callback interface to be notified of returned results.
 */
interface OnUseCaseResultWithFinish<in T> {

    /**
     * Notifies a listener that no further data will be passed.
     */
    fun onFinished()

    /**
     * @param output The resulting value, as announced from a use case.
     */
    fun onResult(output: T)

}
