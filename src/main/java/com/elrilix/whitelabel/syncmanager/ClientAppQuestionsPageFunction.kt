/*
 * Turns a page index into an observable that fetches that page of client app questions on the
 * manager's fetch scheduler. The observable adds the page's results to a list shared across pages
 * and moves a shared newest-update holder forward. It also stores that time in shared preferences
 * under the given key.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.model.ClientAppQuestion
import com.elrilix.whitelabel.model.PagedList
import java.util.Date
import kotlin.jvm.internal.Ref
import rx.Observable

internal class ClientAppQuestionsPageFunction(val manager: FetchDataManager,
                                     val newest: Date?,
                                     val initial: Boolean,
                                     val clientAppQuestions: MutableList<ClientAppQuestion>,
                                     val newestClientAppQuestion: Ref.ObjectRef<Date>,
                                     val newestClientAppQuestionKey: String
                                     ) : (Int) -> Observable<PagedList<ClientAppQuestion>> {
    override fun invoke(i: Int): Observable<PagedList<ClientAppQuestion>> {
        return manager.service.getClientAppQuestions(i, newest, initial)
                .subscribeOn(manager.fetchScheduler)
                .doOnNext {
                    // Results build up across every page fetched through this instance, and
                    // nothing here clears the list.
                    clientAppQuestions.addAll(it.results)
                }
                .doOnNext {
                    // Remember the newest update time seen so the next sync only fetches newer items
                    val new = (it.results.lastOrNull()?.updatedAt)
                    // Only the page's last result is compared. If that item is newer than the held
                    // time, the holder and the preference both advance; otherwise neither changes.
                    if (new != null && new.after(newestClientAppQuestion.element)) {
                        newestClientAppQuestion.element = new
                        manager.sharedPrefs.edit().putLong(newestClientAppQuestionKey, newestClientAppQuestion.element!!.time).apply()
                    }
                }
    }
}
