package com.elrilix.whitelabel.domain.base

/**
 * A use case that does its work synchronously and returns its result; subclasses may narrow the
 * result to a non-null type.
 */
abstract class BaseUseCaseWithResult<T> {

    /**
     * Null means no result; ReportCopyUseCase narrows this to a non-null Report.
     */
    abstract fun run(): T?

}
