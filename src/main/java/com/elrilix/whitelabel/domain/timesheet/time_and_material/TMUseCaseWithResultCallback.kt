/*
 * Contract for posting a ticket and passing a result of type T to a callback.
 */
package com.elrilix.whitelabel.domain.timesheet.time_and_material

import com.elrilix.whitelabel.domain.base.OnUseCaseResult

interface TMUseCaseWithResultCallback<T> {

    fun postTMTicket(tmTicket: TMTicket, callback: OnUseCaseResult<T>)
}
