/*
 * Fetches one page of safety data sheets updated after the newest stored sheet and reports the
 * page index to the manager under cls. The stream then becomes the manager's dbWritePage
 * observable for that page, so subscribers see whatever it emits.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.SafetyDataSheet
import kotlin.reflect.KClass
import rx.Observable

internal class SafetyDataSheetsPageFunction(val manager: FetchDataManager,
                                   val newest: SafetyDataSheet?,
                                   val cls: KClass<SafetyDataSheet>
                                   ) : (Int) -> Observable<PagedList<SafetyDataSheet>> {
    override fun invoke(i: Int): Observable<PagedList<SafetyDataSheet>> {
        return manager.service.getSafetyDataSheets(i, newest?.updatedAt)
                .flatMap { page ->
                    manager.onPageLoaded(cls, i)
                    manager.dbWritePage(page)
                }
    }
}
