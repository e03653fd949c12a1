package com.elrilix.whitelabel.util

/**
 * One unit of work that turns a request into a result.
 */
interface UseCase<I, O> {
    /**
     * The interface sets no threading or error contract; each implementation decides.
     */
    fun execute(request: I): O
}
