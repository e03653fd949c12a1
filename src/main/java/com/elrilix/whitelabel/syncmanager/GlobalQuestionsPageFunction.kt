package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.PagedList
import com.elrilix.whitelabel.model.Question
import java.util.Date
import kotlin.jvm.internal.Ref
import rx.Observable

/**
 * Fetches one global question page, writes it through dbWritePageBlocking and advances the shared newest
 * update time.
 */
internal class GlobalQuestionsPageFunction(val manager: FetchDataManager,
                                  val newest: Date?,
                                  val newestGlobalQuestion: Ref.ObjectRef<Date>,
                                  val newestGlobalQuestionKey: String
                                  ) : (Int) -> Observable<PagedList<Question>> {
    override fun invoke(i: Int): Observable<PagedList<Question>> {
        return manager.service.getGlobalQuestions(i, newest)
                .subscribeOn(manager.fetchScheduler)
                .doOnNext {
                    // Runs before the timestamp step, so the stored time moves only after a page
                    // has been written.
                    manager.dbWritePageBlocking(it)
                }
                .doOnNext {
                    // Remember the newest update time seen so the next sync only fetches newer items
                    val new = it.results.lastOrNull()?.let { question -> question.updatedAt!! }
                    if (new != null && new.after(newestGlobalQuestion.element)) {
                        newestGlobalQuestion.element = new
                        manager.sharedPrefs.edit().putLong(newestGlobalQuestionKey, newestGlobalQuestion.element!!.time).apply()
                    }

                }
    }
}
