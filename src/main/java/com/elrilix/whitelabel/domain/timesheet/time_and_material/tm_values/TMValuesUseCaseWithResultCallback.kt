/*
 * Contract for posting a TMValue and passing a result of type T to the callback.
 */
package com.elrilix.whitelabel.domain.timesheet.time_and_material.tm_values

import com.elrilix.whitelabel.domain.base.OnUseCaseResult

interface TMValuesUseCaseWithResultCallback<T> {

    fun postTMValue(tmValue: TMValue, callback: OnUseCaseResult<T>)
}
