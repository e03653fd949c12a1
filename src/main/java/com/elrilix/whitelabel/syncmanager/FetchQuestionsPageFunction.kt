/*
 * Fetches one page of questions changed since the newest known question, passing the optional my
 * flag through. For each emitted page it reports the page index to the manager and adds the
 * results to a shared list.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Question
import kotlin.reflect.KClass
import rx.Observable

internal class FetchQuestionsPageFunction(val manager: FetchDataManager,
                                 val newest: Question?,
                                 val my: Boolean?,
                                 val cls: KClass<Question>,
                                 val questions: MutableList<Question>
                                ) : (Int) -> Observable<PagedList<Question>> {
    override fun invoke(i: Int): Observable<PagedList<Question>> {
        return manager.service.getQuestions(i, newest?.updatedAt, my)
                .doOnNext {
                    manager.onPageLoaded(cls, i)
                    questions.addAll(it.results)
                }
    }
}
