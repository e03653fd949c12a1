package com.elrilix.whitelabel.domain.base

/**
 * Callback interface to be notified when a use case is done.
 */
interface OnUseCaseFinished {

    /**
     * Carries no result and no error, only the end of the work.
     */
    fun onFinished()

}
